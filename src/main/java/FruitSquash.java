import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It holds the state that GameCanvas shares through static members, loads the images,
 * and runs the game thread. It also carries out what the canvas hands on: the name entry (state
 * 13), the top score tables kept in a record store, and the score upload (state 14).
 */
public final class FruitSquash extends MIDlet implements Runnable, CommandListener {
	public static GameCanvas     		canvas;
	/**
	 * Codes as used here: 1 main menu, 2 grid size menu, 3 play, 9 splash, 11 help, 12 credits, 13
	 * name entry, 14 upload, 16 paused, 17 sound prompt.
	 */
	public static int            		gameState;
	public static int            		resumeState;
	public static int            		splashTimer;
	public static int            		splashCount;
	public static Image          		splashImage;
	public static boolean        		exitRequested;
	public static boolean        		soundOn;
	public static boolean        		vibrateOn;
	public static Random         		random = new Random();

	// Layout
	public static int            		screenWidth;
	public static int            		screenHeight;
	public static int            		cellWidth;
	public static int            		cellHeight;
	public static int            		gridCols;
	public static int            		gridRows;
	public static int            		maxGridCols;
	public static int            		maxGridRows;
	public static int            		boardX;
	public static int            		boardWidth;
	public static int            		fruitOffsetX;
	public static int            		lastGridSize;

	// Game
	public static int            		fruitTypes;
	public static int            		stars;
	public static int            		score;

	// Images
	public static Image          		sideImage;
	public static Image          		floorImage;
	public static Image          		topCapImage;
	public static Image          		bottomCapImage;
	public static Image          		topBorderImage;
	public static Image          		bottomBorderImage;
	public static Image          		logoImage;
	public static Image          		yesImage;
	public static Image          		noImage;
	public static Image          		leftKeyImage;
	public static Image          		rightKeyImage;
	public static Image          		pointerImage;
	public static Image          		leftArrowImage;
	public static Image          		rightArrowImage;
	public static Image          		squasherImage;
	public static Image          		shaftImage;
	public static Image[]        		fruitImages = new Image[10];
	public static Image[]        		sparkleImages = new Image[4];
	public static Image[]        		characterFrames = new Image[6];
	public static Image[]        		messageImages = new Image[4];
	public static Image[]        		bannerImages = new Image[3];
	public static Image[]        		softKeyLabels = new Image[3];
	/**
	 * Side art for each number of fruit types, 3 to 10, read at fruitTypes - 3.
	 */
	public static String[]       		sideImageNames = { "/res/side3.png", "/res/side4.png", "/res/side5.png", "/res/side6.png", "/res/side7.png", "/res/side8.png", "/res/side9.png", "/res/side10.png"
	};

	public static GameFont       		font;
	public static GameFont       		scoreFont;

	// Top scores, five a grid size, best first
	public static String[]       		topNames6x7 = { "Apple", "Lemon", "Grape", "Lime", "Peach"
	};

	/**
	 * commandAction's insert relies on each scores array being five long and sorted high to low.
	 */
	public static int[]          		topScores6x7 = { 5000, 4000, 3000, 2000, 1000
	};

	public static String[]       		topNames6x9 = { "Apple", "Lemon", "Grape", "Lime", "Peach"
	};

	public static int[]          		topScores6x9 = { 5000, 4000, 3000, 2000, 1000
	};

	public static String[]       		topNames8x8 = { "Apple", "Lemon", "Grape", "Lime", "Peach"
	};

	public static int[]          		topScores8x8 = { 5000, 4000, 3000, 2000, 1000
	};

	public static String[]       		topNames8x10 = { "Apple", "Lemon", "Grape", "Lime", "Peach"
	};

	public static int[]          		topScores8x10 = { 5000, 4000, 3000, 2000, 1000
	};

	/**
	 * The tables by canvas.gridSizeIndex: 6x7, 6x9, 8x8 and 8x10.
	 */
	private static String[][]    		topNames = { topNames6x7, topNames6x9, topNames8x8, topNames8x10
	};

	/**
	 * Both hold the per-size arrays themselves, not copies, so writes through them show in
	 * topScores6x9 and the rest. They must stay below those fields, which start in text order.
	 */
	private static int[][]       		topScores = { topScores6x7, topScores6x9, topScores8x8, topScores8x10
	};

	private static Display       		display;
	private Thread               		gameThread;
	private TextBox              		nameBox;
	private String               		playerName;
	private Command              		okCommand = new Command("OK", Command.OK, 1);

