/*
 * Runs a falling-fruit match puzzle on a full-screen MIDP canvas, together with its splash, sound
 * prompt, menus, help, top-score, credits and final-score screens. Every frame is drawn into one
 * off-screen image that paint copies to the display, choosing what to draw from
 * FruitSquash.gameState, which both the input callbacks and tick change. Each tick call moves the
 * background particles and the character, and during play handles a requested squash, advances the
 * falling columns, settles new fruit in, rebuilds the match marks and animates the squasher, then
 * repaints and sleeps so frames come about 100 ms apart. Key, repeat and pointer callbacks move
 * the cursor, rotate rows, request squashes and switch screens, while rotations, settling, drops
 * and match searches are synchronized on the canvas. Board geometry, score, fruit count, images
 * and fonts are static FruitSquash fields shared with the rest of the program, and layoutBoard
 * must run for a grid size before that board is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {
	/**
	 * Off-screen image the size of the canvas at construction; every screen is drawn into it
	 * through bufferGraphics, and paint copies it to the display in one drawImage call.
	 */
	public Image                 		buffer;
	public Graphics              		bufferGraphics;
	/**
	 * Same Graphics object as bufferGraphics; drawBoard draws through this name, so both reach the
	 * one buffer.
	 */
	public Graphics              		gfx;
	/**
	 * Time the next frame is due: tick sets it to 100 ms after its sleep ends, and the following
	 * tick sleeps until 10 ms before it, but never for less than 10 ms.
	 */
	public long                  		nextFrameTime;
	public long                  		frameStart;

	// Colours
	public int                   		fadeR;
	/**
	 * fadeR, fadeG and fadeB hold the colour currently painted behind the board and menus;
	 * fadeColor moves them toward the target channels, and halved or shifted copies of them tint
	 * the board edges and the highlights.
	 */
	public int                   		fadeG;
	public int                   		fadeB;
	/**
	 * Colour the fade is heading for: stepColorFade loads it from palette on menu-like screens,
	 * while during play scoreMatches sets it from the fruit just cleared.
	 */
	public int                   		targetR;
	public int                   		targetG;
	public int                   		targetB;
	/**
	 * Position in palette; it advances, wrapping after the last of the five entries, only once the
	 * fade has fully reached the current entry.
	 */
	public int                   		paletteIndex;
	public int[]                 		palette;
	/**
	 * Indexed by fruit value minus one, the same way as fruitImages; gives each splat its colour
	 * and feeds the background mix in scoreMatches.
	 */
	public int[]                 		fruitColors;
	/**
	 * Copy of the target colour made by saveColor when play is left through the back key;
	 * restoreColor puts it back when the game is continued, so the board keeps the tint of its
	 * last squash.
	 */
	public int                   		savedR;
	public int                   		savedG;
	public int                   		savedB;

	// Messages
	public int                   		messageTimer;
	/**
	 * Picks the image from FruitSquash.messageImages and the strip layout in drawMessage; callers
	 * set 0 at start or continue, 1 when a star is won, 2 when a fruit type is added and 3 once
	 * the game is over.
	 */
	public int                   		messageType;
	/**
	 * Vertical lift in pixels for each step of the message ripple; drawMessage reads it at five
	 * neighbouring phases, so adjacent strips of the image sit at different heights.
	 */
	public int[]                 		bounceTable;
	public int                   		bounceIndex;

	// Positions
	public int                   		centerX;
	/**
	 * Reference point for nearly all centred text, fixed in the constructor to the horizontal
	 * middle and 30 px above the vertical middle; drawHelp and drawTopScores shift centerY while
	 * drawing and undo the shift before returning, so each shift and its undo must stay paired.
	 */
	public int                   		centerY;
	public int                   		logoX;
	public int                   		logoY;

	// Game Logic
	public boolean               		gameOver;
	/**
	 * Board contents indexed [column][row], with row 0 at the top; 0 is an empty cell and 1 to 10
	 * a fruit type. Allocated for the largest grid, 8 by 10, of which only the first gridCols by
	 * gridRows entries take part in play.
	 */
	public int[][]               		cells;
	/**
	 * Cells cleared per fruit type in the last squash; startShake receives this very array, so the
	 * shake row shows exactly the types that were cleared.
	 */
	public int[]                 		fruitCountPerType;
	/**
	 * True from resetBoard until the first settleAndSpawn; while it holds, advanceDrops feeds the
	 * columns speed 10 instead of 1, so the opening row arrives quickly.
	 */
	public boolean               		opening;
	/**
	 * Amount handed to Column.advance each frame. advanceDrops rewrites it to 1 or 10 after every
	 * use, so the 6 that the up key sets on the top row lasts for one advance only.
	 */
	public int                   		dropSpeed;
	/**
	 * Fruit value waiting above each column, from 1 to fruitTypes; drawColumns shows it sliding in
	 * and settleAndSpawn places it in row 0.
	 */
	public int[]                 		columnFruit;
	/**
	 * Flood-fill marks, indexed like cells, with 1 for a cell already reached. After findMatches
	 * it holds exactly the cells in groups of three or more, which drawBoard sparkles and
	 * scoreMatches clears.
	 */
	public int[][]               		matched;
	/**
	 * First-pass result of findMatches: 1 at the first cell met, in row-by-row scan order, of
	 * every connected group of three or more.
	 */
	public int[][]               		matchFlags;
	/**
	 * Size of the largest matched group found by the last flood pass; together with matchCount it
	 * multiplies every cleared cell's points.
	 */
	public int                   		maxMatch;
	/**
	 * Number of groups of three or more found by the last flood pass.
	 */
	public int                   		matchCount;
	/**
	 * Most cells cleared by one squash this game; it feeds the end bonus and the stats shown at
	 * game over.
	 */
	public int                   		biggestMatch;
	/**
	 * Bonus added once when the game ends: fruitTypes times stars times biggestMatch times
	 * varietyCount.
	 */
	public int                   		endBonus;
	/**
	 * Ticks spent on the game-over board; fire or a tap moves on to the final score only after it
	 * passes 15, so at the earliest on the sixteenth tick after the board filled.
	 */
	public int                   		turnCount;
	/**
	 * Count of distinct squash colours recorded; entries 0 to varietyCount-1 of typeColors and
	 * typeCounts are in use, and drawTypeBars draws one bar for each.
	 */
	public int                   		varietyCount;
	public int[]                 		typeCounts;
	public int[]                 		typeColors;

	// Cursor
	public int                   		cursorCol;
	/**
	 * Cursor cell; its column also decides where the squasher fires and where the character
	 * stands, and its row is the one that keys and drags rotate.
	 */
	public int                   		cursorRow;
	/**
	 * Set by fire keys and taps and consumed by the next gameplay tick while the game is not over;
	 * scoring and compaction happen there, not in the input callback.
	 */
	public boolean               		dropRequested;
	/**
	 * Row at which the squasher head is drawn. dropInColumn sets it just below the lowest fruit of
	 * the cursor column, and animateLanding then lowers it back to gridRows, the rest position
	 * below the grid.
	 */
	public int                   		landingRow;
	/**
	 * Ticks the squasher stays at landingRow before it starts to retract.
	 */
	public int                   		settleDelay;
	/**
	 * x of the left arrow drawn beside the cursor row, set by layoutBoard and kept on screen;
	 * rightIconX is its right-hand twin.
	 */
	public int                   		leftIconX;
	public int                   		rightIconX;
	/**
	 * Horizontal jitter of -1 to 1 px added to every fruit position when the board is close to
	 * full; it is chosen at the end of drawBoard, so it applies from the next frame.
	 */
	public int                   		wobble;

	// Shake
	public int                   		shakeTimer;
	/**
	 * Step into shakeDX; drawShake adds each icon's index to it, so the ten icons swing out of
	 * phase with one another.
	 */
	public int                   		shakeIndexX;
	/**
	 * One full side-to-side swing in 36 steps from -4 to 4, doubled when drawn to an offset of -8
	 * to 8 px.
	 */
	public int                   		shakeDX[] = {  0, 0, 0, 0,  1, 1, 2, 3, 3, 4, 4, 4, 4, 3, 3, 2, 1, 1,  0,  0, 0, 0,-1,-1,-2,-3,-3,-4,-4,-4,-4,-3,-3,-2,-1,-1
	};

	public int                   		shakeIndexY;
	/**
	 * Twenty-step vertical bob from 0 to 6, doubled when drawn; its length differs from shakeDX,
	 * so the horizontal and vertical cycles drift against each other.
	 */
	public int                   		shakeDY[] = {  0, 0, 0, 1, 1, 2, 3, 4, 5, 5, 6, 6, 6, 5, 5, 4, 3, 2, 1,  1
	};

	/**
	 * One entry per fruit type; a nonzero entry shows that type's icon in the shake row.
	 * startShake stores the caller's array itself, not a copy.
	 */
	public int[]                 		lineFlags;
	/**
	 * Points from the last squash, shown under the shake row while showPoints is true; only
	 * scoreMatches sets showPoints, and every startShake call clears it.
	 */
	public int                   		pointsGained;
	public boolean               		showPoints;
	/**
	 * Counter from 0 to 7 stepped each time the board is drawn; halved, it picks one of four
	 * sparkle images, so each sparkle image lasts two frames.
	 */
	public int                   		fruitPhase;
	/**
	 * Set after the board changes in a tick, so findMatches reruns before the frame is drawn.
	 */
	public boolean               		needsRebuild;

	/**
	 * Set by advanceDrops when the column its loop stopped at lies among the last three and its
	 * offset is above -6; it keeps the board wobbling.
	 */
	public boolean               		hintNearBottom;

	// Touch input
	public int                   		touchStartCol;
	/**
	 * Cell where the current touch began, -1 when none; pointerDragged moves touchStartCol along
	 * with each rotation, so every column the finger crosses rotates the row once. The touchLast
	 * pair holds the latest cell seen.
	 */
	public int                   		touchStartRow;
	public int                   		touchLastCol;
	public int                   		touchLastRow;
	/**
	 * -1 until a sideways drag starts rotating a row, then that row; while it is set, the release
	 * is not treated as a tap.
	 */
	public int                   		dragRow;

	// Background particles
	public int[]                 		starX;
	/**
	 * Background particles come in three pools of five stars, ten bubbles and fifteen rings, each
	 * with a position, two sizes used as the width, height and arcs of a round rectangle, a phase
	 * counter and a direction of +1 or -1.
	 */
	public int[]                 		starY;
	public int[]                 		starRadius;
	public int[]                 		starBaseRadius;
	public int[]                 		starPhase;
	public int[]                 		starDirection;
	public int[]                 		bubbleX;
	public int[]                 		bubbleY;
	public int[]                 		bubbleRadius;
	public int[]                 		bubbleBaseRadius;
	public int[]                 		bubblePhase;
	public int[]                 		bubbleDirection;
	public int[]                 		ringX;
	public int[]                 		ringY;
	public int[]                 		ringRadius;
	public int[]                 		ringBaseRadius;
	public int[]                 		ringPhase;
	public int                   		ringDirection[];

	// Banner
	public boolean               		bannerActive;
	public int                   		bannerSpan;
	/**
	 * Left edge of the banner; resetBanner starts it at minus bannerSpan and moveBanner adds 20 px
	 * per call until it passes the buffer's width.
	 */
	public int                   		bannerX;
	/**
	 * Top of the banner, 15 px above the vertical middle.
	 */
	public int                   		bannerY;
	/**
	 * Which of the three banner images to draw, cycling 0, 1, 2.
	 */
	public int                   		bannerFrame;
	/**
	 * Points bands that pick the character reaction after a squash: under 10000, under 25000,
	 * under 50000, or above 50000.
	 */
	public int                   		scoreThresholds[] = { 10000, 25000, 50000
	};

	/**
	 * One Column per possible grid column, created in the constructor; its offset, negative while
	 * the next fruit is still arriving, drives drawColumns and advanceDrops.
	 */
	public Column                		columns[] = new Column[8];
	/**
	 * Settle steps since the last fruit type was added; on the eleventh a new type enters.
	 */
	public int                   		dropTicks;

	/**
	 * Frame sequences for the character's reactions, filled from FruitSquash.characterFrames by
	 * initAnimFrames: mid for state 1, left for 2, low for 3 and high for 4.
	 */
	public Image                 		leftAnimFrames[] = new Image[3];
	public Image                 		midAnimFrames[] = new Image[3];
	public Image                 		lowAnimFrames[] = new Image[2];
	public Image                 		highAnimFrames[] = new Image[4];
	/**
	 * Index into the current sequence; animSubFrame counts ticks or marks the way down, and
	 * animOffset lifts the character in states 3 and 4.
	 */
	public int                   		animFrame;
	public int                   		animSubFrame;
	public int                   		animOffset;

	// Soft keys, splats
	public static int            		leftSoftKeyCode;
	/**
	 * Key codes of the two soft keys as set by detectSoftKeys; keyPressed compares against them
	 * alongside '*' and '#'.
	 */
	public static int            		rightSoftKeyCode;
	/**
	 * x fixed when state 5 begins, so the game-over character stays where the cursor was.
	 */
	public int                   		endAnimX;
	public int                   		animState;
	/**
	 * Reused splat objects; scoreMatches adds three per cleared cell, so a full 8 by 10 board
	 * needs 80 times 3 = 240, the pool size.
	 */
	public Splat                 		splats[] = new Splat[240];
	/**
	 * Slots in use from the start of splats; reset to 0 when a squash starts and when every splat
	 * has died.
	 */
	public int                   		splatCount;

	// Menu
	public int                   		cursorIndex;
	/**
	 * Page shown on the help screen (0 to 5) or on the top-scores screen (0 to 3); both screens
	 * start it at 0.
	 */
	public int                   		helpPage;
	/**
	 * 0 hides the bottom-right label; 1 to 3 select FruitSquash.softKeyLabels entry overlayIndex-1
	 * through the setOverlay methods.
	 */
	public int                   		overlayIndex;
	/**
	 * Smallest y of the first main-menu item; centerY is used instead when it is lower on screen.
	 */
	public int                   		menuTop = 42;
	/**
	 * Order must match the cursorIndex cases in keyPressed and pointerReleased; entries 4 and 5
	 * are rewritten when sound or vibration is toggled.
	 */
	public String[]              		menuItems = { "Start Game", "Help", "Top Scores", "Credits", "Sound: Off", "Vibrate: Off", "Exit"
	};

	/**
	 * Highlight and hit-box widths, recomputed from the character width by layoutMenus.
	 */
	public int[]                 		menuItemWidths = { 80, 32, 80, 56, 32, 32, 32
	};

	public int                   		menuItemX[] = new int[menuItemWidths.length];
	/**
	 * Offsets of each item below the menu top, 10 px apart.
	 */
	public int                   		menuItemY[] = { 0, 10, 20, 30, 40, 50, 60
	};

	/**
	 * Drawn 10 px above the first item when a game can be continued; cursorIndex -1 selects it.
	 */
	public String					continueLabel = "Continue";
	/**
	 * Grid size choices; entries 0 to 3 index gridWidths and gridHeights, and entry 4 returns to
	 * the main menu.
	 */
	public String[]              		sizeLabels = { "6 x 7", "6 x 9", "8 x 8", "8 x 10", "Back"
	};

	public int[]                 		sizeItemWidths = { 40, 40, 40, 48, 32
	};

	public int                   		sizeItemX[] = new int[sizeItemWidths.length];
	public int                   		sizeItemY[] = { 0, 10, 20, 30, 40
	};

	public int                   		sizeMenuTop = 42;
	/**
	 * Columns for each size choice; gridHeights below holds the rows, so choice 3 is 8 by 10.
	 */
	public int                   		gridWidths[] = { 6, 6, 8, 8
	};

	public int                   		gridHeights[] = { 7, 9, 8, 10
	};

	public int                   		gridSizeIndex;
	/**
	 * True from startGame until the game ends; it lets the main menu cursor reach -1, the Continue
	 * line.
	 */
	public boolean               		hasContinue;

	public GameCanvas() {
		// Full screen from the start, so that the buffer below is the size paint draws for.
		setFullScreenMode(true);
		new GridCell();
		// Board arrays are sized for the largest grid, so no change of grid size needs a new
		// allocation.
		cells = new int[8][10];
		columnFruit = new int[8];
		fruitCountPerType = new int[10];
		matched = new int[8][10];
		matchFlags = new int[8][10];
		typeCounts = new int[40];
		typeColors = new int[40];
		menuItemX = new int[menuItemWidths.length];

		sizeItemX = new int[sizeItemWidths.length];
		ringDirection = new int[15];
		starX = new int[5];
		starY = new int[5];
		starRadius = new int[5];
		starBaseRadius = new int[5];
		starPhase = new int[5];
		starDirection = new int[5];
		bubbleX = new int[10];
		bubbleY = new int[10];
		bubbleRadius = new int[10];
		bubbleBaseRadius = new int[10];
		bubblePhase = new int[10];
		bubbleDirection = new int[10];
		ringX = new int[15];
		ringY = new int[15];
		ringRadius = new int[15];
		ringBaseRadius = new int[15];
		ringPhase = new int[15];
		ringDirection = new int[15];

		nextFrameTime = 0L;
		frameStart = 0L;
		needsRebuild = false;
		dropTicks = 0;
		hasContinue = false;
		fadeG = fadeB = fadeR = 0;
		paletteIndex = 0;
		palette = (new int[] { 0x17A0FF, 0xFF8888, 0xFFFF88, 0x88FF88, 0x8888FF
		});

		fruitColors = (new int[] { 0xFF0000, 0xFFFF00, 0x9000AA, 0x00FF00, 0xFFB54A, 0xFFFF00, 0x00FF00, 0xFF0000, 0xFF0000, 0xFFC0FF
		});

		menuItemY = (new int[] { 0, 10, 20, 30, 40, 50, 60
		});

		helpPage = 0;
		messageTimer = 0;
		messageType = 0;
		bounceTable = (new int[] { 0, 0, 0, 1, 1, 2, 3, 3, 4, 4, 4, 3, 3, 2, 1, 1
		});

		bounceIndex = 0;
		centerX = centerY = logoX = logoY = 0;

		shakeTimer = 0;
		shakeIndexX = 0;
		shakeIndexY = 0;
		pointsGained = 0;
		fruitPhase = 0;

		dropSpeed = 1;
		showPoints = false;
		landingRow = 0;

		hintNearBottom = false;
		gameOver = false;
		settleDelay = 0;
		dropRequested = false;
		overlayIndex = 0;

		touchStartCol = touchStartRow = touchLastCol = touchLastRow = dragRow = -1;

		splatCount = 0;

		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
		gfx = bufferGraphics;
		bufferGraphics.setColor(255, 255, 255);
		bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < 8; i++)
			columns[i] = new Column();

		// Particle positions come from getWidth and getHeight, so this runs after full-screen mode
		// is set above.
		initParticles();
		resetShake();
		initSplatsPool();
		bannerY = (getHeight() >> 1) - 15;
		centerX = getWidth() >> 1;
		centerY = (getHeight() >> 1) - 30;

	}

	/**
	 * Sizes each menu box to its label: characters times _charWidth plus 6. With a 6 px character,
	 * "Start Game" (10 characters) gets 66 px.
	 */
	public final void layoutMenus(int _charWidth) {
		for (int i = 0; i < menuItems.length; i++)
			menuItemWidths[i] = _charWidth * menuItems[i].length() + 6;

		for (int i = 0; i < sizeLabels.length; i++)
			sizeItemWidths[i] = _charWidth * sizeLabels[i].length() + 6;
	}

	public final void hideNotify() {
		// Only a running game is paused: state 16 marks the pause, resumeState remembers gameplay,
		// and the music is stopped; other screens are left as they are.
		if (FruitSquash.gameState == 3) {
			FruitSquash.gameState = 16;
			FruitSquash.resumeState = 3;
			stopPlayback();
		}
	}

	public final void showNotify() {
		// Returning from the pause goes straight back to gameplay and restarts the looping music
		// when sound is on.
		if (FruitSquash.gameState == 16) {
			FruitSquash.gameState = 3;
			if (FruitSquash.soundOn)
				playPuzzledSound();
		}
	}

	public final void saveColor() {
		savedR = targetR;
		savedG = targetG;
		savedB = targetB;
	}

	private void restoreColor() {
		targetR = savedR;
		targetB = savedB;
		targetG = savedG;
	}

	private void stepColorFade() {
		// Splits the palette entry into its channels; 0x17A0FF gives 23, 160 and 255.
		targetR = palette[paletteIndex] >> 16 & 0xff;
		targetG = palette[paletteIndex] >> 8 & 0xff;
		targetB = palette[paletteIndex] & 0xff;
		// fadeColor reports arrival only when the colour already matched on entry, so the palette
		// moves to its next entry one call after the fade lands.
		if (fadeColor())
			paletteIndex = (paletteIndex + 1) % palette.length;
	}

	private void setTargetColor(int _rgb) {
		targetR = _rgb >> 16 & 0xff;
		targetG = _rgb >> 8 & 0xff;
		targetB = _rgb & 0xff;
	}

	private boolean fadeColor() {
		// Steps each channel by a share of its distance: the difference shifted right by 3, plus
		// 1. From 0 to 160 the first step is 21 and the next 18 (139 >> 3, plus 1), so the move
		// slows as it closes. For a difference of 2 or more the step never exceeds it, so no
		// channel overshoots and the opposite test of each pair stays false.
		if (fadeR == targetR && fadeG == targetG && fadeB == targetB)
			return true;
		if (fadeR > targetR) {
			int delta;
			if ((delta = Math.abs(fadeR - targetR)) > 1) {
				int step = (delta >> 3) + 1;
				fadeR -= step;
			} else {
				// A difference of 1 or less snaps straight to the target.
				fadeR = targetR;
			}
		}
		if (fadeR < targetR) {
			int delta;
			if ((delta = Math.abs(fadeR - targetR)) > 1) {
				int step = (delta >> 3) + 1;
				fadeR += step;
			} else {
				fadeR = targetR;
			}
		}
		if (fadeB > targetB) {
			int delta;
			if ((delta = Math.abs(fadeB - targetB)) > 1) {
				int step = (delta >> 3) + 1;
				fadeB -= step;
			} else {
				fadeB = targetB;
			}
		}
		if (fadeB < targetB) {
			int delta;
			if ((delta = Math.abs(fadeB - targetB)) > 1) {
				int step = (delta >> 3) + 1;
				fadeB += step;
			} else {
				fadeB = targetB;
			}
		}
		if (fadeG > targetG) {
			int delta;
			if ((delta = Math.abs(fadeG - targetG)) > 1) {
				int step = (delta >> 3) + 1;
				fadeG -= step;
			} else {
				fadeG = targetG;
			}
		}
		if (fadeG < targetG) {
			int delta;
			if ((delta = Math.abs(fadeG - targetG)) > 0) {
				int step = (delta >> 3) + 1;
				fadeG += step;
			} else {
				fadeG = targetG;
			}
		}
		// Any call that moved a channel returns false, even if the channel has just reached the
		// target.
		return false;
	}

	/**
	 * Draws the backdrop all screens share: side panels when the board leaves margins, the board
	 * area in the fade colour with darker edges, the particles clipped to the board, the top and
	 * bottom border tiles, the floor, the red divider and the yellow rails beside the board.
	 */
	private void drawBackground(Graphics graphics) {
		int boardW = FruitSquash.cellWidth * FruitSquash.gridCols;
		int boardH = FruitSquash.cellHeight * FruitSquash.gridRows;
		// Margins wider than 1 px get blue panels, with side and floor tiles repeated from the
		// screen edges inward.
		if (FruitSquash.boardX > 1) {
			graphics.setColor(8, 148, 255);
			graphics.fillRect(0, 0, FruitSquash.boardX, FruitSquash.screenHeight);
			graphics.fillRect(FruitSquash.screenWidth - FruitSquash.boardX, 0, FruitSquash.boardX, FruitSquash.screenHeight);
			// Steps across the margin by the side image's width; each step places a side tile 40
			// px above the bottom on both sides and three floor tiles 8 px apart along the bottom
			// edge.
			for (int tile = 0; tile < FruitSquash.boardX; tile += FruitSquash.sideImage.getWidth()) {
				graphics.drawImage(FruitSquash.sideImage, tile, FruitSquash.screenHeight - 40, 20);
				graphics.drawImage(FruitSquash.sideImage, FruitSquash.screenWidth - FruitSquash.sideImage.getWidth() - tile, FruitSquash.screenHeight - 40, 20);
				graphics.drawImage(FruitSquash.floorImage, tile, FruitSquash.screenHeight - 8, 20);
				graphics.drawImage(FruitSquash.floorImage, tile + 8, FruitSquash.screenHeight - 8, 20);
				graphics.drawImage(FruitSquash.floorImage, tile + 16, FruitSquash.screenHeight - 8, 20);
				graphics.drawImage(FruitSquash.floorImage, FruitSquash.screenWidth - FruitSquash.sideImage.getWidth() - tile, FruitSquash.screenHeight - 8, 20);
				graphics.drawImage(FruitSquash.floorImage, (FruitSquash.screenWidth - FruitSquash.sideImage.getWidth() - tile) + 8, FruitSquash.screenHeight - 8, 20);
				graphics.drawImage(FruitSquash.floorImage, (FruitSquash.screenWidth - FruitSquash.sideImage.getWidth() - tile) + 16, FruitSquash.screenHeight - 8, 20);
			}

		}
		graphics.setColor(fadeR, fadeG, fadeB);
		graphics.fillRect(FruitSquash.boardX, 15, boardW, boardH);
		// Height of the divider: for cellHeight 20 and 7 rows, 140 - 20 - 6 = 114, so the red bar
		// later lands at y 129, inside the last row.
		int divY = (boardH - FruitSquash.cellHeight) - 6;
		graphics.setColor(fadeR >> 1, fadeG >> 1, fadeB >> 1);
		graphics.fillRect(FruitSquash.boardX, 15, boardW, 5);
		graphics.fillRect(FruitSquash.boardX, 15, 8, boardH);
		graphics.fillRect(FruitSquash.boardX, divY + 18, boardW, 5);
		// The clip keeps the particles inside the board; it is reset to the whole screen right
		// after them.
		graphics.setClip(FruitSquash.boardX, 15, boardW, boardH);
		drawRings(graphics);
		drawBubbles(graphics);
		drawStars(graphics);
		graphics.setClip(0, 0, FruitSquash.screenWidth, FruitSquash.screenHeight);
		// Bottom border tiles start at the board's bottom edge: boardH plus the 15 px top band,
		// less one.
		int bottomY = boardH + 14;
		// Wide cells shift boardX right by 2 for the border tiles only; it is put back below, so
		// nothing between the two steps may return early.
		if (FruitSquash.cellWidth == 20)
			FruitSquash.boardX += 2;
		for (int col = 0; col < FruitSquash.gridCols; col++) {
			if (FruitSquash.cellWidth == 20) {
				graphics.drawImage(FruitSquash.topCapImage, (FruitSquash.boardX + FruitSquash.cellWidth * col) - 4, 0, 20);
				graphics.drawImage(FruitSquash.bottomCapImage, (FruitSquash.boardX + FruitSquash.cellWidth * col) - 4, bottomY, 20);
			}
			graphics.drawImage(FruitSquash.topBorderImage, FruitSquash.boardX + FruitSquash.cellWidth * col, 0, 20);
			graphics.drawImage(FruitSquash.bottomBorderImage, FruitSquash.boardX + FruitSquash.cellWidth * col, bottomY, 20);
		}

		if (FruitSquash.cellWidth == 20) {
			graphics.drawImage(FruitSquash.topCapImage, (FruitSquash.boardX + boardW) - 4, 0, 20);
			graphics.drawImage(FruitSquash.bottomCapImage, (FruitSquash.boardX + boardW) - 4, bottomY, 20);
			FruitSquash.boardX -= 2;
		}
		graphics.setColor(192, 192, 192);
		// Grey floor fills the screen below the bottom border.
		graphics.fillRect(FruitSquash.boardX, bottomY + 16, boardW, FruitSquash.screenHeight - (bottomY + 16));
		graphics.setColor(192, 0, 0);
		graphics.fillRect(FruitSquash.boardX + 1, divY + 15, boardW - 2, 5);
		int edgeX;
		// Rails are drawn only when the board's right edge is on screen: a 5 px band in three
		// shades on each side of the board.
		if ((edgeX = (FruitSquash.boardX + boardW) - 1) < FruitSquash.screenWidth) {
			graphics.setColor(200, 200, 0);
			graphics.fillRect(edgeX, 0, 5, FruitSquash.screenHeight);
			graphics.fillRect(FruitSquash.boardX - 4, 0, 5, FruitSquash.screenHeight);
			graphics.setColor(128, 128, 0);
			graphics.fillRect(edgeX + 4, 0, 1, FruitSquash.screenHeight);
			graphics.fillRect((FruitSquash.boardX - 4) + 4, 0, 1, FruitSquash.screenHeight);
			graphics.setColor(255, 255, 0);
			graphics.fillRect(edgeX + 1, 0, 2, FruitSquash.screenHeight);
			graphics.fillRect((FruitSquash.boardX - 4) + 1, 0, 2, FruitSquash.screenHeight);
		}
	}

	/**
	 * Builds the whole frame in the off-screen buffer and copies it to the display at the end.
	 * Each screen is a separate if on FruitSquash.gameState rather than an else chain, and the
	 * soft-key overlay is drawn last on every screen.
	 */
	public final void paint(Graphics graphics) {
		setFullScreenMode(true);
		// The clip is reset first because several helpers set clip rectangles on this shared
		// Graphics.
		Graphics screen;
		(screen = bufferGraphics).setClip(0, 0, FruitSquash.screenWidth, FruitSquash.screenHeight);
	
		// sound prompt
		if (FruitSquash.gameState == 17) {
			drawBackground(screen);
			screen.drawImage(FruitSquash.logoImage, logoX, logoY, 20);
			FruitSquash.font.centered = true;
			FruitSquash.font.drawString("Use Sound?", centerX, centerY, screen);
			FruitSquash.font.drawString("* - Yes", centerX, centerY + 15, screen);
			FruitSquash.font.drawString("# - No", centerX, centerY + 25, screen);
			FruitSquash.font.centered = false;
			// Sound prompt: the two choices sit just above the bottom edge next to the soft-key
			// images, yes on the left and no on the right.
			screen.drawImage(FruitSquash.yesImage, 1 + FruitSquash.leftKeyImage.getWidth(), FruitSquash.screenHeight - FruitSquash.yesImage.getHeight() - 1, 20);
			screen.drawImage(FruitSquash.leftKeyImage, 0, FruitSquash.screenHeight - FruitSquash.yesImage.getHeight() - 1, 20);
			screen.drawImage(FruitSquash.noImage, (FruitSquash.screenWidth - FruitSquash.noImage.getWidth() - 1 - FruitSquash.rightKeyImage.getWidth()), FruitSquash.screenHeight - FruitSquash.noImage.getHeight() - 1, 20);
			screen.drawImage(FruitSquash.rightKeyImage, FruitSquash.screenWidth - FruitSquash.rightKeyImage.getWidth(), FruitSquash.screenHeight - FruitSquash.noImage.getHeight() - 1, 20);
		}
		// gameplay
		if (FruitSquash.gameState == 3) {
			// Gameplay layers, bottom to top: backdrop, arriving fruit, board, cursor frame and
			// pointer, row arrows, squasher, splats, side legend, character, score and meters,
			// message, shake row, banner and end stats.
			drawBackground(screen);
			drawColumns(FruitSquash.boardX, 0, screen);
			int boardX = FruitSquash.boardX;
			drawBoard();
			screen.setColor(0xffffff);
			screen.drawRect(boardX + cursorCol * FruitSquash.cellWidth, 15 + cursorRow * FruitSquash.cellHeight, FruitSquash.cellWidth - 1, FruitSquash.cellHeight - 1);
			screen.drawImage(FruitSquash.pointerImage, (boardX + cursorCol * FruitSquash.cellWidth) + (FruitSquash.cellWidth - 3), (15 + cursorRow * FruitSquash.cellHeight) + (FruitSquash.cellHeight - 2), 20);
			screen.drawImage(FruitSquash.leftArrowImage, leftIconX, 15 + cursorRow * FruitSquash.cellHeight + 3, 20);
			screen.drawImage(FruitSquash.rightArrowImage, rightIconX, 15 + cursorRow * FruitSquash.cellHeight + 3, 20);
			drawCursor();
			if (splatCount > 0)
				drawSplats(screen);
			// With side margins over 24 px, each active fruit type is listed down both margins, 10
			// px apart.
			if (FruitSquash.boardX > 24) {
				int legendY = 10;
				int halfX = FruitSquash.boardX >> 1;
				for (int k = 0; k < FruitSquash.fruitTypes; k++) {
					screen.drawImage(FruitSquash.fruitImages[k], halfX - 1, legendY, 17);
					screen.drawImage(FruitSquash.fruitImages[k], FruitSquash.screenWidth - halfX, legendY, 17);
					legendY += 10;
				}

			}
			drawAnim(screen);
			FruitSquash.scoreFont.drawString(String.valueOf(FruitSquash.score), 1, FruitSquash.screenHeight - 9, screen);
			// Two-line meters at the bottom right: the yellow one is as many pixels long as the
			// stars won, the green one three pixels per fruit type, so 5 types give 15 px.
			if (FruitSquash.stars > 0) {
				screen.setColor(0xffff00);
				screen.drawLine(getWidth(), getHeight() - 13, getWidth() - FruitSquash.stars, getHeight() - 13);
				screen.setColor(0x777700);
				screen.drawLine(getWidth(), getHeight() - 12, getWidth() - FruitSquash.stars, getHeight() - 12);
			}
			screen.setColor(0xff00);
			screen.drawLine(getWidth(), getHeight() - 11, getWidth() - FruitSquash.fruitTypes * 3, getHeight() - 11);
			screen.setColor(0x7700);
			screen.drawLine(getWidth(), getHeight() - 10, getWidth() - FruitSquash.fruitTypes * 3, getHeight() - 10);
			drawMessage(screen);
			drawShake(screen);
			if (bannerActive)
				drawBanner(screen);
			if (gameOver)
				drawStats(screen);
		}
		// main menu and grid size menu
		if (FruitSquash.gameState == 1 || FruitSquash.gameState == 2) {
			// Main menu and grid-size menu share one layout; drawMenu picks the item set from the
			// state.
			drawBackground(screen);
			drawAnim(screen);
			screen.drawImage(FruitSquash.logoImage, logoX, logoY, 20);
			drawMenu(screen);
		}
		// credits
		if (FruitSquash.gameState == 12) {
			drawBackground(screen);
			drawCredits(screen);
		}
		// help
		if (FruitSquash.gameState == 11) {
			drawBackground(screen);
			drawHelp(screen);
		}
		// top scores
		if (FruitSquash.gameState == 10) {
			drawBackground(screen);
			drawTopScores(screen);
		}
		// final score
		if (FruitSquash.gameState == 4) {
			// Final score: the tallies of squash colours, the bouncing message and the score under
			// its heading.
			drawBackground(screen);
			drawAnim(screen);
			drawTypeBars(screen);
			drawMessage(screen);
			FruitSquash.font.centered = true;
			FruitSquash.scoreFont.centered = true;
			FruitSquash.font.drawString("Final Score", centerX, centerY + 10, screen);
			FruitSquash.scoreFont.drawString(String.valueOf(FruitSquash.score), centerX, centerY + 20, screen);
			FruitSquash.font.drawString("Your Squashes:", centerX, centerY + 35, screen);
			FruitSquash.font.centered = false;
			FruitSquash.scoreFont.centered = false;
		}
		// uploading
		if (FruitSquash.gameState == 14) {
			drawBackground(screen);
			drawAnim(screen);
			FruitSquash.font.centered = true;
			FruitSquash.font.drawString("Uploading...", centerX, centerY, screen);
			FruitSquash.font.centered = false;
		}
		drawOverlay(screen);
		graphics.drawImage(buffer, 0, 0, 20);

	}

	/**
	 * One bar per recorded squash colour, together about 100 px wide and centred; each bar rises 3
	 * px per squash. With 3 colours each bar is 33 px wide, the row starts 49 px left of centre,
	 * and a colour used 4 times rises 12 px.
	 */
	private void drawTypeBars(Graphics graphics) {
		if (varietyCount > 0) {
			int barW = 100 / varietyCount;
			int baseY = centerY + 72;
			int barX = centerX - ((varietyCount * barW) >> 1);
			for (int k = 0; k < varietyCount; k++) {
				graphics.setColor(typeColors[k]);
				graphics.fillRect(barX, baseY - typeCounts[k] * 3, barW, typeCounts[k] * 3);
				graphics.setColor(0);
				graphics.drawRect(barX - 1, (baseY - typeCounts[k] * 3) - 1, barW, typeCounts[k] * 3 + 1);
				barX += barW;
			}

		}
	}

	/**
	 * Opens help at its first page with the second soft-key label.
	 */
	private void showHelp() {
		FruitSquash.gameState = 11;
		helpPage = 0;
		setOverlayCredits();
	}

	private void drawHelp(Graphics graphics) {
		FruitSquash.font.centered = true;
		// Shifted up 10 px for the page text and back before the footer, so the footer uses the
		// unshifted centre.
		centerY -= 10;
		switch (helpPage) {
			case 0 :
				FruitSquash.font.drawString("Welcome to the", centerX, centerY, graphics);
				FruitSquash.font.drawString("Squash Factory!", centerX, centerY + 10, graphics);
				FruitSquash.font.drawString("Match 3 or more of", centerX, centerY + 30, graphics);
				FruitSquash.font.drawString("the same fruit then", centerX, centerY + 40, graphics);
				FruitSquash.font.drawString("pulp them into juice!", centerX, centerY + 50, graphics);
				break;

			case 1 :
				FruitSquash.font.drawString("Rotate the rows of", centerX, centerY, graphics);
				FruitSquash.font.drawString("fruits left or right", centerX, centerY + 10, graphics);
				FruitSquash.font.drawString("to match them up.", centerX, centerY + 20, graphics);
				FruitSquash.font.drawString("Hit flashing fruits", centerX, centerY + 40, graphics);
				FruitSquash.font.drawString("with your squisher", centerX, centerY + 50, graphics);
				FruitSquash.font.drawString("to juice 'em!", centerX, centerY + 60, graphics);
				break;

			case 2 :
				FruitSquash.font.drawString("Use 2,4,6,8 to move", centerX, centerY, graphics);
				FruitSquash.font.drawString("around the grid.", centerX, centerY + 10, graphics);
				FruitSquash.font.drawString("7,9 to rotate rows.", centerX, centerY + 25, graphics);
				FruitSquash.font.drawString("5 to fire the squasher.", centerX, centerY + 40, graphics);
				FruitSquash.font.drawString("Or use touch-screen!", centerX, centerY + 55, graphics);
				break;

			case 3 :
				FruitSquash.font.drawString("Try to squish as much", centerX, centerY, graphics);
				FruitSquash.font.drawString("fruit in one go as", centerX, centerY + 10, graphics);
				FruitSquash.font.drawString("possible to score big!", centerX, centerY + 20, graphics);
				FruitSquash.font.drawString("Speed up the game by", centerX, centerY + 40, graphics);
				FruitSquash.font.drawString("moving to the top and", centerX, centerY + 50, graphics);
				FruitSquash.font.drawString("tapping up!", centerX, centerY + 60, graphics);
				break;

			case 4 :
				FruitSquash.font.drawString("If the fruits reach", centerX, centerY, graphics);
				FruitSquash.font.drawString("the bottom, it's", centerX, centerY + 10, graphics);
				FruitSquash.font.drawString("Game Over!", centerX, centerY + 20, graphics);
				FruitSquash.font.drawString("Try to last as long", centerX, centerY + 40, graphics);
				FruitSquash.font.drawString("possible.", centerX, centerY + 50, graphics);
				break;

			case 5 :
				FruitSquash.font.drawString("Version 1.2", centerX, centerY, graphics);
				FruitSquash.font.drawString("MIDP2 Generic build", centerX, centerY + 10, graphics);
				FruitSquash.font.drawString("More info at", centerX, centerY + 35, graphics);
				FruitSquash.font.drawString("www.juicegame.example", centerX, centerY + 45, graphics);
				FruitSquash.font.drawString("Copyright 2006", centerX, centerY + 55, graphics);
				break;
		}
		centerY += 10;
		FruitSquash.font.drawString("Press Fire", centerX, centerY + 69, graphics);
		FruitSquash.font.centered = false;
	}

	private void drawMenu(Graphics graphics) {
		FruitSquash.font.centered = true;
		String[] items = menuItems;
		int[] itemWidths = menuItemWidths;
		int[] itemX = menuItemX;
		int[] itemY = menuItemY;
		int menuTopY = menuTop;
		if (FruitSquash.gameState == 1) {
			items = menuItems;
			itemWidths = menuItemWidths;
			itemX = menuItemX;
			itemY = menuItemY;
			// The menu starts at whichever is lower on screen, centerY or menuTop; hitTestMenu
			// repeats this choice, so the two must change together.
			if (centerY > menuTop)
				menuTopY = centerY;
			else
				menuTopY = menuTop;
		}
		if (FruitSquash.gameState == 2) {
			items = sizeLabels;
			itemWidths = sizeItemWidths;
			itemX = sizeItemX;
			itemY = sizeItemY;
			if (centerY > menuTop)
				menuTopY = centerY;
			else
				menuTopY = sizeMenuTop;
			FruitSquash.font.drawString("Grid Size", centerX, menuTopY - 10, graphics);
		}
		if (cursorIndex != -1) {
			graphics.setColor(fadeR >> 1, fadeG >> 1, fadeB >> 1);
			graphics.fillRect((itemX[cursorIndex] - 2), (itemY[cursorIndex] + menuTopY) - 2, itemWidths[cursorIndex] + 4, 11);
			graphics.setColor(200, 255, 200);
			graphics.drawRect((itemX[cursorIndex] - 2), (itemY[cursorIndex] + menuTopY) - 2, itemWidths[cursorIndex] + 4, 11);
		} else {
			graphics.setColor(fadeR >> 1, fadeG >> 1, fadeB >> 1);
			// Fixed 68 px box for Continue, starting 34 px left of centre.
			graphics.fillRect(centerX - 32 - 2, (menuTopY - 2) - 10, 68, 11);
			graphics.setColor(200, 255, 200);
			graphics.drawRect(centerX - 32 - 2, (menuTopY - 2) - 10, 68, 11);
		}
		for (int i = 0; i < items.length; i++)
			FruitSquash.font.drawString(items[i], centerX, itemY[i] + menuTopY, graphics);

		if (hasContinue && FruitSquash.gameState == 1)
			FruitSquash.font.drawString(continueLabel, centerX, menuTopY - 10, graphics);
		if (cursorIndex != -1)
			graphics.drawImage(FruitSquash.pointerImage, itemX[cursorIndex] + itemWidths[cursorIndex], (itemY[cursorIndex] + menuTopY) + 7, 20);
		else
			graphics.drawImage(FruitSquash.pointerImage, centerX + 32, (menuTopY - 10) + 7, 20);
		FruitSquash.font.centered = false;
	}

	private void showTopScores() {
		helpPage = 0;
		FruitSquash.gameState = 10;
		setOverlayCredits();
	}

	/**
	 * Shows five name and score pairs for the grid size chosen by helpPage: 0 to 3 are 6x7, 6x9,
	 * 8x8 and 8x10.
	 */
	private void drawTopScores(Graphics graphics) {
		FruitSquash.font.centered = true;
		// Shifted up 5 px for the table and restored before the footer.
		centerY -= 5;
		if (helpPage == 0) {
			FruitSquash.font.drawString("Top Scores (6x7)", centerX, centerY - 5, graphics);
			for (int i = 0; i < 5; i++)
				FruitSquash.font.drawString(FruitSquash.topNames6x7[i] + "   " + FruitSquash.topScores6x7[i], centerX, centerY + 10 + i * 10, graphics);

		}
		if (helpPage == 1) {
			FruitSquash.font.drawString("Top Scores (6x9)", centerX, centerY - 5, graphics);
			for (int i = 0; i < 5; i++)
				FruitSquash.font.drawString(FruitSquash.topNames6x9[i] + "   " + FruitSquash.topScores6x9[i], centerX, centerY + 10 + i * 10, graphics);

		}
		if (helpPage == 2) {
			FruitSquash.font.drawString("Top Scores (8x8)", centerX, centerY - 5, graphics);
			for (int i = 0; i < 5; i++)
				FruitSquash.font.drawString(FruitSquash.topNames8x8[i] + "   " + FruitSquash.topScores8x8[i], centerX, centerY + 10 + i * 10, graphics);

		}
		if (helpPage == 3) {
			FruitSquash.font.drawString("Top Scores (8x10)", centerX, centerY - 5, graphics);
			for (int i = 0; i < 5; i++)
				FruitSquash.font.drawString(FruitSquash.topNames8x10[i] + "   " + FruitSquash.topScores8x10[i], centerX, centerY + 10 + i * 10, graphics);

		}
		centerY += 5;
		FruitSquash.font.drawString("Press Fire", centerX, centerY + 69, graphics);
	}

	/**
	 * Runs one frame: the updates every screen needs, then the work for the current state, then a
	 * repaint and a sleep that spaces frames about 100 ms apart.
	 */
	public final void tick(Thread gameThread) {
		updateParticles();
		tickAnim();
		// splash screens
		if (FruitSquash.gameState == 9) {
			// Splash: splashTimer counts frames down, and at zero the count of shown splashes goes
			// up. The second expiry lays out the board and moves to the sound prompt; otherwise
			// the splash image is loaded, drawn centred straight into the buffer and dropped, with
			// 50 frames until the next expiry.
			FruitSquash.splashTimer--;
			if (FruitSquash.splashTimer == 0) {
				FruitSquash.splashCount++;
				
				if (FruitSquash.splashCount == 2) {
					layoutBoard();
					FruitSquash.gameState = 17;
					
				} else {
					FruitSquash.splashTimer = 50;
					try {
						FruitSquash.splashImage = Image.createImage("/res/splashscreen.png");
					} catch (Exception ex) {
					}
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.fillRect(0, 0, FruitSquash.screenWidth, FruitSquash.screenHeight);
					bufferGraphics.drawImage(FruitSquash.splashImage, FruitSquash.screenWidth >> 1, FruitSquash.screenHeight >> 1, 3);
					FruitSquash.splashImage = null;
				}
			}
		}
		// Menu-like screens cycle the background through the palette; gameplay calls fadeColor
		// alone, so the tint from the last squash holds.
		if (FruitSquash.gameState == 1 || FruitSquash.gameState == 12 || FruitSquash.gameState == 10 || FruitSquash.gameState == 11 || FruitSquash.gameState == 14 || FruitSquash.gameState == 17)
			stepColorFade();
		// The final-score screen re-arms message 3 every frame, so its 20-frame timer never runs
		// out here.
		if (FruitSquash.gameState == 4) {
			tickMessage();
			showMessage(3);
		}
		if (FruitSquash.gameState == 3) {
			fadeColor();
			tickMessage();
			tickShake();
			if (splatCount > 0)
				cullSplats();
			// While the game runs, a requested drop is handled first, and the columns advance only
			// when no banner, shake or message is playing, which holds the falling fruit during
			// those effects.
			if (!gameOver) {
				if (dropRequested) {
					dropInColumn();
					needsRebuild = true;
					dropRequested = false;
				}
				if (!bannerActive && shakeTimer == 0 && messageTimer == 0) {
					// When advanceDrops reports a stop, old match marks are cleared and each
					// column takes in its waiting fruit; then either new waiting fruit are chosen
					// or, if a column had no room, the end bonus is added. Example: 5 types, 2
					// stars, a biggest squash of 6 and 3 colours give 5 × 2 × 6 × 3 = 180.
					if (advanceDrops()) {
						clearMatches();
						settleAndSpawn();
						if (!gameOver) {
							refreshColumns();
							randomizeColumns();
						} else {
							endBonus = FruitSquash.fruitTypes * FruitSquash.stars * biggestMatch * varietyCount;
							FruitSquash.score += endBonus;
						}
						needsRebuild = true;
					}
				} else {
					moveBanner();
				}
			} else {
				// Game over: message 3 and a shake of every active type are re-armed each tick,
				// turnCount measures the wait before the final score, and Continue is withdrawn
				// from the menu.
				showMessage(3);
				int flags[] = new int[10];
				for (int i = 0; i < 10; i++) {
					if (i <= FruitSquash.fruitTypes - 1)
						flags[i] = 1;
					else
						flags[i] = 0;
				}
				startShake(flags);
				turnCount++;
				hasContinue = false;
				cursorIndex = 0;
			}
			// Rebuilt marks let drawBoard sparkle the groups the board holds after this tick's
			// changes.
			if (needsRebuild) {
				findMatches();
				needsRebuild = false;
			}
			animateLanding();
		}
		repaint();
		// Frame pacing: the sleep ends 10 ms before nextFrameTime, with a 10 ms floor. If the last
		// tick set nextFrameTime to T+100 and this point is reached at T+40, the sleep is 50 ms.
		// On the first call nextFrameTime is 0, so the floor applies.
		frameStart = System.currentTimeMillis();
		long sleepMs;
		if ((sleepMs = (nextFrameTime - frameStart - 10L)) < 10L)
			sleepMs = 10L;
		try {
			Thread.sleep(sleepMs);
		} catch (Exception exception) {
		}
		nextFrameTime = System.currentTimeMillis() + 100L;
		// Yielding and serviceRepaints make the repaint requested above finish before tick
		// returns.
		Thread.yield();
		serviceRepaints();
	}

	/**
	 * Also runs on ticks where only a shake or message holds the board, so bannerX and bannerFrame
	 * keep moving then even though no banner is drawn.
	 */
	private void moveBanner() {
		bannerX += 20;
		bannerFrame++;
		bannerFrame %= 3;
		if (bannerX > buffer.getWidth())
			bannerActive = false;
	}

	private void drawBanner(Graphics graphics) {
		graphics.drawImage(FruitSquash.bannerImages[bannerFrame], bannerX, bannerY, 20);
	}

	/**
	 * Starts the banner just off the left edge, bannerSpan px out, and makes it active.
	 */
	private void resetBanner() {
		bannerX = 0 - bannerSpan;
		bannerActive = true;
	}

	/**
	 * Steps the ripple and counts the message down; when a level-up message (type 2) ends, the
	 * looping music is started again.
	 */
	private void tickMessage() {
		if (messageTimer > 0) {
			bounceIndex++;
			bounceIndex %= bounceTable.length;
			messageTimer--;
			if (messageTimer == 0 && messageType == 2)
				playPuzzledSound();
		}
	}

	/**
	 * Every message lasts 20 ticks; a new call replaces whatever message is showing.
	 */
	private void showMessage(int _type) {
		messageTimer = 20;
		messageType = _type;
	}

	/**
	 * Draws the message image five times, each clipped to its own strip 12 px high and lifted by
	 * bounceTable at a phase one step ahead of the strip before, so the image ripples. Strip width
	 * follows the type: 6 px from centerX-15 for type 0, 25 px from centerX-62 for type 1, and 20
	 * px from centerX-50 for types 2 and 3, giving bands 30, 125 and 100 px wide.
	 */
	private void drawMessage(Graphics graphics) {
		if (messageTimer > 0) {
			if (messageType == 2)
				drawTypeBars(graphics);

			int stripY = centerY - 6;
			int phase = 0;
			int stripWidth;
			int stripX;
			if (messageType == 0) {
				stripWidth = 6;
				stripX = centerX - 15;
			} else if (messageType > 1) {
				stripWidth = 20;
				stripX = centerX - 50;
			} else {
				stripWidth = 25;
				stripX = centerX - 62;
			}
			for (int k = 0; k < 5; k++) {
				graphics.setClip(stripX, stripY - bounceTable[(bounceIndex + phase) % bounceTable.length], stripWidth, 12);
				graphics.drawImage(FruitSquash.messageImages[messageType], centerX, centerY - bounceTable[(bounceIndex + phase) % bounceTable.length], 3);
				stripX += stripWidth;
				phase++;
			}

			// Clip back to the full canvas for the layers drawn after.
			graphics.setClip(0, 0, getWidth(), getHeight());
		}
	}

	private void resetShake() {
		shakeTimer = 0;
		showPoints = false;
	}

	/**
	 * A shake lasts 20 ticks; it clears showPoints, so a caller that wants the points shown sets
	 * it afterwards, as scoreMatches does.
	 */
	private void startShake(int _flags[]) {
		shakeTimer = 20;
		lineFlags = _flags;
		showPoints = false;
	}

	private void tickShake() {
		if (shakeTimer > 0) {
			shakeIndexX++;
			shakeIndexX %= shakeDX.length;
			shakeIndexY++;
			shakeIndexY %= shakeDY.length;
			shakeTimer--;
		}
	}

	/**
	 * Ten icon slots 10 px apart from 50 px left of centre; slot k shows fruit type k when
	 * lineFlags[k] is nonzero, swinging by the shake tables read at phase k and doubled.
	 */
	private void drawShake(Graphics graphics) {
		if (shakeTimer > 0) {
			int sx = centerX - 50;
			int sy = centerY + 6;
			for (int k = 0; k < 10; k++) {
				if (lineFlags[k] != 0)
					graphics.drawImage(FruitSquash.fruitImages[k], sx - shakeDX[(shakeIndexX + k) % shakeDX.length] * 2, sy + shakeDY[(shakeIndexY + k) % shakeDY.length] * 2, 20);
				sx += 10;
			}
			if (showPoints) {
				int py = centerY + 5;
				FruitSquash.scoreFont.centered = true;
				FruitSquash.scoreFont.drawString(String.valueOf(pointsGained), centerX, py, graphics);
				FruitSquash.scoreFont.centered = false;
			}
		}
	}

	/**
	 * End-of-game figures, listed 10 px apart from 30 px below the centre.
	 */
	private void drawStats(Graphics graphics) {
		FruitSquash.font.centered = true;
		FruitSquash.scoreFont.centered = true;
		FruitSquash.font.drawString("Stars " + FruitSquash.stars, centerX, centerY + 30, graphics);
		FruitSquash.font.drawString("Biggest Squash " + biggestMatch, centerX, centerY + 40, graphics);
		FruitSquash.font.drawString("Variety " + varietyCount, centerX, centerY + 50, graphics);
		FruitSquash.font.drawString("End Bonus " + endBonus, centerX, centerY + 60, graphics);
		FruitSquash.font.centered = false;
		FruitSquash.scoreFont.centered = false;
	}

	/**
	 * Credit lines stepped down from 10 px above centerY, centred and then back to left-aligned;
	 * font.centered is shared by every text draw, so each method that sets it clears it before
	 * returning.
	 */
	private void drawCredits(Graphics graphics) {
		FruitSquash.font.centered = true;
		FruitSquash.font.drawString("Design, Code, GFX:", centerX, centerY - 10, graphics);
		FruitSquash.font.drawString("Alex Moran", centerX, centerY - 1, graphics);
		FruitSquash.font.drawString("Character: Tom", centerX, centerY + 10, graphics);
		FruitSquash.font.drawString("Font: Blue Square", centerX, centerY + 21, graphics);
		FruitSquash.font.drawString("Music: Mr. Kay", centerX, centerY + 32, graphics);
		FruitSquash.font.drawString("Copyright 2006", centerX, centerY + 45, graphics);
		FruitSquash.font.drawString("www.juicegame.example", centerX, centerY + 55, graphics);
		FruitSquash.font.centered = false;
	}

	/**
	 * Empties the whole 8 by 10 array, not just the active grid, so cells left by a larger earlier
	 * grid cannot reappear. Then it picks new waiting fruit, resets the columns, parks the
	 * squasher at gridRows, puts the cursor on the top row's middle column and starts the fast
	 * opening drop.
	 */
	private void resetBoard() {
		for (int i = 0; i < 8; i++) {
			for (int k = 0; k < 10; k++)
				cells[i][k] = 0;

		}

		randomizeColumns();
		refreshColumns();
		landingRow = FruitSquash.gridRows;
		cursorRow = 0;
		cursorCol = FruitSquash.gridCols >> 1;
		dropTicks = 0;
		gameOver = false;
		opening = true;
	}

	/**
	 * Zeroes all marks and both group counters. It is synchronized on the canvas like the
	 * rotations, settling, drops and match searches, so those changes from input callbacks and
	 * from tick do not run at the same time.
	 */
	public final synchronized void clearMatches() {
		for (int i = 0; i < 10; i++) {
			for (int k = 0; k < 8; k++)
				matched[k][i] = 0;

		}
		maxMatch = 0;
		matchCount = 0;
	}

	/**
	 * Draws the board into the buffer: the cursor's column and row in a darker tint of the fade
	 * colour, the red divider, the cursor cell in another tint, then every fruit centred in its
	 * cell with a sparkle over marked cells. It also picks the wobble for the next frame.
	 */
	private void drawBoard() {
		int lastRowFilled = 0;
		fruitPhase++;
		fruitPhase %= 8;
		int boardX = FruitSquash.boardX;
		gfx.setColor(fadeR >> 1, fadeG >> 2, fadeB >> 2);
		gfx.fillRect(boardX + cursorCol * FruitSquash.cellWidth, 15, FruitSquash.cellWidth, FruitSquash.gridRows * FruitSquash.cellHeight);
		gfx.fillRect(boardX, 15 + cursorRow * FruitSquash.cellHeight, FruitSquash.gridCols * FruitSquash.cellWidth, FruitSquash.cellHeight);
		int divY = (FruitSquash.cellHeight * FruitSquash.gridRows - FruitSquash.cellHeight) - 6;
		gfx.setColor(192, 0, 0);
		gfx.fillRect(FruitSquash.boardX + 1, divY + 15, FruitSquash.cellWidth * FruitSquash.gridCols - 2, 3);
		gfx.setColor(fadeR >> 2, fadeG >> 1, fadeB >> 1);
		gfx.fillRect(boardX + cursorCol * FruitSquash.cellWidth, 15 + cursorRow * FruitSquash.cellHeight, FruitSquash.cellWidth, FruitSquash.cellHeight);
		// Cell centres start half a cell in from the board's left edge, shifted by wobble; each
		// row resets x to this start.
		int cellX = (FruitSquash.boardX + (FruitSquash.cellWidth >> 1)) + wobble;
		int cellY = 15 + (FruitSquash.cellHeight >> 1);
		for (int row = 0; row < FruitSquash.gridRows; row++) {
			for (int col = 0; col < FruitSquash.gridCols; col++) {
				if (cells[col][row] > 0) {
					gfx.drawImage(FruitSquash.fruitImages[cells[col][row] - 1], cellX, cellY, 3);
					// Any fruit in the bottom row allows the wobble.
					if (row == FruitSquash.gridRows - 1)
						lastRowFilled = 1;
				}
				if (matched[col][row] > 0)
					gfx.drawImage(FruitSquash.sparkleImages[fruitPhase >> 1], cellX, cellY, 3);
				cellX += FruitSquash.cellWidth;
			}

			cellX = (FruitSquash.boardX + (FruitSquash.cellWidth >> 1)) + wobble;
			cellY += FruitSquash.cellHeight;
		}

		// No wobble when the bottom row is empty and no column is close, or once the game is over.
		if (lastRowFilled == 0 && !hintNearBottom || gameOver) {
			wobble = 0;
			return;
		}
		// abs(nextInt() % 3) is 0, 1 or 2, so the wobble is -1, 0 or 1 px.
		wobble = Math.abs(FruitSquash.random.nextInt() % 3) - 1;
	}

	/**
	 * Each column's waiting fruit is abs(nextInt() % fruitTypes) + 1, so with 3 types it is 1, 2
	 * or 3.
	 */
	private void randomizeColumns() {
		for (int i = 0; i < FruitSquash.gridCols; i++)
			columnFruit[i] = Math.abs(FruitSquash.random.nextInt() % FruitSquash.fruitTypes) + 1;

	}

	public final void refreshColumns() {
		for (int i = 0; i < FruitSquash.gridCols; i++)
			columns[i].reset();

	}

	/**
	 * Advances the columns in order until one's advance returns true; if none does, the method
	 * returns true and tick settles the waiting fruit in. The column where the loop stopped also
	 * decides the near-bottom hint.
	 */
	private boolean advanceDrops() {
		hintNearBottom = false;
		int col = 0;
		boolean stopped = false;
		for (; !columns[col].advance(dropSpeed) && ++col <= FruitSquash.gridCols - 1; )
			;
		if (col >= FruitSquash.gridCols)
			stopped = true;
		if (!stopped) {
			// The hint needs the stopping column to be one of the last three and its offset above
			// -6; above -2 the phone also vibrates for 25 ms.
			if (col > FruitSquash.gridCols - 4 && columns[col].offset > -6) {
				hintNearBottom = true;
				if (columns[col].offset > -2)
					FruitSquash.vibrate(25);
			}
		}
		// Speed is reset after every call: 10 while the opening drop runs, 1 otherwise.
		if (!opening)
			dropSpeed = 1;
		else
			dropSpeed = 10;
		return stopped;
	}

	/**
	 * Draws the band above the board: each column's waiting fruit stays at y while a clip from
	 * 15+offset to 15 reveals its lower part, so an offset of -6 shows image rows 9 to 14. Then
	 * the Column draws itself inside the 15 px band, shifted 2 px right for wide cells.
	 */
	private void drawColumns(int x, int y, Graphics graphics) {
		int offset = 0;
		if (FruitSquash.cellWidth == 20)
			offset = 2;
		for (int col = 0; col < FruitSquash.gridCols; col++) {
			if (columns[col].offset < 0) {
				graphics.setClip(x, y + 15 + columns[col].offset, FruitSquash.cellWidth, Math.abs(columns[col].offset));
				graphics.drawImage(FruitSquash.fruitImages[columnFruit[col] - 1], x + FruitSquash.fruitOffsetX, y, 20);
			}
			graphics.setClip(x, y, FruitSquash.cellWidth, 15);
			columns[col].draw((x + offset), graphics);
			x += FruitSquash.cellWidth;
		}

		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Shifts the cursor row one column left within the active grid, wrapping the first fruit to
	 * the end: 1, 2, 3 becomes 2, 3, 1. Matches are rebuilt at once so the sparkles follow the
	 * move.
	 */
	private synchronized void rotateRowLeft() {
		int first = cells[0][cursorRow];
		for (int k = 0; k < FruitSquash.gridCols - 1; k++)
			cells[k][cursorRow] = cells[k + 1][cursorRow];

		cells[FruitSquash.gridCols - 1][cursorRow] = first;
		findMatches();
	}

	/**
	 * Mirror of rotateRowLeft: 1, 2, 3 becomes 3, 1, 2.
	 */
	private synchronized void rotateRowRight() {
		int last = cells[FruitSquash.gridCols - 1][cursorRow];
		for (int k = FruitSquash.gridCols - 1; k > 0; k--)
			cells[k][cursorRow] = cells[k - 1][cursorRow];

		cells[0][cursorRow] = last;
		findMatches();
	}

	/**
	 * Lets every column take in its waiting fruit at the top, ends the game if a column has no
	 * room, and adds a fruit type after enough of these steps.
	 */
	private synchronized void settleAndSpawn() {
		for (int col = 0; col < FruitSquash.gridCols; col++) {
			// 10 means no empty cell found yet; no row index within the grid reaches 10.
			int emptyRow = 10;
			for (int row = 0; row < FruitSquash.gridRows; row++)
				if (cells[col][row] == 0 && emptyRow == 10)
					emptyRow = row;

			if (emptyRow != 10) {
				// Cells above the first gap move down one, filling it, and the waiting fruit
				// enters row 0: a column A, B, empty, C becomes new, A, B, C. Rows below the gap
				// stay put.
				if (emptyRow > 0) {
					for (int row = emptyRow; row > 0; row--)
						cells[col][row] = cells[col][row - 1];

				}
				cells[col][0] = columnFruit[col];
				columns[col].reset();
			}
			// A column with no gap ends the game; the loop goes on over the other columns, so
			// several full columns repeat these calls.
			if (emptyRow == 10) {
				gameOver = true;
				clearOverlay();
				playLoseSound();
				setAnimState(5);
			}
		}

		dropTicks++;
		// Every eleventh step adds a fruit type, up to 10. A real increase shows message 2, plays
		// the level-up clip, shakes the icons of all active types and loads the side image for the
		// new count: going from 3 to 4 types loads sideImageNames[1].
		if (dropTicks > 10) {
			dropTicks = 0;
			FruitSquash.fruitTypes++;
			
			if (FruitSquash.fruitTypes > 10) {
				FruitSquash.fruitTypes = 10;
			} else {
				showMessage(2);
				playLevelUpSound();
				int flags[] = new int[10];
				for (int k = 0; k < 10; k++) {
					if (k <= FruitSquash.fruitTypes - 1)
						flags[k] = 1;
					else
						flags[k] = 0;
				}

				startShake(flags);
				try {
					FruitSquash.sideImage = Image.createImage(FruitSquash.sideImageNames[FruitSquash.fruitTypes - 3]);
				} catch (Exception exception) {
				}
			}
		}
		// The first settle ends the opening speed; every settle gives a 25 ms vibration.
		if (opening)
			opening = false;
		FruitSquash.vibrate(25);
	}

	/**
	 * Finds every connected group of three or more equal fruit in two passes. The first floods
	 * from each cell without clearing marks between cells, so only the first cell of a group, in
	 * row-by-row order, sees it whole, and those cells are flagged. The second clears the marks
	 * and floods only from flagged cells, leaving matched set on exactly the qualifying groups,
	 * with maxMatch and matchCount counted over them. A row of four apples gives one flag,
	 * maxMatch 4 and matchCount 1.
	 */
	public final synchronized void findMatches() {
		clearMatches();
		for (int row = 0; row < FruitSquash.gridRows; row++) {
			for (int col = 0; col < FruitSquash.gridCols; col++)
				if (floodMatch(col, row))
					matchFlags[col][row] = 1;
				else
					matchFlags[col][row] = 0;

		}

		clearMatches();
		for (int row = 0; row < FruitSquash.gridRows; row++) {
			for (int col = 0; col < FruitSquash.gridCols; col++)
				if (matchFlags[col][row] == 1)
					floodMatch(col, row);

		}

	}

	/**
	 * Marks the start cell if it holds fruit, then rescans the grid, marking equal unmarked
	 * neighbours of every marked cell, until a scan finds nothing new. total counts the cells
	 * added, so the group size is total + 1; fewer than 2 added means under three cells, and the
	 * call returns false without touching the counters. Marks made here stay set either way.
	 */
	private boolean floodMatch(int col, int row) {
		if (cells[col][row] > 0)
			matched[col][row] = 1;
		boolean more = true;
		int total = 0;
		while (more) {
			int found = 0;
			for (int r = 0; r < FruitSquash.gridRows; r++) {
				for (int c = 0; c < FruitSquash.gridCols; c++) {
					int neighbors;
					if (matched[c][r] == 1 && (neighbors = countNeighborMatches(c, r)) > 0) {
						found++;
						total += neighbors;
					}
				}

			}

			if (found == 0)
				more = false;
		}
		if (total < 2)
			return false;
		if (total + 1 > maxMatch)
			maxMatch = total + 1;
		matchCount++;
		return true;
	}

	/**
	 * Checks the cells above, left, below and right, inside the active grid; each one holding the
	 * same value and not yet marked is marked and counted. Marks only spread outward from fruit
	 * cells, since floodMatch marks only a start cell that holds fruit.
	 */
	private int countNeighborMatches(int col, int row) {
		int count = 0;
		if (row > 0 && cells[col][row] == cells[col][row - 1] && matched[col][row - 1] == 0) {
			matched[col][row - 1] = 1;
			count++;
		}
		if (col > 0 && cells[col][row] == cells[col - 1][row] && matched[col - 1][row] == 0) {
			matched[col - 1][row] = 1;
			count++;
		}
		if (row < FruitSquash.gridRows - 1 && cells[col][row] == cells[col][row + 1] && matched[col][row + 1] == 0) {
			matched[col][row + 1] = 1;
			count++;
		}
		if (col < FruitSquash.gridCols - 1 && cells[col][row] == cells[col + 1][row] && matched[col + 1][row] == 0) {
			matched[col + 1][row] = 1;
			count++;
		}
		return count;
	}

	/**
	 * Clears every marked cell: each spawns three splats in its fruit's colour at the cell centre
	 * and earns maxMatch × matchCount × fruit value × (stars + 1). With one group of three value-2
	 * fruit and no stars, each cell earns 3 × 1 × 2 × 1 = 6, 18 in all. Afterwards it may award a
	 * star, then starts the shake and the character reaction, retints the background and records
	 * the squash colour.
	 */
	private void scoreMatches() {
		int hadMatch = 0;
		for (int k = 0; k < 10; k++)
			fruitCountPerType[k] = 0;

		int cleared = 0;
		pointsGained = 0;
		splatCount = 0;
		for (int row = 0; row < FruitSquash.gridRows; row++) {
			for (int col = 0; col < FruitSquash.gridCols; col++)
				if (matched[col][row] == 1) {
					hadMatch = 1;
					for (int n = 0; n < 3; n++)
						addSplat(col * FruitSquash.cellWidth + FruitSquash.boardX + (FruitSquash.cellWidth >> 1), row * FruitSquash.cellHeight + 15 + (FruitSquash.cellHeight >> 1), fruitColors[cells[col][row] - 1]);

					FruitSquash.score += maxMatch * matchCount * cells[col][row] * (FruitSquash.stars + 1);
					pointsGained += maxMatch * matchCount * cells[col][row] * (FruitSquash.stars + 1);
					fruitCountPerType[cells[col][row] - 1]++;
					cells[col][row] = 0;
					cleared++;
				}

			// Marks of a finished row are wiped as the scan moves on.
			for (int col = 0; col < FruitSquash.gridCols; col++)
				matched[col][row] = 0;

		}

		if (hadMatch != 0) {
			// A group of five or more, or three groups at once, wins a star together with the
			// banner and message 1.
			if (maxMatch >= 5 || matchCount >= 3) {
				FruitSquash.stars++;
				resetBanner();
				showMessage(1);
			}
			startShake(fruitCountPerType);
			showPoints = true;
			// Runs from the top band down and the last call wins: under 10000 points gives state
			// 1, under 25000 state 2, under 50000 state 3, and above 50000 the first test sets
			// state 4. So 15000 ends in state 2 and 60000 in state 4.
			for (int tier = 2; tier >= 0; tier--) {
				if (pointsGained < scoreThresholds[tier]) {
					setAnimState(tier + 1);
				} else if (tier == 2 && pointsGained > scoreThresholds[tier]) {
					setAnimState(4);
				}
			}
			// Finds the type with the most cells cleared, later types winning ties.
			int best = 0;
			int bestColor = 0;
			for (int k = 0; k < 10; k++)
				if (fruitCountPerType[k] >= fruitCountPerType[best]) {
					best = k;
					bestColor = fruitColors[k];
				}

			// Mixes the squash colour: the full colour of every type tied for the most cells,
			// OR'ed with the colours, masked by 0x888888, of the other cleared types. Clearing 3
			// of type 0 (0xFF0000) and 3 of type 3 (0x00FF00) gives 0xFFFF00; 3 of type 3 and 2 of
			// type 0 gives 0x88FF00.
			for (int k = 0; k < 10; k++)
				if (fruitCountPerType[k] >= fruitCountPerType[best]) {
					best = k;
					bestColor |= fruitColors[k];
				} else if (fruitCountPerType[k] > 0) {
					bestColor |= fruitColors[k] & 0x888888;
				}

			setTargetColor(bestColor);
			// The colour joins the tally: a known colour adds one to its count, and a new one
			// takes the next slot with a count of 1.
			int foundIndex = -1;
			if (varietyCount > 0) {
				for (int j = 0; j < varietyCount; j++)
					if (bestColor == typeColors[j])
						foundIndex = j;

			}
			if (foundIndex > -1) {
				typeCounts[foundIndex]++;
			} else {
				varietyCount++;
				typeCounts[varietyCount - 1] = 1;
				typeColors[varietyCount - 1] = bestColor;
			}
			if (cleared > biggestMatch)
				biggestMatch = cleared;
		}
		clearMatches();
	}

	/**
	 * Draws the squasher head in the cursor column at landingRow and the shaft on each row below
	 * it down to row gridRows, the band just under the grid.
	 */
	private void drawCursor() {
		int col = cursorCol;
		int offset = 0;
		if (FruitSquash.cellWidth == 20)
			offset = 2;
		bufferGraphics.drawImage(FruitSquash.squasherImage, (FruitSquash.boardX + col * FruitSquash.cellWidth) + offset, 15 + landingRow * FruitSquash.cellHeight, 20);
		if (landingRow < FruitSquash.gridRows + 1) {
			for (int row = landingRow + 1; row < FruitSquash.gridRows + 1; row++) {
				if (row < FruitSquash.gridRows + 1)
					bufferGraphics.drawImage(FruitSquash.shaftImage, (FruitSquash.boardX + col * FruitSquash.cellWidth) + offset, 15 + row * FruitSquash.cellHeight, 20);
			}

		}
	}

	/**
	 * Fires the squasher up the cursor column. Scanning from the bottom, if the lowest fruit
	 * belongs to a marked group, every marked group on the board is scored and cleared. The column
	 * is then packed upward until no fruit has a gap above it, and landingRow is set one below its
	 * lowest fruit, or 0 for an empty column.
	 */
	private synchronized void dropInColumn() {
		int col = cursorCol;
		int moved = 0;
		int sawFruit = 0;
		for (int row = FruitSquash.gridRows - 1; row >= 0; row--) {
			if (matched[col][row] == 1 && sawFruit == 0) {
				scoreMatches();
				awardBonus();
			}
			if (cells[col][row] != 0)
				sawFruit = 1;
		}

		// Each pass lifts fruit into empty cells directly above; passes repeat until one moves
		// nothing. Column A, empty, B, empty becomes A, B, empty, empty, with landingRow 2.
		do {
			for (int row = 0; row < FruitSquash.gridRows - 1; row++)
				if (cells[col][row] == 0 && cells[col][row + 1] != 0) {
					moved = 1;
					cells[col][row] = cells[col][row + 1];
					cells[col][row + 1] = 0;
				}

			if (moved == 0) {
				landingRow = 0;
				for (int row = 0; row < FruitSquash.gridRows; row++)
					if (cells[col][row] != 0)
						landingRow = row + 1;

				settleDelay = 1;
				return;
			}
			moved = 0;
		} while (true);
	}

	/**
	 * After settleDelay ticks the squasher lowers 3 rows per tick and stops at gridRows: with 7
	 * rows, from 2 it goes to 5, then 8, clamped to 7.
	 */
	private void animateLanding() {
		if (settleDelay == 0) {
			if (landingRow < FruitSquash.gridRows)
				landingRow += 3;
			if (landingRow > FruitSquash.gridRows) {
				landingRow = FruitSquash.gridRows;
				return;
			}
		} else {
			settleDelay--;
			if (settleDelay < 0)
				settleDelay = 0;
			return;
		}
	}

	/**
	 * Starts a game at the chosen size, or at the device's largest grid when the choice does not
	 * fit, with 3 fruit types and zero score, stars and tallies. layoutBoard runs before anything
	 * is drawn, so cell sizes match the new grid. cursorIndex -1 puts the menu cursor on Continue
	 * when play is left.
	 */
	private void startGame(int _size) {
		if (FruitSquash.maxGridCols >= gridWidths[_size] && FruitSquash.maxGridRows >= gridHeights[_size]) {
			FruitSquash.gridCols = gridWidths[_size];
			FruitSquash.gridRows = gridHeights[_size];
		} else {
			FruitSquash.gridCols = FruitSquash.maxGridCols;
			FruitSquash.gridRows = FruitSquash.maxGridRows;
		}
		gridSizeIndex = _size;
		layoutBoard();
		FruitSquash.fruitTypes = 3;
		FruitSquash.stars = 0;
		FruitSquash.score = 0;
		biggestMatch = 0;
		varietyCount = 0;
		endBonus = 0;
		turnCount = 0;
		hasContinue = true;
		cursorIndex = -1;
		resetBoard();
		clearMatches();
		setAnimState(0);
		try {
			FruitSquash.sideImage = Image.createImage(FruitSquash.sideImageNames[FruitSquash.fruitTypes - 3]);
		} catch (Exception exception) {
		}
		playPuzzledSound();
		FruitSquash.gameState = 3;
		setOverlayGameplay();
		showMessage(0);
		int flags[] = { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0
		};

		startShake(flags);
	}

	 public final void layoutBoard() {

		// Cell height shares the screen height less 30 px among the rows, never below 10. Cells
		// are 16 px wide, or 20 px when 16 would leave more than 32 px on each side. On a 176 by
		// 208 screen with 6 by 7 cells: height 178 / 7 = 25; width 16 gives boardX (176 - 96) >> 1
		// = 40, so cells widen to 20, with boardWidth 120 and boardX 28.
		FruitSquash.cellHeight = (FruitSquash.screenHeight - 30) / FruitSquash.gridRows;
		if (FruitSquash.cellHeight < 10)
			FruitSquash.cellHeight = 10;
		FruitSquash.cellWidth = 16;
		// Centres a 15 px fruit image in the cell: (16 - 15) >> 1 = 0 and (20 - 15) >> 1 = 2; the
		// subtraction binds before the shift.
		FruitSquash.fruitOffsetX = FruitSquash.cellWidth - 15 >> 1;
		FruitSquash.boardWidth = FruitSquash.gridCols * FruitSquash.cellWidth;
		FruitSquash.boardX = FruitSquash.screenWidth - FruitSquash.boardWidth >> 1;
		if (FruitSquash.boardX > 32) {
			FruitSquash.cellWidth = 20;
			FruitSquash.boardWidth = FruitSquash.cellWidth * FruitSquash.gridCols;
			FruitSquash.boardX = FruitSquash.screenWidth - FruitSquash.boardWidth >> 1;
			FruitSquash.fruitOffsetX = FruitSquash.cellWidth - 15 >> 1;
		}
		// The arrow icons sit just outside the board and are clamped to stay on screen.
		leftIconX = FruitSquash.boardX - 5;
		if (leftIconX < 0)
			leftIconX = 0;
		rightIconX = (FruitSquash.boardX + FruitSquash.boardWidth) - (FruitSquash.rightArrowImage.getWidth() - 5);
		if (rightIconX > getWidth() - FruitSquash.rightArrowImage.getWidth())
			rightIconX = getWidth() - FruitSquash.rightArrowImage.getWidth();
	}

	public final void clearOverlay() {
		overlayIndex = 0;
	}

	public final void setOverlayTitle() {
		overlayIndex = 1;
	}

	private void setOverlayCredits() {
		overlayIndex = 2;
	}

	private void setOverlayGameplay() {
		overlayIndex = 3;
	}

	/**
	 * Draws the selected label image to the left of the right soft-key image, both just above the
	 * bottom edge.
	 */
	private void drawOverlay(Graphics graphics) {
		if (overlayIndex > 0) {
			graphics.drawImage(FruitSquash.softKeyLabels[overlayIndex - 1], (getWidth() - (FruitSquash.softKeyLabels[overlayIndex - 1].getWidth() + 1) - FruitSquash.rightKeyImage.getWidth()), getHeight() - (FruitSquash.softKeyLabels[overlayIndex - 1].getHeight() + 1), 20);
			graphics.drawImage(FruitSquash.rightKeyImage, getWidth() - FruitSquash.rightKeyImage.getWidth(), getHeight() - (FruitSquash.rightKeyImage.getHeight() + 1), 20);
		}
	}

	 /**
	  * Handles both MIDP game actions and the keypad's number, '*' and '#' keys.
	  */
	 public final void keyPressed(int keyCode) {
		// Up: the main menu cursor moves up and wraps to the last item, below 0 when no game can
		// continue and below -1 when Continue is offered. The size menu wraps to Back and skips
		// sizes that do not fit the device's grid. In play the cursor moves up, or on the top row
		// dropSpeed becomes 6 for the next advance.
		if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
			if (FruitSquash.gameState == 1) {
				cursorIndex--;
				if (!hasContinue) {
					if (cursorIndex < 0)
						cursorIndex = menuItems.length - 1;
				} else {
					if (cursorIndex < -1)
						cursorIndex = menuItems.length - 1;
				}
			} else if (FruitSquash.gameState == 2) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = sizeLabels.length - 1;
				if (cursorIndex < sizeLabels.length - 1)
					while (gridWidths[cursorIndex] > FruitSquash.maxGridCols || gridHeights[cursorIndex] > FruitSquash.maxGridRows) 
						cursorIndex--;
			} else if (FruitSquash.gameState == 3) {
				if (cursorRow > 0)
					cursorRow--;
				else
					dropSpeed = 6;
			}
		}
		// Down: the main menu wraps past the last item to -1 when Continue is offered, else to 0;
		// the size menu skips forward over sizes that are too large, stopping at Back.
		if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
			if (FruitSquash.gameState == 1) {
				cursorIndex++;
				if (cursorIndex == menuItems.length) {
					if (!hasContinue)
						cursorIndex = 0;
					else
						cursorIndex = -1;
				}
			} else if (FruitSquash.gameState == 2) {
				cursorIndex++;
				if (cursorIndex == sizeLabels.length)
					cursorIndex = 0;
				if (cursorIndex < sizeLabels.length - 1)
					do {
						if (gridWidths[cursorIndex] <= FruitSquash.maxGridCols && gridHeights[cursorIndex] <= FruitSquash.maxGridRows)
							break;
						cursorIndex++;
					} while (cursorIndex != sizeLabels.length - 1);
			} else if (FruitSquash.gameState == 3 && cursorRow < FruitSquash.gridRows - 1)
				cursorRow++;
		}
		// Left and right move the cursor column in play, wrapping from one edge to the other.
		if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
			if (FruitSquash.gameState == 3) {
				if (cursorCol > 0)
					cursorCol--;
				else
					cursorCol = FruitSquash.gridCols - 1;
			}
		}
		if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
			if (FruitSquash.gameState == 3) {
				if (cursorCol < FruitSquash.gridCols - 1)
					cursorCol++;
				else
					cursorCol = 0;
			}
		}
		// 1 or 7 and 3 or 9 rotate the cursor row during play.
		if ((keyCode == KEY_NUM1 || keyCode == KEY_NUM7) && FruitSquash.gameState == 3)
			rotateRowLeft();
		if ((keyCode == KEY_NUM3 || keyCode == KEY_NUM9) && FruitSquash.gameState == 3)
			rotateRowRight();
		// Fire, 5, 0 and '*' act on the current screen: credits return to the menu, the menu acts
		// on cursorIndex, the size menu starts a game or goes back, the final score moves to state
		// 13, play requests a drop, and help and top-score pages step forward.
		if (keyCode == KEY_STAR || keyCode == KEY_NUM0 || keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE)
			if (FruitSquash.gameState == 12) {
				FruitSquash.gameState = 1;
				setOverlayTitle();
			} else if (FruitSquash.gameState == 1) {
				// Index 1 is checked on its own, then 0, 6, 4, 5, 3, -1 and 2 in a chain; the
				// indexes follow menuItems, with -1 the Continue line.
				if (cursorIndex == 1)
					showHelp();
				if (cursorIndex == 0) {
					FruitSquash.gameState = 2;
					cursorIndex = FruitSquash.lastGridSize;
					setOverlayCredits();
				} else if (cursorIndex == 6) {
					FruitSquash.exitRequested = true;
				} else if (cursorIndex == 4) {
					if (FruitSquash.soundOn) {
						FruitSquash.soundOn = false;
						menuItems[4] = "Sound: Off";
					} else {
						FruitSquash.soundOn = true;
						menuItems[4] = "Sound: On";
						playIntroSound();
					}
				} else if (cursorIndex == 5) {
					if (FruitSquash.vibrateOn) {
						FruitSquash.vibrateOn = false;
						menuItems[5] = "Vibrate: Off";
					} else {
						FruitSquash.vibrateOn = true;
						menuItems[5] = "Vibrate: On";
					}
				} else if (cursorIndex == 3) {
					FruitSquash.gameState = 12;
					setOverlayCredits();
				} else if (cursorIndex == -1) {
					layoutBoard();
					FruitSquash.gameState = 3;
					showMessage(0);
					restoreColor();
					setOverlayGameplay();
					playPuzzledSound();
				} else if (cursorIndex == 2) {
					showTopScores();
				}
			} else if (FruitSquash.gameState == 2) {
				if (cursorIndex == 4) {
					FruitSquash.gameState = 1;
					cursorIndex = 0;
					setOverlayTitle();
				} else {
					startGame(cursorIndex);
				}
			} else if (FruitSquash.gameState == 4) {
				FruitSquash.gameState = 13;
			} else if (FruitSquash.gameState == 3) {
				// After game over, fire reaches the final score only once turnCount passes 15.
				if (!gameOver) {
					dropRequested = true;
				} else if (turnCount > 15) {
					FruitSquash.gameState = 4;
				}
			} else if (FruitSquash.gameState == 10) {
				// Top-score pages advance until a page for a grid too large for the device, or the
				// end of the last page, returns to the menu.
				if (helpPage < 3) {
					helpPage++;
					if (gridWidths[helpPage] > FruitSquash.maxGridCols || gridHeights[helpPage] > FruitSquash.maxGridRows) {
						FruitSquash.gameState = 1;
						helpPage = 0;
						setOverlayTitle();
					}
				} else {
					FruitSquash.gameState = 1;
					helpPage = 0;
					setOverlayTitle();
				}
			} else if (FruitSquash.gameState == 11) {
				if (helpPage < 5) {
					helpPage++;
				} else {
					FruitSquash.gameState = 1;
					helpPage = 0;
					setOverlayTitle();
				}
			}
		// Right soft key or '#' with a label shown, outside the sound prompt: on the main menu it
		// exits, elsewhere it returns to the menu. Leaving play keeps the tint and stops the
		// music, and the cursor starts on Continue when a game can be resumed; help, credits and
		// top scores keep cursorIndex.
		if ((keyCode == rightSoftKeyCode || keyCode == KEY_POUND) && overlayIndex != 0 && FruitSquash.gameState != 17) {
			if (FruitSquash.gameState == 1) {
				FruitSquash.exitRequested = true;
				return;
			}
			if (FruitSquash.gameState != 11 && FruitSquash.gameState != 12 && FruitSquash.gameState != 10)
				if (!hasContinue)
					cursorIndex = 0;
				else
					cursorIndex = -1;
			if (FruitSquash.gameState == 3) {
				saveColor();
				stopPlayback();
			}
			FruitSquash.gameState = 1;
			setOverlayTitle();
		}
		// Sound prompt: '#' or the right soft key turns sound off, while '*' or the left soft key
		// turns it on and runs the intro clips; both refresh the vibrate label and go to the main
		// menu.
		if ((keyCode == rightSoftKeyCode || keyCode == KEY_POUND) && FruitSquash.gameState == 17) {
			FruitSquash.soundOn = false;
			if (FruitSquash.vibrateOn)
				menuItems[5] = "Vibrate: On";
			FruitSquash.gameState = 1;
			setOverlayTitle();
			return;
		} else if ((keyCode == leftSoftKeyCode || keyCode == KEY_STAR) && FruitSquash.gameState == 17) {
			FruitSquash.soundOn = true;
			playIntroSound();
			menuItems[4] = "Sound: On";
			if (FruitSquash.vibrateOn)
				menuItems[5] = "Vibrate: On";
			FruitSquash.gameState = 1;
			setOverlayTitle();
		}
	}

	/**
	 * Held keys repeat only movement and rotation during play; fire is not repeated, so one press
	 * fires the squasher once.
	 */
	public final void keyRepeated(int keyCode) {
		if (FruitSquash.gameState == 3) {
			if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
				if (cursorRow > 0)
					cursorRow--;
				else
					dropSpeed = 6;
			}
			if ((getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) && cursorRow < FruitSquash.gridRows - 1)
				cursorRow++;
			if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
				if (cursorCol > 0)
					cursorCol--;
				else
					cursorCol = FruitSquash.gridCols - 1;
			}
			if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6)
				if (cursorCol < FruitSquash.gridCols - 1)
					cursorCol++;
				else
					cursorCol = 0;
			if (keyCode == KEY_NUM1 || keyCode == KEY_NUM7)
				rotateRowLeft();
			if (keyCode == KEY_NUM3 || keyCode == KEY_NUM9)
				rotateRowRight();
		}
	}

	 // Touch input for gameplay and menus.
	 public final void pointerPressed(int x, int y) {

		GridCell cell;

		// gameplay
		if (FruitSquash.gameState == 3) {
			// A press on the board remembers the start cell for tap and drag detection and moves
			// the cursor there. A press in a board column at or below one row past the grid's
			// bottom fires at once in that column: with 20 px rows and 7 rows the grid spans y 15
			// to 154 and the firing zone starts at 160.
			if ((cell = cellAt(x, y)).col != -1 && cell.row != -1) {
				touchStartCol = cell.col;
				touchStartRow = cell.row;
				touchLastCol = cell.col;
				touchLastRow = cell.row;
				cursorCol = cell.col;
				cursorRow = cell.row;
			} else {
				if (cell.col != -1) {
					if (y >= FruitSquash.cellHeight + FruitSquash.gridRows * FruitSquash.cellHeight) {
						cursorCol = cell.col;
						dropRequested = true;
					}
				}
			}
			// Any press cancels a rotation in progress.
			dragRow = -1;
			
        // Menu handling
		} else {

			int hit;

			// The menus select the item under the finger on press; other screens act on release
			// only.
			if (!(FruitSquash.gameState == 1 || FruitSquash.gameState == 2)) {
				// other screens - action on release 
				return;
			}

			// menu items
			if ((hit = hitTestMenu(x, y)) != -2) {
				cursorIndex = hit;
			}
		}
	}
	
	// Touch input for gameplay and menus.
	public final void pointerReleased(int x, int y) {

		GridCell cell;

		if (FruitSquash.gameState == 3) {
			// A tap fires: the release lands in the start cell, the last cell seen was the same
			// one, and no rotation was started.
			if ((cell = cellAt(x, y)).col == touchStartCol && cell.row == touchStartRow && cell.col == touchLastCol && cell.row == touchLastRow && dragRow == -1) {
				// fire squasher
				if (cell.col != -1 && cell.row != -1 && !gameOver) {
					dropRequested = true;
				}
			}

			// Touch state is cleared on every release.
			touchStartCol = touchStartRow = touchLastCol = touchLastRow = dragRow = -1;
			if (gameOver) {
				if (turnCount > 15) {
					FruitSquash.gameState = 4;
					return;
				}
			}
		
		// Menu handling	
		} else {

			int hit;

			// Screens other than the menus step on release: credits back to the menu, final score
			// on to state 13, top-score pages forward while the next size fits the device, help
			// pages forward through 5, then the menu.
			if (!(FruitSquash.gameState == 1 || FruitSquash.gameState == 2)) {
				// other screens - actions on release
				// Credits -> back to menu
				if (FruitSquash.gameState == 12) {
					FruitSquash.gameState = 1;
					setOverlayTitle();
					return;
				}

				// Final score -> next screen
				if (FruitSquash.gameState == 4) {
					FruitSquash.gameState = 13;
					setOverlayCredits();
					return;
				}

				// Top scores - step through the grid sizes that fit the screen
				if (FruitSquash.gameState == 10) {
					if (helpPage < 3) {
						helpPage += 1;

						// check if next screen relevant
						if (gridWidths[helpPage] <= FruitSquash.maxGridCols && gridHeights[helpPage] <= FruitSquash.maxGridRows) return;
					}
					FruitSquash.gameState = 1;
					helpPage = 0;
					setOverlayTitle();
					return;
				} else if (FruitSquash.gameState == 11) {
					if (helpPage < 5) {
						helpPage += 1;
						return;
					}
					FruitSquash.gameState = 1;
					helpPage = 0;
					setOverlayTitle();
				}
				return;
			}
			// menu items
			if ((hit = hitTestMenu(x, y)) == -2) return;

			// continue game - no need to start new
			if (hit == -1) {
				// Continue resumes play with the saved tint and looping music; the board and its
				// layout are left as they were.
				FruitSquash.gameState = 3;
				showMessage(0);
				restoreColor();
				setOverlayGameplay();
				playPuzzledSound();
			}

			// main menu
			if (FruitSquash.gameState == 1) {

				switch (hit) {
					case 0:	 // start game - grid size menu
						FruitSquash.gameState = 2;
						cursorIndex = FruitSquash.lastGridSize;
						setOverlayCredits();
						break;
					case 1:	 // help
						showHelp();
						break;
					case 2:	 // top scores
						showTopScores();
						break;
					case 3:	 // credits
						FruitSquash.gameState = 12;
						setOverlayCredits();
						break;
					// Sound and vibrate reuse the fire-key path, so touch and keys toggle them the
					// same way.
					case 4:	 // sound
					case 5:	 // vibrate - toggled as the fire key does
						cursorIndex = hit;
						keyPressed(KEY_NUM5);
						break;
					case 6:	 // exit
						FruitSquash.exitRequested = true;
						break;
				}
				// size menu
			} else if (FruitSquash.gameState == 2) {

				if (hit == 4) { // back to main menu
					FruitSquash.gameState = 1;
					cursorIndex = 0;
					setOverlayTitle();
				} else { // size selected - start game
					startGame(hit);
				}
			}
		}
	}
	
	// Drag gestures for rotating the rows.
	public final void pointerDragged(int x, int y) {
		
		GridCell cell;

		// Only gameplay reacts to drags.
		if (FruitSquash.gameState != 3) return;

		cell = cellAt(x, y);
		// Past the right edge of the board counts as the last column.
		if (cell.col == -1 && x > FruitSquash.boardX) cell.col = FruitSquash.gridCols - 1;

		// Before a rotation has started, a drag upward in the start column fires there, and a drag
		// sideways in the start row begins rotating that row.
		if (dragRow == -1) {

			// dragged up in the same column - drop the squasher there
			if (cell.row < touchStartRow && cell.col == touchStartCol && touchStartRow != -1 && touchStartCol != -1) {
				cursorCol = cell.col;
				if ((cursorRow = cell.row) < 0) cursorRow = 0;
				if (!gameOver)
					dropRequested = true;
				// Clearing the start cell keeps further movement and the release from firing
				// again.
				touchStartRow = -1;
				touchStartCol = -1;
				return;
			}

			// dragged sideways in the same row - start rotating it
			if (cell.row == touchStartRow && cell.col != touchStartCol && touchStartRow != -1 && touchStartCol != -1) {
				dragRow = touchStartRow;
				touchLastRow = cell.row;
				touchLastCol = cell.col;

				// One rotation per event toward the finger, after which the start column follows
				// it; a move across several columns in one event still rotates once.
				if (touchLastCol < touchStartCol) {
					rotateRowLeft();
					touchStartCol = touchLastCol;
				} else if (touchLastCol > touchStartCol) {
					rotateRowRight();
					touchStartCol = touchLastCol;
				}

				if ((cursorCol = cell.col) < 0) cursorCol = 0;
				cursorRow = dragRow;
			}
			return;
		}

		// already rotating
		touchLastRow = cell.row;
		// Once rotating, the row comes from cursorRow set when the rotation began, so vertical
		// movement changes nothing; cellAt gives -1 left of the board, and the cursor column is
		// clamped to 0.
		touchLastCol = cell.col;

		if (touchLastCol < touchStartCol) {
			rotateRowLeft();
			touchStartCol = touchLastCol;
		} else if (touchLastCol > touchStartCol) {
			rotateRowRight();
			touchStartCol = touchLastCol;
		}

		if ((cursorCol = cell.col) < 0) cursorCol = 0;
	}

	// Computes grid coordinates from a touch coordinate
	private static GridCell cellAt(int x, int y) {
		// Converts a touch to a cell by flooring: row = (y - 15) / cellHeight and col = (x -
		// boardX) / cellWidth, each -1 when the point is at or before the board's top or left edge
		// or past its last row or column. With 20 px rows, y 60 gives 45 - 5 = 40, row 2.
		GridCell cell;
		int   col;
		int   row;

		(cell = new GridCell()).col = -1;
		cell.row = -1;

		if (y > 15) {
			row = (y = y - 15) - (y % FruitSquash.cellHeight);
			if ((row = row / FruitSquash.cellHeight) < FruitSquash.gridRows) {
				cell.row = row;
			}
		}
		if (x > FruitSquash.boardX) {
			col = (x = x - FruitSquash.boardX) - ( x % FruitSquash.cellWidth );
			if ((col = col / FruitSquash.cellWidth) < FruitSquash.gridCols) {
				cell.col = col;
			}
		}

		return cell;
	}

	 // Hit-test for the menus, -2 = no menu item selected.
	 private int hitTestMenu(int x, int y) {

		// Returns -2 for no hit, -1 for the Continue band (64 px centred, 8 px tall, 10 px above
		// the menu top), and otherwise the last item whose 8 px box holds the point. The menu top
		// is chosen as in drawMenu.
		int[] widths = menuItemWidths;
		int[] itemX = menuItemX;
		int[] itemY = menuItemY;
		int   top = menuTop;
		 int   selected = -2;

		 if (FruitSquash.gameState == 1) {
			widths = menuItemWidths;
			itemX  = menuItemX;
			itemY  = menuItemY;
			top    = (centerY > menuTop) ? centerY : menuTop;
		}
		if (FruitSquash.gameState == 2) {
			widths = sizeItemWidths;
			itemX  = sizeItemX;
			itemY  = sizeItemY;
			top    = (centerY > menuTop) ? centerY : sizeMenuTop;
		}

		// continue
		if (hasContinue && FruitSquash.gameState == 1 &&
			x >= centerX - 32 && x <= centerX + 32 &&
			y >= (top - 10)   && y <= (top - 10) + 7) {
		   selected = -1;
		}
		// menu items
		 for (int k = 0; k < itemX.length; k++) {
			 if (x >= itemX[k] && x <= itemX[k] + widths[k] &&
				  y >= itemY[k] + top && y <= itemY[k] + top + 7 ) {
				selected = k;
			 }
		 }

		 return selected;
	 }

	 /**
	  * Scatters the pools over the screen and a little past it. abs(nextInt() % n) gives 0 to n-1,
	  * so star x runs from -10 to width+9 and star sizes from 45 to 64, bubbles 30 to 39 and rings
	  * 15 to 19; direction is +1 for a draw of 6 to 9, else -1.
	  */
	 private void initParticles() {
		for (int i = 0; i < 5; i++) {
			starX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 20)) - 10;
			starY[i] = Math.abs(FruitSquash.random.nextInt() % getHeight() - 10);
			starRadius[i] = Math.abs(FruitSquash.random.nextInt() % 20) + 45;
			starBaseRadius[i] = starRadius[i];
			starPhase[i]	  = Math.abs(FruitSquash.random.nextInt() % 15);
			starDirection[i]  = Math.abs(FruitSquash.random.nextInt() % 10);
			if (starDirection[i] > 5) {
				starDirection[i] = 1;
			} else {
				starDirection[i] = -1;
			}
		}
		for (int i = 0; i < 10; i++) {
			bubbleX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 10)) - 5;
			bubbleY[i] = Math.abs(FruitSquash.random.nextInt() % getHeight()) - 5;
			bubbleRadius[i] = Math.abs(FruitSquash.random.nextInt() % 10) + 30;
			bubbleBaseRadius[i] = bubbleRadius[i];
			bubblePhase[i]	   = Math.abs(FruitSquash.random.nextInt() % 10);
			bubbleDirection[i]  = Math.abs(FruitSquash.random.nextInt() % 10);
			if (bubbleDirection[i] > 5) {
				bubbleDirection[i] = 1;
			} else {
				bubbleDirection[i] = -1;
			}
		}
		for (int i = 0; i < 15; i++) {
			ringX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 5)) - 2;
			ringY[i] = Math.abs(FruitSquash.random.nextInt() % getHeight()) - 2;
			ringRadius[i] = Math.abs(FruitSquash.random.nextInt() % 5) + 15;
			ringBaseRadius[i] = ringRadius[i];
			ringPhase[i]	   = Math.abs(FruitSquash.random.nextInt() % 5);
			ringDirection[i]  = Math.abs(FruitSquash.random.nextInt() % 10);
			if (ringDirection[i] > 5) {
				ringDirection[i] = 1;
			} else {
				ringDirection[i] = -1;
			}
		}
	}

	/**
	 * Each tick every particle rises, stars 6 px, bubbles 4 and rings 2, and moves one more pixel
	 * up and left while growing or down and right while shrinking, its two sizes changing 2 px
	 * together. Direction flips when phase reaches its limit, 15 for stars and 10 for the others,
	 * or falls to 0. A particle fully above the top returns to the bottom at a new random x. A
	 * growing star thus rises 7 px per tick, a shrinking one 5.
	 */
	private void updateParticles() {

		for (int i = 0; i < 5; i++) {

			if (starDirection[i] > 0) {
				starPhase[i] += 1;
				starRadius[i] += 2;
				starBaseRadius[i] += 2;
				starY[i] -= 1;
				starX[i] -= 1;
				starY[i] -= 6;
				if (starY[i] < (0 - starBaseRadius[i])) {
					starY[i] = getHeight();
					starX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 20)) - 10;
				}

				if (starPhase[i] >= 15) {
					starDirection[i] = -1;
				}
			} else {
				starPhase[i] -= 1;
				starRadius[i] -= 2;
				starBaseRadius[i] -= 2;
				starY[i] += 1;
				starX[i] += 1;
				starY[i] -= 6;
				if (starY[i] < (0 - starBaseRadius[i])) {
					starY[i] = getHeight();
					starX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 20)) - 10;
				}
				if (starPhase[i] <= 0) {
					starDirection[i] = 1;
				}
			}
		}
		for (int i = 0; i < 10; i++) {
			if (bubbleDirection[i] > 0) {
				bubblePhase[i] += 1;
				bubbleRadius[i] += 2;
				bubbleBaseRadius[i] += 2;
				bubbleY[i] -= 1;
				bubbleX[i] -= 1;
				bubbleY[i] -= 4;
				if (bubbleY[i] < (0 - bubbleRadius[i])) {
					bubbleY[i] = getHeight();
					bubbleX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 10)) - 5;
				}
				if (bubblePhase[i] >= 10) {
					bubbleDirection[i] = -1;
				}
			} else {
				bubblePhase[i] -= 1;
				bubbleRadius[i] -= 2;
				bubbleBaseRadius[i] -= 2;
				bubbleY[i] += 1;
				bubbleX[i] += 1;
				bubbleY[i] -= 4;
				if (bubbleY[i] < (0 - bubbleRadius[i])) {
					bubbleY[i] = getHeight();
					bubbleX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 10)) - 5;
				}
				if (bubblePhase[i] <= 0) {
					bubbleDirection[i] = 1;
				}
			}
		}
		for (int i = 0; i < 15; i++) {
			if (ringDirection[i] > 0) {
				ringPhase[i] += 1;
				ringRadius[i] += 2;
				ringBaseRadius[i] += 2;
				ringY[i] -= 1;
				ringX[i] -= 1;
				ringY[i] -= 2;
				if (ringY[i] < (0 - ringRadius[i])) {
					ringY[i] = getHeight();
					ringX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 5)) - 2;
				}
				if (ringPhase[i] >= 10) {
					ringDirection[i] = -1;
				}
			} else {
				ringPhase[i] -= 1;
				ringRadius[i] -= 2;
				ringBaseRadius[i] -= 2;
				ringY[i] += 1;
				ringX[i] += 1;
				ringY[i] -= 2;
				if (ringY[i] < (0 - ringRadius[i])) {
					ringY[i] = getHeight();
					ringX[i] = Math.abs(FruitSquash.random.nextInt() % (getWidth() + 5)) - 2;
				}
				if (ringPhase[i] <= 0) {
					ringDirection[i] = 1;
				}
			}
		}

	}

	 /**
	  * The OR lifts each fade channel to at least 0xCC, so rings are a pale tint of the
	  * background; bubbles use 0xDD and stars 0xEE. Both sizes are equal at start and change
	  * together, so each round rectangle, with arcs equal to its sides, draws a circle.
	  */
	 private void drawRings(Graphics g) {

		g.setColor(fadeR | 0xCC, fadeG | 0xCC, fadeB | 0xCC);
		for (int i = 0; i < 15; i++) {
			g.drawRoundRect(ringX[i], ringY[i], ringRadius[i], ringBaseRadius[i], ringRadius[i], ringBaseRadius[i]);
		}
	}

	private void drawBubbles(Graphics g) {
		g.setColor(fadeR | 0xDD, fadeG | 0xDD, fadeB | 0xDD);
		for (int i = 0; i < 10; i++) {
			g.drawRoundRect(bubbleX[i], bubbleY[i], bubbleRadius[i], bubbleBaseRadius[i], bubbleRadius[i], bubbleBaseRadius[i]);
		}
	}

	private void drawStars(Graphics g) {
		g.setColor(fadeR | 0xEE, fadeG | 0xEE, fadeB | 0xEE);
		for (int i = 0; i < 5; i++) {
			g.drawRoundRect(starX[i], starY[i], starRadius[i], starBaseRadius[i], starRadius[i], starBaseRadius[i]);
		}
	}

	/**
	 * Builds the reaction sequences from FruitSquash.characterFrames; it must run after those
	 * images are loaded and before states 1 to 4 are drawn, since drawAnim reads these arrays.
	 */
	public final void initAnimFrames() {
		animState = 0;
		leftAnimFrames[0] = FruitSquash.characterFrames[1];
		leftAnimFrames[1] = FruitSquash.characterFrames[0];
		leftAnimFrames[2] = FruitSquash.characterFrames[1];
		midAnimFrames[0] = FruitSquash.characterFrames[2];
		midAnimFrames[1] = FruitSquash.characterFrames[0];
		midAnimFrames[2] = FruitSquash.characterFrames[2];
		lowAnimFrames[0] = FruitSquash.characterFrames[0];
		lowAnimFrames[1] = FruitSquash.characterFrames[2];
		highAnimFrames[0] = FruitSquash.characterFrames[0];
		highAnimFrames[1] = FruitSquash.characterFrames[3];
		highAnimFrames[2] = FruitSquash.characterFrames[4];
		highAnimFrames[3] = FruitSquash.characterFrames[1];
	}

	/**
	 * Restarts the counters for the new state; state 5 also freezes the character's x at the
	 * cursor column.
	 */
	private void setAnimState(int _state) {
		animState = _state;
		animFrame = 0;
		animSubFrame = 0;
		animOffset = 0;
		if (_state == 5)
			endAnimX = (FruitSquash.boardX + cursorCol * FruitSquash.cellWidth) - 3;
	}

	/**
	 * The character stands on the bottom edge, anchored at its top centre 3 px left of the cursor
	 * column's edge; states 3 and 4 lift it by animOffset.
	 */
	private void drawAnim(Graphics graphics) {
		switch (animState) {
			case 0 :
				graphics.drawImage(FruitSquash.characterFrames[0], (FruitSquash.boardX + cursorCol * FruitSquash.cellWidth) - 3, FruitSquash.screenHeight - FruitSquash.characterFrames[0].getHeight(), 17);
				break;

			case 1 :
				graphics.drawImage(midAnimFrames[animFrame], (FruitSquash.boardX + cursorCol * FruitSquash.cellWidth) - 3, FruitSquash.screenHeight - midAnimFrames[animFrame].getHeight(), 17);
				break;

			case 2 :
				graphics.drawImage(leftAnimFrames[animFrame], (FruitSquash.boardX + cursorCol * FruitSquash.cellWidth) - 3, FruitSquash.screenHeight - leftAnimFrames[animFrame].getHeight(), 17);
				break;

			case 3 :
				graphics.drawImage(lowAnimFrames[animFrame], (FruitSquash.boardX + cursorCol * FruitSquash.cellWidth) - 3, (FruitSquash.screenHeight - lowAnimFrames[animFrame].getHeight()) - animOffset, 17);
				break;

			case 4 :
				graphics.drawImage(highAnimFrames[animFrame], (FruitSquash.boardX + cursorCol * FruitSquash.cellWidth) - 3, (FruitSquash.screenHeight - highAnimFrames[animFrame].getHeight()) - animOffset, 17);
				break;

			case 5 :
				graphics.drawImage(FruitSquash.characterFrames[5], endAnimX, FruitSquash.screenHeight - FruitSquash.characterFrames[5].getHeight(), 17);
				break;

			default :
				break;
		}
	}

	/**
	 * State 3 rises 2 px per tick to 8, switches frame and sinks back to idle. State 4 rises to
	 * 12, changing frame at 10 and 12, then once more at 10 on the way down, so offsets 2 to 12
	 * and back to 0 use frames 0 to 3. States 1 and 2 advance a frame every 2 ticks and return to
	 * idle after frame 2. State 5 holds.
	 */
	private void tickAnim() {
		switch (animState) {
			case 3 :
				if (animSubFrame == 0) {
					animOffset += 2;
				} else {
					animOffset -= 2;
				}
				if (animOffset == 0) {
					setAnimState(0);
				} else if (animOffset == 8) {
					animFrame++;
					animSubFrame = 1;
				}
				break;

			case 4 :
				if (animSubFrame == 0) {
					animOffset += 2;
					if (animOffset >= 10) {
						animFrame++;
					}
					if (animOffset == 12) {
						animSubFrame = 1;
					}
				} else {
					animOffset -= 2;
					if (animOffset == 10) {
						animFrame++;
					}
					if (animOffset == 0) {
						setAnimState(0);
					}
				}
				break;

			case 1 :
				animSubFrame++;
				if (animSubFrame >= 2) {
					animSubFrame = 0;
					if (++animFrame > 2) {
						setAnimState(0);
					}
				}
				break;

			case 2 :
				animSubFrame++;
				if (animSubFrame >= 2) {
					animSubFrame = 0;
					if (++animFrame > 2) {
						setAnimState(0);
					}
				}
				break;

			case 5 :
			default :
				break;
		}
	}

	/**
	 * Creates all 240 splats once; they are reused rather than allocated per squash.
	 */
	private void initSplatsPool() {
		for (int i = 0; i < 240; i++)
			splats[i] = new Splat();

		splatCount = 0;
	}

	/**
	 * Takes the next slot; scoreMatches resets the count first, and 240 slots cover three splats
	 * for each of the 80 cells of the largest board.
	 */
	private void addSplat(int x, int y, int _color) {
		splats[splatCount].spawn(x, y, _color);
		splatCount++;
	}

	/**
	 * Updates every slot in use; the count drops to 0 only when no splat is still alive, so
	 * finished ones keep their slots until then.
	 */
	private void cullSplats() {
		int alive = 0;
		for (int i = 0; i < splatCount; i++)
			if (splats[i].update())
				alive++;

		if (alive == 0)
			splatCount = 0;
	}

	private void drawSplats(Graphics graphics) {
		for (int i = 0; i < splatCount; i++)
			splats[i].draw(graphics);

	}

	 /**
	  * Chooses the soft-key codes: defaults first, then fixed codes when a handset-specific class
	  * can be loaded, then codes whose key name contains "SOFT". getKeyName throws for codes the
	  * device does not have, which the catch blocks absorb.
	  */
	 public final void detectSoftKeys() {
		leftSoftKeyCode	 = -6;
		rightSoftKeyCode = -7;
		try {
			// If the first handset class loads, its codes are used and detection stops here.
			Class.forName("com.siemens.mp.game.Light");
			leftSoftKeyCode  = -1;
			rightSoftKeyCode = -4;
			return;
		} catch (ClassNotFoundException e) {
		}
		try {
			// For the second handset class, the sign of the codes depends on whether code -21 is
			// named as a soft key; detection stops after this block too.
			Class.forName("com.motorola.phonebook.PhoneBookRecord");
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKeyCode  = -21;
				rightSoftKeyCode = -22;
			} else {
				leftSoftKeyCode  = 21;
				rightSoftKeyCode = 22;
			}
			return;
		} catch (ClassNotFoundException e) {
		}
		try {
			if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKeyCode  = 21;
				rightSoftKeyCode = 22;
			}
			if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKeyCode  = -6;
				rightSoftKeyCode = -7;
			}
		} catch (Exception exception) {
		}
		// Scans key codes for names containing "SOFT", taking "1" as left and "2" as right. A code
		// the phone has no key for is skipped.
		for (int i = -127; i < 127; i++)
			try {
				if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
					if (getKeyName(i).indexOf("1") >= 0)
						leftSoftKeyCode = i;
					if (getKeyName(i).indexOf("2") >= 0)
						rightSoftKeyCode = i;
				}
			} catch (Exception e) {
			}

	}

	/**
	 * Loads the game-over, level-up and puzzled clips in turn, busy-waiting after each until
	 * isPlaybackDone; nothing happens when sound is off.
	 */
	private void playIntroSound() {
		if (FruitSquash.soundOn) {
			playMidi("/res/sounds/gameover");
			while (!isPlaybackDone()) ;
			playMidi("/res/sounds/levelup");
			while (!isPlaybackDone()) ;

			playMidi("/res/sounds/puzzled");
			while (!isPlaybackDone()) ;

		}
	}

	/**
	 * Stops the current music, loads the game-over clip and starts it once; the 200 ms vibration
	 * is requested even with sound off, leaving the decision to FruitSquash.vibrate.
	 */
	private void playLoseSound() {
		if (FruitSquash.soundOn) {
			stopPlayback();
			playMidi("/res/sounds/gameover");
			while (!isPlaybackDone()) ;
			startPlayback(1);
		}
		FruitSquash.vibrate(200);
	}

	/**
	 * Same pattern for the level-up clip, with a 50 ms vibration.
	 */
	private void playLevelUpSound() {
		if (FruitSquash.soundOn) {
			stopPlayback();
			playMidi("/res/sounds/levelup");
			while (!isPlaybackDone()) ;
			startPlayback(1);
		}
		FruitSquash.vibrate(50);
	}

	/**
	 * Squash feedback: a 50 ms vibration.
	 */
	private static void awardBonus() {
		FruitSquash.vibrate(50);
	}

	/**
	 * Replaces the current clip with the puzzled tune and starts it with loop count -1, which the
	 * Player interface treats as looping until stopped.
	 */
	public final void playPuzzledSound() {

		if (FruitSquash.soundOn) {

			stopPlayback();
			playMidi("/res/sounds/puzzled");
			while (!isPlaybackDone()) ;
			startPlayback(-1);

		}
	}

	 // MIDI Stuff
	 private Player midiPlayer;
	 private boolean soundReady;

	 /**
	  * Closes any earlier player first, so one Player exists at a time, then creates one from the
	  * resource name plus ".mid" and realizes and prefetches it. soundReady marks success; any
	  * exception clears it, and the other sound methods then skip the player.
	  */
	 private void playMidi(String name) {
		if (midiPlayer != null) closePlayer();
		soundReady = true;

		 try {
				 midiPlayer = Manager.createPlayer( getClass().getResourceAsStream(name + ".mid"), "audio/midi");

				 // Setup the player.
				 midiPlayer.realize();
				 midiPlayer.prefetch();
		 } catch ( Exception e ) {
			 soundReady = false;
		 }
	 }

	 /**
	  * True when no usable player exists or the player sits in the PREFETCHED state, which it
	  * reaches after loading and after stopping.
	  */
	 private boolean isPlaybackDone() {
		if (soundReady && midiPlayer != null) {
			if ( midiPlayer.getState() == Player.PREFETCHED ) return true;
			else                                              return false;
		} else {
			return true;
		}
	 }

	 /**
	  * Sets the loop count and then starts; failures are printed and otherwise ignored.
	  */
	 private void startPlayback(int loopCount) {
		if (soundReady && midiPlayer != null) {
			try { midiPlayer.setLoopCount(loopCount);
				  midiPlayer.start();
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Stops only a player in the STARTED state, so calling it with nothing playing does nothing.
	 */
	public final void stopPlayback() {
		if (soundReady && midiPlayer != null) {
			if ( midiPlayer.getState() == Player.STARTED ) {
				try {
					midiPlayer.stop();
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	/**
	 * Stops the player, spins until it leaves STARTED, then closes and forgets it; playMidi calls
	 * it before creating the next player.
	 */
	private void closePlayer() {
		if (midiPlayer != null) {
			stopPlayback();

			// Wait until it has actually stopped.
			while (midiPlayer.getState() == Player.STARTED) continue;
			midiPlayer.close();
			midiPlayer = null;
		}
	}
}
