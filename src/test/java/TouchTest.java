import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * Touch: the menus, play, and moving on from the other screens.
 */
public class TouchTest extends MidletTest {
	@Test
	public void tappingMainMenuItemsDoesWhatFireDoes() throws Exception {
		menu();
		assertTrue(canvas.centerY > canvas.menuTop);
		tapItem(0);
		assertEquals(2, FruitSquash.gameState);
		// In the size menu items 0 to 3 pick a grid size, as the next test shows, and item 4 goes
		// back to the main menu.
		tapItem(4);
		assertEquals(1, FruitSquash.gameState);
		tapItem(1);
		assertEquals(11, FruitSquash.gameState);
		// HASH returns to the main menu, so each following tap is on a main menu item.
		keys(HASH);
		tapItem(2);
		assertEquals(10, FruitSquash.gameState);
		keys(HASH);
		tapItem(3);
		assertEquals(12, FruitSquash.gameState);
		keys(HASH);
		tapItem(6);
		// The last item quits, seen when the launcher becomes the current MIDlet again.
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void tappingEachGridSizeStartsThatSize() throws Exception {
		menu();
		// Each pass has to end on the main menu, because it starts by tapping item 0 there.
		for (int size = 0; size < 4; size++) {
			tapItem(0);
			tapItem(size);
			assertEquals(3, FruitSquash.gameState);
			assertEquals(size, canvas.gridSizeIndex);
			assertEquals(canvas.gridHeights[size], FruitSquash.gridRows);
			keys(HASH);
		}
	}

	@Test
	public void tappingContinueResumesPlayAndMusic() throws Exception {
		start("");
		keys(STAR);
		play(1);
		keys(HASH);
		assertTrue(music() != Player.STARTED);
		// Item -1 is tapped as Continue, and the grid size 1 game from before the pause must come
		// back with its music.
		tapItem(-1);
		assertEquals(3, FruitSquash.gameState);
		assertEquals(1, canvas.gridSizeIndex);
		assertEquals(Player.STARTED, music());
	}

	@Test
	public void tapsAndDragsInPlay() throws Exception {
		menu();
		play(0);
		// A tap on a cell moves the cursor there and fires on release.
		board(new int[] { 1 }, new int[] { 1 }, new int[] { 1 });
		canvas.pointerPressed(cellX(1), cellY(1));
		assertEquals(1, canvas.cursorCol);
		assertEquals(1, canvas.cursorRow);
		canvas.pointerReleased(cellX(1), cellY(1));
		await(() -> FruitSquash.score > 0);
		// A drag along row 0 rotates it one step for each column crossed.
		board(new int[] { 1 }, new int[] { 2 }, new int[] { 3 }, new int[] { 4 }, new int[] { 5 }, new int[] { 6 });
		canvas.pointerPressed(cellX(0), cellY(0));
		canvas.pointerDragged(cellX(1), cellY(0));
		canvas.pointerDragged(cellX(2), cellY(0));
		canvas.pointerReleased(cellX(2), cellY(0));
		// Crossing two columns turns 1 to 6 into 5 6 1 2 3 4, so the first cell holds 5, and the
		// release does not fire.
		assertEquals(5, canvas.cells[0][0]);
		assertEquals(2, canvas.cursorCol);
		assertTrue(!canvas.dropRequested);
		// A drag up the start column fires there.
		int score = FruitSquash.score;
		board(new int[] { 0 }, new int[] { 0 }, new int[] { 0 }, new int[] { 2, 2, 2 });
		canvas.pointerPressed(cellX(3), cellY(3));
		canvas.pointerDragged(cellX(3), cellY(2));
		// The three 2s add 18 to the score, and the three 3s below add 27 more.
		await(() -> FruitSquash.score == score + 18);
		// Dragged up off the top, it fires there with the cursor on the top row.
		canvas.pointerPressed(cellX(2), cellY(1));
		canvas.pointerDragged(cellX(2), 5);
		canvas.pointerReleased(cellX(2), 5);
		assertEquals(0, canvas.cursorRow);
		// A press below the grid fires in that column.
		board(new int[] { 0 }, new int[] { 0 }, new int[] { 0 }, new int[] { 0 }, new int[] { 3, 3, 3 });
		canvas.pointerPressed(cellX(4), canvas.getHeight() - 1);
		assertEquals(4, canvas.cursorCol);
		await(() -> FruitSquash.score == score + 18 + 27);
	}

	@Test
	public void tapsMoveOnFromTheOtherScreens() throws Exception {
		menu();
		select(1);
		// Help opens on page 0, five taps show pages 1 to 5, and a sixth tap returns to the menu.
		for (int page = 1; page < 6; page++) {
			tap(0, 0);
			assertEquals(page, canvas.helpPage);
		}
		tap(0, 0);
		assertEquals(1, FruitSquash.gameState);
		select(3);
		tap(0, 0);
		assertEquals(1, FruitSquash.gameState);
		select(2);
		for (int page = 1; page < 4; page++) {
			tap(0, 0);
			assertEquals(page, canvas.helpPage);
		}
		tap(0, 0);
		assertEquals(1, FruitSquash.gameState);
		play(0);
		endGame();
		// Once the game is over, a drag up a column squashes nothing.
		int score = FruitSquash.score;
		board(new int[] { 2, 2, 2 });
		canvas.pointerPressed(cellX(0), cellY(2));
		canvas.pointerDragged(cellX(0), cellY(1));
		assertEquals(score, FruitSquash.score);
		// Once the game has ended, one tap leads to state 4 and a second to state 13.
		tap(0, 0);
		assertEquals(4, FruitSquash.gameState);
		tap(0, 0);
		assertEquals(13, FruitSquash.gameState);
	}
}
