import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Playing with the keypad, and the rules play rests on.
 */
public class PlayTest extends MidletTest {
	@Test
	public void gridSizeMenuSkipsSizesThatDoNotFitAndStartsTheChosenOne() throws Exception {
		menu();
		select(0);
		assertEquals(2, FruitSquash.gameState);
		// The size menu opens on lastGridSize.
		assertEquals(FruitSquash.lastGridSize, canvas.cursorIndex);
		// Item 4, after the four sizes, leads back to the main menu.
		while (canvas.cursorIndex != 4)
			keys(DOWN);
		keys(FIRE);
		assertEquals(1, FruitSquash.gameState);
		select(0);
		// A screen that holds 8 rows at most: 6 x 9 and 8 x 10 are skipped both ways.
		FruitSquash.maxGridRows = 8;
		while (canvas.cursorIndex != 0)
			keys(UP);
		keys(DOWN);
		assertEquals(2, canvas.cursorIndex);
		keys(DOWN);
		assertEquals(4, canvas.cursorIndex);
		keys(UP);
		assertEquals(2, canvas.cursorIndex);
		keys(FIRE);
		assertEquals(3, FruitSquash.gameState);
		assertEquals(8, FruitSquash.gridCols);
		assertEquals(8, FruitSquash.gridRows);
		// The cursor starts at gridCols / 2: 4 here, 3 on a 6-wide grid.
		assertEquals(4, canvas.cursorCol);
	}

	@Test
	public void cursorMovesAndWrapsAndRowsRotate() throws Exception {
		menu();
		play(0);
		keys(LEFT, LEFT, LEFT);
		assertEquals(0, canvas.cursorCol);
		keys(LEFT);
		// Left from column 0 wraps to 5, and right from 5 back to 0.
		assertEquals(5, canvas.cursorCol);
		keys(RIGHT);
		assertEquals(0, canvas.cursorCol);
		keys(DOWN);
		assertEquals(1, canvas.cursorRow);
		keys(UP);
		assertEquals(0, canvas.cursorRow);
		board(new int[] { 1 }, new int[] { 1 }, new int[] { 2 }, new int[] { 3 }, new int[] { 2 }, new int[] { 1 });
		// Key 3 turns row 0 one place right: 1 1 2 3 2 1 becomes 1 1 1 2 3 2.
		keys(51);
		assertEquals(1, canvas.cells[2][0]);
		// The three flags minus 2 is 1 only if all three cells are marked.
		assertEquals(1, canvas.matched[0][0] + canvas.matched[1][0] + canvas.matched[2][0] - 2);
		keys(55);
		assertEquals(2, canvas.cells[2][0]);
		assertEquals(0, canvas.matchCount);
		// Up on the top row speeds the next drop step to 6 px.
		int offset = canvas.columns[0].offset;
		keys(UP);
		await(() -> canvas.columns[0].offset != offset);
		assertEquals(offset + 6, canvas.columns[0].offset);
	}

	@Test
	public void columnsSlideInOneAfterAnotherThenPushARowAndUnlockFruit() throws Exception {
		menu();
		play(0);
		await(() -> canvas.columns[0].offset > -15);
		// Columns start one after another: column 1 still waits at -15 while column 0 moves.
		assertEquals(-15, canvas.columns[1].offset);
		// A copy, so later changes to columnFruit do not reach the comparison.
		int[] waiting = canvas.columnFruit.clone();
		board(new int[] { 5 });
		land();
		await(() -> canvas.dropTicks == 1);
		for (int col = 0; col < 6; col++)
			assertEquals(waiting[col], canvas.cells[col][0]);
		// The new row goes in at row 0 and pushes the 5 down to row 1.
		assertEquals(5, canvas.cells[0][1]);
		assertEquals(-15, canvas.columns[5].offset);
		// The eleventh new row unlocks a fruit type.
		Image side = FruitSquash.sideImage;
		// Ten rows pushed so far: the next landing is the eleventh.
		canvas.dropTicks = 10;
		land();
		await(() -> FruitSquash.sideImage != side);
		assertEquals(4, FruitSquash.fruitTypes);
		assertEquals(2, canvas.messageType);
	}