	/**
	 * Vibrates only while vibrateOn is set.
	 */
	public static void vibrate(int ms) {
		// display is null until the first startApp.
		if (vibrateOn && display != null)
			display.vibrate(ms);
	}

	/**
	 * The first call builds the canvas and starts the game thread on the splash. A call after a
	 * pause hands the show on to the canvas, as pauseApp hands on the hide, so paused play goes
	 * on. What was on screen, the canvas or the name entry, stays there.
	 */
	public void startApp() {
		// gameThread is set only at the end of the first start, so it tells a resume from a
		// launch.
		if (gameThread != null) {
			canvas.showNotify();
			return;
		}
		display = Display.getDisplay(this);
		canvas = new GameCanvas();
		try {
			loadImages();
		} catch (Exception e) {
			// startApp may not throw IOException, so a missing image fails the launch unchecked.
			throw new RuntimeException(e.toString());
		}
		screenWidth = canvas.buffer.getWidth();
		screenHeight = canvas.buffer.getHeight();
		// The largest grid that layoutBoard fits: 16 px columns, and rows of at least 10 px
		// below 30 px of chrome, kept within 6 x 7 and 8 x 10.
		maxGridCols = Math.max(6, Math.min(8, screenWidth / 16));
		// A 208 px high screen gives (208 - 30) / 10 = 17, capped to 10 rows.
		maxGridRows = Math.max(7, Math.min(10, (screenHeight - 30) / 10));
		// Scores load first because the stored lastGridSize picks the starting grid size.
		loadScores();
		gridCols = canvas.gridWidths[lastGridSize];
		gridRows = canvas.gridHeights[lastGridSize];
		Font face = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font = new GameFont(face, 0x000000);
		scoreFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFF00);
		canvas.layoutMenus(face.charWidth('0'));
		for (int i = 0; i < canvas.menuItemX.length; i++)
			canvas.menuItemX[i] = canvas.centerX - (canvas.menuItemWidths[i] >> 1);
		for (int i = 0; i < canvas.sizeItemX.length; i++)
			canvas.sizeItemX[i] = canvas.centerX - (canvas.sizeItemWidths[i] >> 1);
		// The logo is centred in the space above the menu and the sound prompt.
		canvas.logoX = canvas.centerX - (logoImage.getWidth() >> 1);
		// max(0, ...) pins a logo too tall for the space to the top; centerY 80 and a 40 px logo
		// give 15.
		canvas.logoY = Math.max(0, (canvas.centerY - 10 - logoImage.getHeight()) >> 1);
		canvas.bannerSpan = bannerImages[0].getWidth();
		canvas.initAnimFrames();
		canvas.detectSoftKeys();
		// The splash runs first; the canvas moves on to the sound prompt, state 17, which sets
		// soundOn.
		gameState = 9;
		splashTimer = 10;
		splashCount = 0;
		exitRequested = false;
		soundOn = false;
		vibrateOn = true;
		display.setCurrent(canvas);
		(gameThread = new Thread(this)).start();
	}

	/**
	 * The emulator pauses the MIDlet without hiding its canvas, so the hide is handed on here:
	 * play pauses in state 16 until startApp hands on the show. The music stops in every state.
	 */
	public void pauseApp() {
		canvas.hideNotify();
		canvas.stopPlayback();
	}

	/**
	 * Ends the run loop. run calls this again on its way out, so it runs twice when the platform
	 * destroys the MIDlet.
	 */
	public void destroyApp(boolean unconditional) {
		exitRequested = true;
		canvas.stopPlayback();
	}

	/**
	 * The game thread. Name entry and the upload are run between ticks.
	 */
	public void run() {
		while (!exitRequested) {
			canvas.tick(gameThread);
			// The loop passes here every tick while in state 13; nameBox keeps the box to one per
			// entry until OK clears it.
			if (gameState == 13 && nameBox == null) {
				nameBox = new TextBox("Your Name", "", 10, TextField.ANY);
				nameBox.addCommand(okCommand);
				nameBox.setCommandListener(this);
				display.setCurrent(nameBox);
			}
			// The post runs on the game thread, so no tick runs until it returns; it leaves state
			// 14, so it runs once.
			if (gameState == 14)
				uploadScore();
		}
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * OK on the name entry puts the score into the table of the grid size just played, keeps the
	 * tables, and moves on to the upload.
	 */
	public void commandAction(Command command, Displayable displayable) {
		playerName = nameBox.getString();
		String[] names = topNames[canvas.gridSizeIndex];
		int[] scores = topScores[canvas.gridSizeIndex];
		int place = 5;
		// place ends after every entry the score does not beat, so a tie goes below the old entry.
		// 4500 against 5000, 4000, ... gives 1; 5 means no entry is beaten.
		while (place > 0 && score > scores[place - 1])
			place--;
		// Shifting from the bottom up copies each entry before it is overwritten; the last one
		// drops off.
		for (int i = 4; i > place; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		if (place < 5) {
			names[place] = playerName;
			scores[place] = score;
		}
		lastGridSize = canvas.gridSizeIndex;
		saveScores();
		nameBox = null;
		gameState = 14;
		display.setCurrent(canvas);
	}

	/**
	 * Posts the name, the grid size and the score to the address in the Score-URL property, then
	 * returns to the main menu whether the post went through or not.
	 */
	private void uploadScore() {
		HttpConnection connection = null;
		try {
			// Any failure in the post is dropped; the score is already saved in the local table.
			connection = (HttpConnection) Connector.open(getAppProperty("Score-URL"));
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.openOutputStream();
			out.write(("name=" + encode(playerName) + "&size=" + gridCols + "x" + gridRows + "&score=" + score).getBytes("UTF-8"));
			out.close();
			// Reading the response code is what sends the request and waits for the reply; its
			// value is not used.
			connection.getResponseCode();
		} catch (Exception e) {
		}
		try {
			// connection is still null when open failed; the catch takes that too.
			connection.close();
		} catch (Exception e) {
		}
		gameState = 1;
		canvas.setOverlayTitle();
	}

	/**
	 * Form encoding: letters and digits stay, every other UTF-8 byte becomes %XX.
	 */
	private static String encode(String text) throws java.io.IOException {
		StringBuffer encoded = new StringBuffer();
		byte[] bytes = text.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			// & 0xff turns the signed byte into 0..255, so UTF-8 bytes above 127 become two hex
			// digits.
			char c = (char) (bytes[i] & 0xff);
			if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
				encoded.append(c);
			else
				encoded.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c));
		}
		return encoded.toString();
	}

	/**
	 * Reads the last grid size and the four tables from the record store, if it holds them.
	 */
	private static void loadScores() {
		try {
			RecordStore store = RecordStore.openRecordStore("FruitSquash", true);
			// Record 1 is the only record; with none the built-in tables stay. A read that fails
			// part way keeps what it has read.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				lastGridSize = in.readInt();
				for (int size = 0; size < 4; size++)
					for (int i = 0; i < 5; i++) {
						topNames[size][i] = in.readUTF();
						topScores[size][i] = in.readInt();
					}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The layout must match loadScores: lastGridSize, then for each table in topNames order five
	 * name and score pairs.
	 */
	private static void saveScores() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(lastGridSize);
			for (int size = 0; size < 4; size++)
				for (int i = 0; i < 5; i++) {
					out.writeUTF(topNames[size][i]);
					out.writeInt(topScores[size][i]);
				}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("FruitSquash", true);
			// The first save adds the record, which a new store numbers 1, the ID both methods
			// use.
			if (store.getNumRecords() > 0)
				store.setRecord(1, record, 0, record.length);
			else
				store.addRecord(record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static Image load(String name) throws java.io.IOException {
		return Image.createImage("/res/" + name + ".png");
	}

	private static void loadImages() throws java.io.IOException {
		// Starts on the side art for three fruit types, sideImageNames[0].
		sideImage = Image.createImage(sideImageNames[0]);
		floorImage = load("floor");
		topCapImage = load("topcap");
		bottomCapImage = load("bottomcap");
		topBorderImage = load("topborder");
		bottomBorderImage = load("bottomborder");
		logoImage = load("logo");
		yesImage = load("yes");
		noImage = load("no");
		leftKeyImage = load("leftkey");
		rightKeyImage = load("rightkey");
		pointerImage = load("pointer");
		leftArrowImage = load("leftarrow");
		rightArrowImage = load("rightarrow");
		squasherImage = load("squasher");
		shaftImage = load("shaft");
		for (int i = 0; i < 10; i++)
			fruitImages[i] = load("fruit" + (i + 1));
		for (int i = 0; i < 4; i++) {
			sparkleImages[i] = load("sparkle" + i);
			messageImages[i] = load("message" + i);
		}
		for (int i = 0; i < 6; i++)
			characterFrames[i] = load("character" + i);
		for (int i = 0; i < 3; i++) {
			bannerImages[i] = load("banner" + i);
			softKeyLabels[i] = load("softkey" + i);
		}
	}
}
