/*
 * Each test starts the MIDlet headless and waits for the sound prompt, state 17. It then answers
 * the prompt or picks a main menu item by index and checks gameState, the sound and vibrate flags,
 * and the toggle labels in menuItems. States seen here: 1 is the main menu, 11 help, 12 credits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * The start, the sound prompt and the main menu's own screens and toggles.
 */
public class StartTest extends MidletTest {
	@Test
	public void startShowsSplashThenSoundPrompt() throws Exception {
		start("");
		// Two splash screens have passed by the time the prompt shows.
		assertEquals(2, FruitSquash.splashCount);
		assertEquals(FruitSquash.screenHeight, canvas.buffer.getHeight());
		assertEquals(0, canvas.overlayIndex);
	}

	@Test
	public void leftSoftKeyOnPromptTurnsSoundOn() throws Exception {
		start("");
		// leftSoftKeyCode is set by detectSoftKeys during startApp.
		keys(GameCanvas.leftSoftKeyCode);
		assertEquals(1, FruitSquash.gameState);
		assertTrue(FruitSquash.soundOn);
		assertEquals("Sound: On", canvas.menuItems[4]);
		// startApp turns vibration on, while the prompt answer sets sound alone.
		assertEquals("Vibrate: On", canvas.menuItems[5]);
		assertEquals(1, canvas.overlayIndex);
	}

	@Test
	public void hashOnPromptTurnsSoundOff() throws Exception {
		menu();
		assertFalse(FruitSquash.soundOn);
		assertEquals("Sound: Off", canvas.menuItems[4]);
	}

	@Test
	public void helpPagesThroughSixPagesAndReturns() throws Exception {
		menu();
		select(1);
		assertEquals(11, FruitSquash.gameState);
		for (int page = 0; page < 5; page++) {
			assertEquals(page, canvas.helpPage);
			keys(FIRE);
		}
		assertEquals(5, canvas.helpPage);
		keys(FIRE);
		assertEquals(1, FruitSquash.gameState);
	}

	@Test
	public void creditsShowAndGoBack() throws Exception {
		menu();
		select(3);
		assertEquals(12, FruitSquash.gameState);
		keys(HASH);
		assertEquals(1, FruitSquash.gameState);
		select(3);
		keys(FIRE);
		assertEquals(1, FruitSquash.gameState);
	}

	@Test
	public void soundAndVibrateToggle() throws Exception {
		menu();
		// Answering the prompt with no left sound off, so firing on item 4 turns it on.
		select(4);
		assertTrue(FruitSquash.soundOn);
		assertEquals("Sound: On", canvas.menuItems[4]);
		keys(FIRE);
		assertFalse(FruitSquash.soundOn);
		assertEquals("Sound: Off", canvas.menuItems[4]);
		assertEquals("Vibrate: On", canvas.menuItems[5]);
		select(5);
		assertFalse(FruitSquash.vibrateOn);
		assertEquals("Vibrate: Off", canvas.menuItems[5]);
		// The cursor stays on the item, so another fire toggles it back.
		keys(FIRE);
		assertTrue(FruitSquash.vibrateOn);
		assertEquals("Vibrate: On", canvas.menuItems[5]);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		menu();
		// Item 6 ends the game loop; the test passes once the emulator is back at its launcher.
		select(6);
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