	@Test
	public void fireSquashesEveryGroupAndClosesTheColumnUp() throws Exception {
		menu();
		play(0);
		board(new int[] { 1, 4, 3 }, new int[] { 1, 2, 3 }, new int[] { 1, 4, 3 });
		keys(LEFT, LEFT, LEFT, FIRE);
		settle();
		// Two groups of three: 3 * 2 * fruit per cell, 18 for the 1s and 54 for the 3s.
		assertEquals(72, FruitSquash.score);
		assertEquals(72, canvas.pointsGained);
		assertTrue(canvas.showPoints && canvas.shakeTimer > 0);
		assertEquals(18, canvas.splatCount);
		// biggestMatch counts all six cells squashed at once, not the larger group.
		assertEquals(6, canvas.biggestMatch);
		assertEquals(1, canvas.varietyCount);
		assertEquals(0, FruitSquash.stars);
		// Column 0 closes up: the 4 falls from row 1 to row 0.
		assertArrayEquals(new int[] { 4, 0, 0 }, new int[] { canvas.cells[0][0], canvas.cells[0][1], canvas.cells[0][2] });
		assertEquals(2, canvas.cells[1][1]);
		assertEquals(1, canvas.landingRow);
	}

	@Test
	public void findMatchesKeepsOnlyGroupsOfThreeOrMore() throws Exception {
		menu();
		play(0);
		board(new int[] { 1, 1 }, new int[] { 2 });
		assertEquals(0, canvas.matchCount);
		assertEquals(0, canvas.matched[0][0]);
		// An L of three.
		board(new int[] { 1, 1 }, new int[] { 1, 2 });
		assertEquals(1, canvas.matchCount);
		assertEquals(3, canvas.maxMatch);
		assertEquals(0, canvas.matched[1][1]);
		// A five and a three of other fruit beside it, and a pair.
		board(new int[] { 2, 2, 2, 2, 2 }, new int[] { 3, 3, 3, 1, 1 });
		assertEquals(2, canvas.matchCount);
		assertEquals(5, canvas.maxMatch);
		assertEquals(1, canvas.matched[1][2]);
		assertEquals(0, canvas.matched[1][3]);
	}

	@Test
	public void scoreRuleAndStars() throws Exception {
		menu();
		play(0);
		// The first fruit from the bottom is not in a group: nothing is squashed.
		board(new int[] { 1, 1, 1, 2 });
		keys(LEFT, LEFT, LEFT, FIRE);
		settle();
		assertEquals(0, FruitSquash.score);
		// A group of five earns a star: 5 * 1 * 2 per cell.
		board(new int[] { 2, 2, 2, 2, 2 });
		keys(FIRE);
		settle();
		assertEquals(50, FruitSquash.score);
		assertEquals(1, FruitSquash.stars);
		assertEquals(1, canvas.messageType);
		// Three groups at once earn a star too, and the star doubles the points.
		board(new int[] { 1, 1, 1 }, new int[] { 3 }, new int[] { 2, 2, 2 }, new int[] { 3 }, new int[] { 4, 4, 4 });
		keys(FIRE);
		await(() -> FruitSquash.stars == 2);
		assertEquals(50 + 3 * 3 * 2 * (1 + 2 + 4) * 3, FruitSquash.score);
	}

	@Test
	public void fullColumnEndsTheGameWithTheBonusThenFinalScore() throws Exception {
		menu();
		play(0);
		board(new int[] { 1, 2, 1, 2, 1, 2, 1 });
		FruitSquash.stars = 2;
		canvas.biggestMatch = 6;
		canvas.varietyCount = 3;
		land();
		await(() -> canvas.gameOver && FruitSquash.score > 0);
		assertEquals(3 * 2 * 6 * 3, canvas.endBonus);
		assertEquals(canvas.endBonus, FruitSquash.score);
		keys(FIRE);
		// Fire during the game-over shake keeps play; once turnCount passes 15 it moves on to
		// state 4.
		assertEquals(3, FruitSquash.gameState);
		await(() -> canvas.turnCount > 15);
		keys(FIRE);
		assertEquals(4, FruitSquash.gameState);
	}

	@Test
	public void leavingPlayOffersContinueAndPausingHolds() throws Exception {
		start("");
		// Star on the prompt turns sound on, which the music checks below need.
		keys(STAR);
		play(0);
		board(new int[] { 3, 1 });
		assertEquals(Player.STARTED, music());
		keys(HASH);
		assertEquals(1, FruitSquash.gameState);
		// -1 is Continue, above the first item.
		assertEquals(-1, canvas.cursorIndex);
		assertTrue(music() != Player.STARTED);
		int red = canvas.savedR;
		keys(FIRE);
		assertEquals(3, FruitSquash.gameState);
		assertEquals(red, canvas.targetR);
		assertEquals(1, canvas.cells[0][1]);
		assertEquals(Player.STARTED, music());
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// Holding first gives column 0 a full slide left, so its progress after the resume can be
		// seen.
		hold();
		access.pauseApp();
		assertEquals(16, FruitSquash.gameState);
		assertFalse(music() == Player.STARTED);
		int offset = canvas.columns[0].offset;
		access.startApp();
		// Play goes on by itself: the first column slides on, and the game stays in play.
		await(() -> canvas.columns[0].offset > offset + 2);
		assertEquals(3, FruitSquash.gameState);
	}
}
