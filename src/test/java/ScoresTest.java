/*
 * Each test ends a game through the MidletTest helpers, answers the name prompt through the
 * emulator's display access, then checks the FruitSquash static tables, the record store, or what
 * a local HTTP server received. The record store is the emulator's in-memory one, so the tests
 * don't depend on each other's saves. The name-entry tests also cover the upload that follows in
 * state 14.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The end of a game: name entry, the top score tables kept on the phone, the upload, and the Top
 * Scores screen.
 */
public class ScoresTest extends MidletTest {
	/** Finishes a game of the size with the score, and enters the name at the prompt. */
	void finish(int size, int score, String name) {
		play(size);
		FruitSquash.score = score;
		endGame();
		// With the game-over shake already waited out by endGame, two fires step past the end
		// screens to the name entry, state 13.
		keys(FIRE, FIRE);
		assertEquals(13, FruitSquash.gameState);
		DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		await(() -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(name);
		// This reaches FruitSquash.commandAction, which files the score, saves, and sets state 14;
		// the game thread then uploads and returns to the menu.
		display.commandAction(new Command("OK", Command.OK, 1), box);
		await(() -> FruitSquash.gameState == 1);
		assertEquals(1, canvas.overlayIndex);
	}

	@Test
	public void nameEntryPutsTheScoreInItsTableAndKeepsItWhenTheUploadFails() throws Exception {
		// The post to this address is expected to fail; uploadScore swallows the failure and still
		// returns to state 1.
		start("Score-URL: http://127.0.0.1:1/scores\n");
		keys(HASH);
		finish(1, 4500, "Tester");
		// The insertion point for 4500 walks up from 5: it beats 1000, 2000, 3000 and 4000 but not
		// 5000, so it lands at place 1 and Peach drops off.
		assertArrayEquals(new String[] { "Apple", "Tester", "Lemon", "Grape", "Lime" }, FruitSquash.topNames6x9);
		assertArrayEquals(new int[] { 5000, 4500, 4000, 3000, 2000 }, FruitSquash.topScores6x9);
		assertEquals(1000, FruitSquash.topScores6x7[4]);
		assertEquals(1, FruitSquash.lastGridSize);
		RecordStore store = RecordStore.openRecordStore("FruitSquash", false);
		// Record layout: lastGridSize, then per grid size five UTF name and int score pairs. The
		// loop skips the 6x7 table, so this reads 6x9's first two entries.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(1, record.readInt());
		for (int i = 0; i < 5; i++) {
			record.readUTF();
			record.readInt();
		}
		record.readUTF();
		assertEquals(5000, record.readInt());
		assertEquals("Tester", record.readUTF());
		// A score that beats no entry leaves the table as it is.
		finish(1, 10, "Low");
		// 10 beats no entry, so place stays 5, the shift loop never runs and nothing is written.
		assertEquals(2000, FruitSquash.topScores6x9[4]);
	}

	@Test
	public void theScoreIsPostedWhileUploadingShows() throws Exception {
		StringBuilder received = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/scores", exchange -> {
			// The game state is read while the request is served, which proves the post happens
			// during state 14.
			received.append(FruitSquash.gameState).append(' ').append(exchange.getRequestMethod()).append(' ').append(new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			start("Score-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/scores\n");
			keys(HASH);
			finish(0, 120, "Ann & Bo");
			// encode turns the space and the ampersand into %20 and %26, and the size comes from
			// gridCols and gridRows.
			assertEquals("14 POST name=Ann%20%26%20Bo&size=6x7&score=120", received.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void topScoresPageThroughTheSizesThatFit() throws Exception {
		menu();
		select(2);
		// One page for each grid size that fits the screen; with the default limits all four fit,
		// so the fourth fire returns to the menu.
		for (int page = 0; page < 3; page++) {
			assertEquals(page, canvas.helpPage);
			keys(FIRE);
		}
		assertEquals(3, canvas.helpPage);
		keys(FIRE);
		assertEquals(1, FruitSquash.gameState);
		// A screen of 6 x 7 at most shows the first page alone.
		FruitSquash.maxGridCols = 6;
		FruitSquash.maxGridRows = 7;
		select(2);
		keys(FIRE);
		assertEquals(1, FruitSquash.gameState);
		assertTrue(canvas.helpPage == 0);
	}
}
