import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the real MIDlet headless in MicroEmulator and drives its canvas through the public key
 * and pointer methods, as the phone does.
 */
public abstract class MidletTest {
	/**
	 * MIDP key codes are the characters' codes: 53 is '5', 50 '2', 56 '8', 52 '4', 54 '6', 42 '*',
	 * 35 '#'.
	 */
	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, HASH = 35;
	GameCanvas canvas;

	/** Starts the MIDlet with these application properties and waits for the sound prompt. */
	void start(String properties) throws Exception {
		// The static field lasts between tests in one JVM; without this reset the wait below could
		// pass on the last test's 17.
		FruitSquash.gameState = 0;
		File jad = File.createTempFile("fruitsquash", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: FruitSquash,,FruitSquash\n" + properties);
		}
		// --usesystemclassloader lets this test see the same static FruitSquash fields the MIDlet
		// uses.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "FruitSquash" });
		canvas = FruitSquash.canvas;
		await(() -> FruitSquash.gameState == 17);
	}

	/** Starts the MIDlet and answers the sound prompt with no, which leads to the main menu. */
	void menu() throws Exception {
		start("");
		keys(HASH);
		assertTrue(FruitSquash.gameState == 1);
	}

	/** Moves the main menu cursor to the item and fires on it. */
	void select(int item) {
		while (canvas.cursorIndex != item)
			keys(DOWN);
		keys(FIRE);
	}

	/** From the main menu, starts a game of the grid size and holds the columns' drop. */
	void play(int size) {
		select(0);
		while (canvas.cursorIndex != size)
			keys(DOWN);
		keys(FIRE);
		await(() -> FruitSquash.gameState == 3);
		hold();
	}

	/** Restarts every column's slide at its slowest, so that no row comes in for a while. */
	void hold() {
		canvas.opening = false;
		// Eight is the most columns any grid has.
		for (int i = 0; i < 8; i++)
			canvas.columns[i].reset();
	}

	/** Waits until the game thread is done with the board: no fire waiting and no rebuild due. */
	void settle() {
		await(() -> !canvas.dropRequested && !canvas.needsRebuild);
	}

	/** Once the game thread is done with it, empties the board, then puts the given fruits in from the top of each column. */
	void board(int[]... columns) {
		settle();
		for (int col = 0; col < 8; col++)
			for (int row = 0; row < 10; row++)
				canvas.cells[col][row] = col < columns.length && row < columns[col].length ? columns[col][row] : 0;
		// Recomputes the matches for the cells just written.
		canvas.findMatches();
	}

	/** The state of the canvas's music player, or -1 without one. */
	int music() throws Exception {
		java.lang.reflect.Field player = GameCanvas.class.getDeclaredField("midiPlayer");
		player.setAccessible(true);
		return player.get(canvas) == null ? -1 : ((javax.microedition.media.Player) player.get(canvas)).getState();
	}

	/** Lets every column finish its slide, so that the next tick brings a new row in. */
	void land() {
		for (int i = 0; i < 8; i++)
			canvas.columns[i].offset = 0;
	}

	/** Fills the first column, so that the next row ends the game, and waits out the game-over shake. */
	void endGame() {
		int[] full = new int[FruitSquash.gridRows];
		for (int row = 0; row < full.length; row++)
			full[row] = 1 + row % 2;
		board(full);
		land();
		await(() -> canvas.turnCount > 15);
	}

	void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	/** Taps the menu item as drawMenu draws it; -1 is Continue, above the first item. */
	void tapItem(int item) {
		// Items are 10 px apart from centerY, and +3 lands inside one; Continue, -1, is at centerY
		// - 7.
		tap(canvas.centerX, canvas.centerY + 10 * item + 3);
	}

	int cellX(int col) {
		return FruitSquash.boardX + col * FruitSquash.cellWidth + FruitSquash.cellWidth / 2;
	}

	int cellY(int row) {
		// 15 is the strip above the board that a column slides through.
		return 15 + row * FruitSquash.cellHeight + FruitSquash.cellHeight / 2;
	}

	void keys(int... codes) {
		for (int code : codes)
			canvas.keyPressed(code);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	@After
	public void stop() {
		// Ends the run loop; the launcher coming back shows the MIDlet is gone before the next
		// test starts.
		FruitSquash.exitRequested = true;
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
