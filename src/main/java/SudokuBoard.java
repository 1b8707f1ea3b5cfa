/*
 * Runs one Sudoku game on a MIDP canvas. It builds a puzzle either from a saved record-store entry
 * or from a bundled puzzle bank, draws fixed digits, entered digits and pencil marks into an
 * off-screen board image, and then each frame repaints that image with a timer and cursor and
 * handles key input. The constructor loads saved state and resource data, buildBoard must then run
 * before updateAndPaint, and the screen drives chooseMenuItem, setPaused and saveState. Static
 * reel methods let the player pick the board theme and symbol style that buildBoard later reads.
 * Static helpers keep a newline-separated best-time table as plain text.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SudokuBoard {
	/**
	 * Theme chosen by the spinner reels and read by buildBoard: 0 is wood (drawn with a palette
	 * file), 1 newspaper, 2 metal (uses metalLayout), any other value paper.
	 */
	private static int themeIndex = 2;
	/**
	 * 0 selects the "siffror_" sprite files and any other value selects the "bokst_" files; saved
	 * per theme in reelOffsets while the spinner runs.
	 */
	private static int symbolStyle = 0;
	/**
	 * State of the generator in nextRandom, seeded from SudokuScreen.startTime when a new puzzle
	 * is built.
	 */
	public int seed;
	/**
	 * Set by a reveal or auto-solve; it changes the toolbar and keeps getBestTimeLabel from
	 * offering a record.
	 */
	private boolean helpUsed;
	/**
	 * Once set, updateAndPaint stops handling digit and pencil input, and menu items 0 and 2 do
	 * nothing.
	 */
	private boolean autoSolved;
	private boolean pencilMode;
	/**
	 * Saved game bytes; the constructor loads them when difficulty is negative, and buildBoard
	 * decodes them instead of generating a puzzle.
	 */
	private byte[] saveData;
	/**
	 * Stays true until checkSolved finds a match; saveState writes the game while true and blanks
	 * the record once false.
	 */
	private boolean playing;
	/**
	 * Restored elapsed time in milliseconds, stored negated (see saveState), so adding it to the
	 * clock on the first frame places elapsedStart in the past.
	 */
	private long savedElapsed;
	/**
	 * Clock value when the stats popup opened; 0 means the timer is running. The pause length is
	 * added to elapsedStart when the popup closes.
	 */
	private long pauseTime;
	private byte[] puzzles;
	/**
	 * Entries of six bytes that place pieces of the theme image into the 176x176 grid; metalLayout
	 * replaces it for theme 2.
	 */
	private byte[] themeLayout;
	private byte[] metalLayout;
	public static final String[] splashPaths = { "/Sudoku/en/playcom.png",
			"/pcg/quikfun.png", "/Sudoku/en/wsl.png" };
	public static final String[] exitSplashPaths = { "/Sudoku/en/wsl.png" };
	/**
	 * Palette passed to buildTextImage for the stats popup and the end-of-game message.
	 */
	public static final byte[] paletteBytes = { 0, 0, 0, 0, 0, 0, -1, -1, -1,
			-1, -1, -1 };
	private boolean firstFrame;
	public static final int[] beltMenuItems = { 1, 13, 0, 2, 13, 1, 3, 13, 2, 4,
			13, 3, 5, 13, 4 };
	private SudokuScreen screen;
	private int screenWidth;
	private int screenHeight;
	private int cursorCol;
	private int cursorRow;
	/**
	 * Direction of the previous frame's move, compared with moveDirection to pick the key-repeat
	 * delay.
	 */
	private int lastDirection;
	private int moveDirection;
	/**
	 * Earliest clock time for the next cursor step while a direction key is held.
	 */
	private long nextMoveTime;
	/**
	 * Clock time until which the start or solved overlay stays up when no message is shown over
	 * it.
	 */
	private long messageUntil;
	private Image timerImage;
	/**
	 * Image centered over the board: the start banner, the solved banner or the stats popup; null
	 * when none is shown.
	 */
	private Image overlayImage;
	/**
	 * Board geometry in pixels, set in buildBoard: 18-pixel cells, 2 extra pixels between 3x3
	 * boxes, 4-pixel outer margin.
	 */
	private int cellSize;
	private int gridGap;
	private int boardMargin;
	private int boardX;
	private int boardY;
	/**
	 * Offsets of a digit sprite inside the board image; they already include boardMargin and
	 * center the glyph in its 18-pixel cell.
	 */
	private int numberOffsetX;
	private int numberOffsetY;
	private int numberWidth;
	private int numberHeight;
	/**
	 * Screen position of the board image; toolbarX and toolbarY place the timer row.
	 */
	private int boardLeft;
	private int boardTop;
	private int toolbarX;
	private int toolbarY;
	/**
	 * Cleared by checkSolved when every cell matches the solution.
	 */
	public boolean unsolved;
	private String colorCode;
	private long solvedTime;
	/**
	 * Per cell, indexed col + row * 9: low 16 bits hold the digit 0 to 9, and bit 0x10000 marks a
	 * digit entered by the player or filled in by help. Cells without that bit and with a digit
	 * are the puzzle's givens and cannot be changed.
	 */
	private int[] cellValues;
	/**
	 * Full answer grid, digits 1 to 9.
	 */
	private int[] solution;
	/**
	 * Up to four pencil digits per cell, one per 4-bit nibble from the lowest up, kept sorted; 0
	 * means no mark.
	 */
	private int[] pencilMarks;
	/**
	 * Vertical strip of nine glyphs, digit d at y offset (d - 1) * numberHeight; after buildBoard
	 * it holds the set used for entered digits.
	 */
	private Image numberSprites;
	/**
	 * boardImage is the one drawn to screen, with digits painted in; gridImage stays empty and is
	 * copied back to erase a cell.
	 */
	private Image boardImage;
	private Image gridImage;
	private Image digitsImage;
	private Image markerImage;
	private Image solvedImage;
	private Image miniDigits;
	private Image cheatImage;
	private Image penImage;
	/**
	 * Template solution grid with values 1 to 9; buildBoard relabels it through a shuffled digit
	 * table.
	 */
	private byte[] cellOrder;
	private int difficulty;
	/**
	 * 1640 bytes split into 5 difficulty groups of 205, which is 8 puzzles of 41 bytes each.
	 */
	private byte[] puzzleBank;
	private Graphics boardGraphics;
	/**
	 * Clock value at which the game counts as started, moved forward over pauses; 0 means not
	 * started yet.
	 */
	private long elapsedStart;
	/**
	 * When true, the next frame treats no key as newly pressed, so a key that closed another
	 * screen does not act on the board.
	 */
	private boolean ignoreKeys;
	/**
	 * Value returned by updateAndPaint once the end message is dismissed; set to 12 when the
	 * solved message is built.
	 */
	private int resultCode;
	private Image messageImage;
	private Image backgroundImage;
	private long messageStart;
	private static Image[] spinnerImages;
	/**
	 * Symbol style remembered per theme, one entry for each of the four themes.
	 */
	private static int[] reelOffsets = { 0, 0, 0, 0 };
	/**
	 * Reel positions in whole slots; Pos is the slot shown and Target the one being moved to, and
	 * they differ only during a 250 ms slide.
	 */
	private static int topReelPos;
	private static int bottomReelPos;
	private static int topReelTarget;
	private static int bottomReelTarget;
	/**
	 * Clock time the current reel slide started; 0 means no slide is running and input is
	 * accepted.
	 */
	private static long spinStart;
	private static Image selectorImage;

	public SudokuBoard(SudokuScreen screen, int screenWidth, int screenHeight,
			int extra, int difficulty) {
		// Default state for a new game; a saved game can overwrite the time and help flags below.
		unsolved = true;
		firstFrame = true;
		playing = true;
		ignoreKeys = false;
		puzzleBank = new byte[1640];
		cellValues = new int[81];
		solution = new int[81];
		pencilMarks = new int[81];
		this.pauseTime = 0L;
		this.helpUsed = false;
		this.autoSolved = false;
		this.pencilMode = false;
		this.screen = screen;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.savedElapsed = 0L;
		// A negative difficulty asks for the saved game; the real difficulty is read from byte 243
		// of record 2.
		if (difficulty < 0) {
			try {
				RecordStore store;
				if ((store = RecordStore.openRecordStore("Sudoku2", false))
						.getNumRecords() >= 2)
					this.saveData = store.getRecord(2);
				store.closeRecordStore();
				difficulty = this.saveData[243];
				// Rebuilds the 32-bit little-endian seconds value. The top byte is masked as an
				// int, so a negative stored value stays negative when widened to long, and
				// multiplying by 1000 gives milliseconds.
				this.savedElapsed = (this.saveData[244] & 255);
				this.savedElapsed |= (this.saveData[245] << 8 & 65280);
				this.savedElapsed |= (this.saveData[246] << 16 & 16711680);
				this.savedElapsed |= (this.saveData[247] << 24 & 0xFF000000);
				this.savedElapsed *= 1000L;
				this.helpUsed = ((this.saveData[248] & 0x1) == 1);
				this.autoSolved = ((this.saveData[248] & 0x2) == 2);
			} catch (RecordStoreException e) {
			}
		}
		// sudoku.bin holds four blocks, each a short length followed by that many bytes, and then
		// exactly 1640 bytes for the puzzle bank.
		try {
			DataInputStream stream = new DataInputStream(
					getClass().getResourceAsStream("/Sudoku/sudoku.bin"));
			this.puzzles = new byte[stream.readShort()];
			stream.readFully(this.puzzles);
			this.themeLayout = new byte[stream.readShort()];
			stream.readFully(this.themeLayout);
			this.metalLayout = new byte[stream.readShort()];
			stream.readFully(this.metalLayout);
			this.cellOrder = new byte[stream.readShort()];
			stream.readFully(this.cellOrder);
			stream.readFully(this.puzzleBank);
			stream.close();
		} catch (IOException e) {
		}
		// Tag used in the best-time table: difficulty 1 GRN, 2 BLU, 3 BRW, 4 BLK, anything else
		// YEL.
		this.colorCode = "YEL";
		if (difficulty == 1) {
			this.colorCode = "GRN";
		} else if (difficulty == 2) {
			this.colorCode = "BLU";
		} else if (difficulty == 3) {
			this.colorCode = "BRW";
		} else if (difficulty == 4) {
			this.colorCode = "BLK";
		}
		this.difficulty = difficulty;
		// Starting 100 ms in the past lets the first direction press move the cursor at once.
		this.nextMoveTime = SudokuScreen.elapsedTime - 100L;
		SudokuScreen.rightSoftKeyAlt = Canvas.KEY_POUND;
		SudokuScreen.leftSoftKeyAlt = Canvas.KEY_STAR;
	}

	public final void saveState() {
		if (this.playing) {
			// Layout: 81 cell bytes, 81 two-byte pencil marks, difficulty,
			// four bytes of elapsed seconds, flags
			this.saveData = new byte[249];
			for (int i = 0; i < 81; i++) {
				// Packs a cell into one byte as solution + digit * 10, which is at most 9 + 90 =
				// 99, so bit 0x80 is free for the player flag. Example: solution 7, entered 3
				// gives 37 | 0x80.
				this.saveData[i] = (byte) (this.solution[i] + (this.cellValues[i] & 0xFFFF) * 10);
				if ((this.cellValues[i] & 0x10000) != 0)
					this.saveData[i] = (byte) (this.saveData[i] | 0x80);
				this.saveData[81 + i * 2] = (byte) (this.pencilMarks[i] & 0xFF);
				this.saveData[81 + i * 2 + 1] = (byte) (this.pencilMarks[i] >> 8 & 0xFF);
			}
			// Start time minus current time, in seconds, so the stored value is the negated
			// elapsed time: 75 seconds played stores -75. The constructor and the first frame undo
			// the sign. elapsedStart itself is overwritten with this value.
			this.elapsedStart = (this.elapsedStart - SudokuScreen.elapsedTime) / 1000L;
			this.saveData[243] = (byte) this.difficulty;
			this.saveData[244] = (byte) (this.elapsedStart & 255L);
			this.saveData[245] = (byte) (this.elapsedStart >> 8L & 255L);
			this.saveData[246] = (byte) (this.elapsedStart >> 16L & 255L);
			this.saveData[247] = (byte) (this.elapsedStart >> 24L & 255L);
			this.saveData[248] = this.helpUsed ? (byte) 1 : 0;
			this.saveData[248] = (byte) (this.saveData[248] | (this.autoSolved ? 2
					: 0));
			RecordStore store = null;
			try {
				// Record 1 is not written here; record 2 is appended when it does not exist yet
				// and replaced otherwise.
				if ((store = RecordStore.openRecordStore("Sudoku2", false))
						.getNumRecords() <= 1) {
					store.addRecord(this.saveData, 0, this.saveData.length);
				} else {
					store.setRecord(2, this.saveData, 0, this.saveData.length);
				}
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				SudokuScreen.closeStore(store);
				this.screen
						.showMessage("Sudoku game data could not be stored!\n Phone memory might be full.\n\nPress any key!");
			}
		} else {
			RecordStore store = null;
			try {
				if ((store = RecordStore.openRecordStore("Sudoku2", false))
						.getNumRecords() >= 2) {
					// A finished game replaces record 2 with a single byte, so the record count
					// stays at 2 but no game data is kept.
					byte[] blank = { 0 };
					store.setRecord(2, blank, 0, blank.length);
				}
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				SudokuScreen.closeStore(store);
			}
		}
	}

	public static final Image loadSkinImage(String path, String palettePath,
			int size) {
		try {
			DataInputStream sizeStream = new DataInputStream(SudokuScreen.gameCanvas
					.getClass().getResourceAsStream(path));
			// Measures the resource length by skipping 100 bytes at a time until a skip returns 0,
			// then reopens the stream to read exactly that many bytes.
			int total = 0;
			int skipCount;
			do {
				skipCount = (int) sizeStream.skip(100L);
				total += skipCount;
			} while (skipCount != 0);
			sizeStream.close();
			DataInputStream dataStream = new DataInputStream(SudokuScreen.gameCanvas
					.getClass().getResourceAsStream(path));
			byte[] data = new byte[total];
			dataStream.readFully(data);
			dataStream.close();
			DataInputStream paletteStream = new DataInputStream(SudokuScreen.gameCanvas
					.getClass().getResourceAsStream(palettePath));
			byte[] palette = new byte[size];
			paletteStream.readFully(palette);
			paletteStream.close();
			// Replace the image's palette with the one from the palette file
			System.arraycopy(palette, 8, data, 33, size - 8);
			return Image.createImage(data, 0, total);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Items: 0 reveals the cursor cell, 1 restarts, 2 fills the whole solution, 3 opens a
	 * filled/empty count popup. Items 0 and 2 are ignored after an auto-solve.
	 */
	public final void chooseMenuItem(int item) {
		if (item == 0 && !this.autoSolved) {
			this.helpUsed = true;
			// Only empty cells or cells holding a player digit are revealed; givens are left
			// alone.
			if (this.cellValues[this.cursorCol + this.cursorRow * 9] == 0
					|| (this.cellValues[this.cursorCol + this.cursorRow
							* 9] & 0x10000) != 0) {
				int value = this.solution[this.cursorCol + this.cursorRow * 9];
				// The revealed digit gets the player flag, so a later restart or erase can clear
				// it like any entry.
				this.cellValues[this.cursorCol + this.cursorRow * 9] = value | 0x10000;
				this.pencilMarks[this.cursorCol + this.cursorRow * 9] = 0;
				drawCell(this.cursorCol, this.cursorRow, value);
				checkSolved();
			}
		} else if (item == 1) {
			this.helpUsed = false;
			this.autoSolved = false;
			this.playing = true;
			// Zero restarts the timer; setPaused or updateAndPaint set a new start later.
			this.elapsedStart = 0L;
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					// Clears every cell with the player flag or pencil marks, which leaves only
					// the givens.
					if ((this.cellValues[col + row
							* 9] & 0x10000) != 0
							|| this.pencilMarks[col + row * 9] != 0) {
						this.cellValues[col + row * 9] = 0;
						this.pencilMarks[col + row * 9] = 0;
						drawCell(col, row, 0);
					}
				}
			}
		} else if (item == 2 && !this.autoSolved) {
			this.helpUsed = true;
			this.autoSolved = true;
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					if (this.cellValues[col + row * 9] == 0
							|| (this.cellValues[col + row
									* 9] & 0x10000) != 0) {
						int value = this.solution[col + row * 9];
						this.cellValues[col + row * 9] = value | 0x10000;
						this.pencilMarks[col + row * 9] = 0;
						drawCell(col, row, value);
					}
				}
			}
		} else if (item == 3) {
			int empty = 0;
			// Cells with only pencil marks still hold 0 and count as empty.
			for (int cell = 0; cell < 81; cell++) {
				if (this.cellValues[cell] == 0)
					empty++;
			}
			this.overlayImage = this.screen.popupImage;
			this.screen.letterSpacing = 1;
			String filled = new StringBuffer().append("Filled: ").append(81 - empty)
					.append("\n").toString();
			String text = new StringBuffer().append(filled).append("Empty: ")
					.append(empty).toString();
			this.messageImage = this.screen.buildTextImage(
					this.screen.wrapText(text, this.overlayImage.getWidth(),
							this.overlayImage.getHeight()),
					0, Graphics.HCENTER, paletteBytes);
			// Freezes the timer display while the popup shows; the pause length is added back to
			// elapsedStart when it closes.
			this.pauseTime = SudokuScreen.elapsedTime;
		}
	}

	public final void drawCell(int col, int row, int digit) {
		// Pixel origin of a cell inside the grid: col / 3 adds one box gap per box passed.
		// Example: col 4 gives 1 * 2 + 4 * 18 = 74, then the 4-pixel margin gives 78.
		int cellX = col / 3 * this.gridGap + col * this.cellSize;
		int cellY = row / 3 * this.gridGap + row * this.cellSize;
		this.boardGraphics.setClip(cellX + this.boardMargin, cellY
				+ this.boardMargin, this.cellSize, this.cellSize);
		// Copies the empty grid into the clipped cell, erasing any old digit or pencil marks
		// first.
		this.boardGraphics.drawImage(this.gridImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (digit != 0) {
			int numX = cellX + this.numberOffsetX;
			int numY = cellY + this.numberOffsetY;
			this.boardGraphics.setClip(numX, numY, this.numberWidth, this.numberHeight);
			// Moves the glyph strip up so glyph number digit lands in the clipped window; digit 3
			// shifts it by 2 * numberHeight.
			this.boardGraphics.drawImage(this.numberSprites, numX, numY
					- (digit - 1) * this.numberHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Loads images, composes the themed grid, fills cellValues and solution from the save or a new
	 * shuffled puzzle, places the board on screen and paints all digits. It must run before
	 * drawCell or updateAndPaint, which depend on boardGraphics and the geometry set here.
	 */
	public final void buildBoard() {
		this.backgroundImage = this.screen.loadImage("/Sudoku/pcg/bkg.png");
		this.cheatImage = this.screen.loadImage("/Sudoku/en/cheat.png");
		this.penImage = this.screen.loadImage("/Sudoku/penna_01.png");
		this.digitsImage = this.screen.loadImage("/Sudoku/numbers.png");
		this.overlayImage = this.screen.loadImage("/Sudoku/en/start.png");
		this.timerImage = this.screen.loadImage("/Sudoku/timglas.png");
		this.solvedImage = this.screen.loadImage("/Sudoku/en/solved.png");
		// Only the wood theme sets a palette path, which makes the digit sprites go through
		// loadSkinImage.
		String tmpPalettePath = null;
		byte[] tmpThemeLayout = this.themeLayout;
		String tmpTheme = "wood_etc";
		String sizedPrefix;
		if (themeIndex == 0) {
			tmpPalettePath = "woodpal.bin";
			sizedPrefix = "wood";
		} else if (themeIndex == 1) {
			sizedPrefix = "newspaper";
			tmpTheme = "newspaper";
		} else if (themeIndex == 2) {
			sizedPrefix = "metal";
			tmpThemeLayout = this.metalLayout;
		} else {
			tmpTheme = "papper";
			sizedPrefix = "paper";
		}
		String tmpSymbolPrefix;
		if (symbolStyle == 0) {
			tmpSymbolPrefix = new StringBuffer().append("siffror_")
					.append(tmpTheme).toString();
		} else {
			tmpSymbolPrefix = new StringBuffer().append("bokst_").append(tmpTheme)
					.toString();
		}
		Image canvasImg;
		try {
			canvasImg = Image.createImage(new StringBuffer().append("/Sudoku/w176/")
					.append(sizedPrefix).append(".png").toString());
		} catch (IOException e) {
			canvasImg = null;
		}
		// Composes the board background at 176x176: for each six-byte entry, clip to the target
		// rectangle and draw the whole theme image shifted so the source corner falls on the
		// target corner.
		this.gridImage = Image.createImage(176, 176);
		Graphics gridGfx = this.gridImage.getGraphics();
		// Each layout entry: source x, source y, width, height, target x, target y
		for (int i = 0; i < tmpThemeLayout.length; i += 6) {
			gridGfx.setClip(tmpThemeLayout[i + 4] & 0xFF, tmpThemeLayout[i + 5]
					& 0xFF, tmpThemeLayout[i + 2] & 0xFF,
					tmpThemeLayout[i + 3] & 0xFF);
			gridGfx.drawImage(canvasImg, (tmpThemeLayout[i + 4] & 0xFF)
					- (tmpThemeLayout[i + 0] & 0xFF),
					(tmpThemeLayout[i + 5] & 0xFF)
							- (tmpThemeLayout[i + 1] & 0xFF),
					Graphics.TOP | Graphics.LEFT);
		}
		this.boardImage = Image.createImage(this.gridImage.getWidth(),
				this.gridImage.getHeight());
		this.boardGraphics = this.boardImage.getGraphics();
		this.boardGraphics.drawImage(this.gridImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Decodes saveState's packing: byte 37 | 0x80 gives solution 7, digit 3 with the player
		// flag.
		if (this.saveData != null) {
			for (int i = 0; i < 81; i++) {
				this.solution[i] = (this.saveData[i] & 0x7F) % 10;
				this.cellValues[i] = (this.saveData[i] & 0x7F) / 10;
				if ((this.saveData[i] & 0x80) != 0)
					this.cellValues[i] |= 0x10000;
				this.pencilMarks[i] = (this.saveData[81 + i * 2] & 0xFF | (this.saveData[81 + i * 2 + 1] & 0xFF) << 8);
			}
		} else {
			int[] digits = new int[9];
			this.seed = (int) SudokuScreen.startTime;
			// digits becomes a permutation of 1 to 9, used to relabel the template grid; the
			// result is still a valid solution.
			shuffleArray(digits, 1);
			for (int i = 0; i < 81; i++) {
				this.solution[i] = this.cellValues[i] = digits[this.cellOrder[i] - 1];
			}
			// Picks one of 8 puzzles in the chosen difficulty group: 1640 / 205 = 8, so the index
			// is random % 8 + difficulty * 8.
			int puzzle = (nextRandom() >> 3)
					% (this.puzzleBank.length / 205) + this.difficulty
					* (this.puzzleBank.length / 205);
			int offset = puzzle * 41;
			for (int i = 0; i < 41; i++) {
				// Each of the 41 bytes covers cell i and its point mirror 80 - i, so a byte of 48
				// opens both; i = 40 is the center cell and is opened once. The holes are
				// therefore symmetric under a half turn.
				if (this.puzzleBank[offset + i] == 48) {
					this.cellValues[i] = 0;
					this.cellValues[80 - i] = 0;
				}
			}
			// The steps below change the puzzle only in ways that keep a valid Sudoku and keep the
			// half-turn hole symmetry: mirror left-right, mirror top-bottom, swap rows or columns
			// inside the outer bands together with their mirrors, and swap rows 3 and 5. Each
			// change is applied to cellValues and solution alike.
			if ((nextRandom() >> 2 & 0x1) != 0) {
				for (int row = 0; row < 9; row++) {
					int base = row * 9;
					int tmp = this.cellValues[base];
					this.cellValues[base] = this.cellValues[base + 8];
					this.cellValues[base + 8] = tmp;
					int tmp2 = this.cellValues[base + 1];
					this.cellValues[base + 1] = this.cellValues[base + 7];
					this.cellValues[base + 7] = tmp2;
					int tmp3 = this.cellValues[base + 2];
					this.cellValues[base + 2] = this.cellValues[base + 6];
					this.cellValues[base + 6] = tmp3;
					int tmp4 = this.solution[base];
					this.solution[base] = this.solution[base + 8];
					this.solution[base + 8] = tmp4;
					int tmp5 = this.solution[base + 1];
					this.solution[base + 1] = this.solution[base + 7];
					this.solution[base + 7] = tmp5;
					int tmp6 = this.solution[base + 2];
					this.solution[base + 2] = this.solution[base + 6];
					this.solution[base + 6] = tmp6;
				}
			}
			if ((nextRandom() >> 2 & 0x1) != 0) {
				for (int col = 0; col < 9; col++) {
					int tmp = this.cellValues[col];
					this.cellValues[col] = this.cellValues[col + 72];
					this.cellValues[col + 72] = tmp;
					int tmp2 = this.cellValues[col + 9];
					this.cellValues[col + 9] = this.cellValues[col + 63];
					this.cellValues[col + 63] = tmp2;
					int tmp3 = this.cellValues[col + 18];
					this.cellValues[col + 18] = this.cellValues[col + 54];
					this.cellValues[col + 54] = tmp3;
					int tmp4 = this.solution[col];
					this.solution[col] = this.solution[col + 72];
					this.solution[col + 72] = tmp4;
					int tmp5 = this.solution[col + 9];
					this.solution[col + 9] = this.solution[col + 63];
					this.solution[col + 63] = tmp5;
					int tmp6 = this.solution[col + 18];
					this.solution[col + 18] = this.solution[col + 54];
					this.solution[col + 54] = tmp6;
				}
			}
			for (int pass = 0; pass < 2; pass++) {
				int first;
				int second;
				// Draws second until it differs from first, giving two distinct rows within the
				// top band; the matching rows 8 - first and 8 - second in the bottom band are
				// swapped too, which keeps the symmetry.
				for (second = first = Math.abs(nextRandom()) % 3; second == first; second = Math
						.abs(nextRandom()) % 3)
					;
				int mirrorFirst = 8 - first;
				int mirrorSecond = 8 - second;
				for (int idx = 0; idx < 9; idx++) {
					int tmp = this.cellValues[first * 9 + idx];
					this.cellValues[first * 9 + idx] = this.cellValues[second * 9 + idx];
					this.cellValues[second * 9 + idx] = tmp;
					int tmp2 = this.cellValues[mirrorFirst * 9 + idx];
					this.cellValues[mirrorFirst * 9 + idx] = this.cellValues[mirrorSecond * 9 + idx];
					this.cellValues[mirrorSecond * 9 + idx] = tmp2;
					int tmp3 = this.solution[first * 9 + idx];
					this.solution[first * 9 + idx] = this.solution[second * 9 + idx];
					this.solution[second * 9 + idx] = tmp3;
					int tmp4 = this.solution[mirrorFirst * 9 + idx];
					this.solution[mirrorFirst * 9 + idx] = this.solution[mirrorSecond * 9 + idx];
					this.solution[mirrorSecond * 9 + idx] = tmp4;
				}
			}
			for (int pass = 0; pass < 2; pass++) {
				int first;
				int second;
				for (second = first = Math.abs(nextRandom()) % 3; second == first; second = Math
						.abs(nextRandom()) % 3)
					;
				int mirrorFirst = 8 - first;
				int mirrorSecond = 8 - second;
				for (int idx = 0; idx < 9; idx++) {
					int tmp = this.cellValues[second + idx * 9];
					this.cellValues[second + idx * 9] = this.cellValues[first + idx * 9];
					this.cellValues[first + idx * 9] = tmp;
					int tmp2 = this.cellValues[mirrorSecond + idx * 9];
					this.cellValues[mirrorSecond + idx * 9] = this.cellValues[mirrorFirst + idx * 9];
					this.cellValues[mirrorFirst + idx * 9] = tmp2;
					int tmp3 = this.solution[second + idx * 9];
					this.solution[second + idx * 9] = this.solution[first + idx * 9];
					this.solution[first + idx * 9] = tmp3;
					int tmp4 = this.solution[mirrorSecond + idx * 9];
					this.solution[mirrorSecond + idx * 9] = this.solution[mirrorFirst + idx * 9];
					this.solution[mirrorFirst + idx * 9] = tmp4;
				}
			}
			// Indices 27 and 45 start rows 3 and 5, the outer rows of the middle band, which
			// mirror each other.
			if ((nextRandom() >> 2 & 0x1) != 0) {
				for (int idx = 0; idx < 9; idx++) {
					int tmp = this.cellValues[27 + idx];
					this.cellValues[27 + idx] = this.cellValues[45 + idx];
					this.cellValues[45 + idx] = tmp;
					int tmp2 = this.solution[27 + idx];
					this.solution[27 + idx] = this.solution[45 + idx];
					this.solution[45 + idx] = tmp2;
				}
			}
		}
		int width = this.boardImage.getWidth();
		this.boardMargin = 4;
		this.cellSize = 18;
		this.gridGap = 2;
		if (tmpPalettePath != null) {
			this.numberSprites = loadSkinImage(
					new StringBuffer().append("/Sudoku/w176/")
							.append(tmpSymbolPrefix).append("1.png").toString(),
					new StringBuffer().append("/Sudoku/w176/")
							.append(tmpPalettePath).toString(),
					263);
		} else {
			this.numberSprites = this.screen.loadImage(new StringBuffer()
					.append("/Sudoku/w176/").append(tmpSymbolPrefix)
					.append("1.png").toString());
		}
		this.markerImage = this.screen.loadImage("/Sudoku/w176/marker_big.png");
		this.miniDigits = this.screen.loadImage(new StringBuffer()
				.append("/Sudoku/w176/mini").append(tmpSymbolPrefix).append(".png")
				.toString());
		// When the space left by the square board is taller than the timer plus 2 pixels, the
		// board is centered horizontally below the toolbar. Example: height 208, board 176 and
		// timer 10 leave 32 > 12, and 16 > 12, so boardTop is 16. Otherwise the board is pushed to
		// the right edge and centered vertically.
		if (this.screenHeight - width > this.timerImage.getHeight() + 2) {
			if (this.screenHeight - width >> 1 > this.timerImage.getHeight() + 2) {
				this.boardTop = this.screenHeight - width >> 1;
			} else {
				this.boardTop = this.timerImage.getHeight() + 2;
				// Puts the board below the timer and centers it in the space that remains.
				this.boardTop += this.screenHeight - width - this.boardTop >> 1;
			}
			this.boardLeft = this.screenWidth - width >> 1;
			this.toolbarX = 1;
			this.toolbarY = 1;
		} else {
			this.boardLeft = this.screenWidth - width;
			this.boardTop = this.screenHeight - width >> 1;
			this.toolbarX = 1;
			this.toolbarY = 1;
		}
		this.numberWidth = this.numberSprites.getWidth();
		// The sprite file is a strip of nine glyphs, so one glyph is a ninth of its height.
		this.numberHeight = this.numberSprites.getHeight() / 9;
		this.numberOffsetX = (this.cellSize - this.numberWidth >> 1) + this.boardMargin;
		this.numberOffsetY = (this.cellSize - this.numberHeight >> 1) + this.boardMargin;
		this.boardX = this.boardLeft + this.boardMargin;
		this.boardY = this.boardTop + this.boardMargin;
		// First pass, with the "1" sprite set: draws only givens, meaning cells with a digit and
		// no player flag. x and y begin at the glyph offset and move one box (3 cells plus a gap)
		// at a time.
		int y = this.numberOffsetY;
		for (int boxRow = 0; boxRow < 3; boxRow++) {
			int x = this.numberOffsetX;
			for (int boxCol = 0; boxCol < 3; boxCol++) {
				int boxBase = boxRow * 27 + boxCol * 3;
				for (int cellRow = 0; cellRow < 3; cellRow++) {
					for (int cellCol = 0; cellCol < 3; cellCol++) {
						if (this.cellValues[boxBase + cellRow * 9
								+ cellCol] != 0) {
							if ((this.cellValues[boxBase + cellRow * 9
									+ cellCol] & 0x10000) == 0) {
								this.boardGraphics.setClip(
										x + cellCol * this.cellSize, y
												+ cellRow * this.cellSize,
										this.numberWidth, this.numberHeight);
								this.boardGraphics
										.drawImage(
												this.numberSprites,
												x + cellCol * this.cellSize,
												y
														+ cellRow
														* this.cellSize
														- (this.cellValues[boxBase
																+ cellRow * 9
																+ cellCol] - 1)
														* this.numberHeight,
												Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
				x += this.gridGap + this.cellSize * 3;
			}
			y += this.gridGap + this.cellSize * 3;
		}
		// Second pass loads the "2" set for player digits; it stays in numberSprites, so drawCell
		// uses it for later entries.
		if (tmpPalettePath != null) {
			this.numberSprites = loadSkinImage(
					new StringBuffer().append("/Sudoku/w176/")
							.append(tmpSymbolPrefix).append("2.png").toString(),
					new StringBuffer().append("/Sudoku/w176/")
							.append(tmpPalettePath).toString(),
					263);
		} else {
			this.numberSprites = this.screen.loadImage(new StringBuffer()
					.append("/Sudoku/w176/").append(tmpSymbolPrefix)
					.append("2.png").toString());
		}
		this.numberWidth = this.numberSprites.getWidth();
		this.numberHeight = this.numberSprites.getHeight() / 9;
		this.numberOffsetX = (this.cellSize - this.numberWidth >> 1) + this.boardMargin;
		this.numberOffsetY = (this.cellSize - this.numberHeight >> 1) + this.boardMargin;
		int baseY = this.numberOffsetY;
		for (int boxRow = 0; boxRow < 3; boxRow++) {
			int x = this.numberOffsetX;
			for (int boxCol = 0; boxCol < 3; boxCol++) {
				int boxBase = boxRow * 27 + boxCol * 3;
				for (int cellRow = 0; cellRow < 3; cellRow++) {
					for (int cellCol = 0; cellCol < 3; cellCol++) {
						// A cell with the player flag gets its digit; an empty cell with marks
						// gets up to four 6x7 mini glyphs in a 2x2 grid.
						if (this.cellValues[boxBase + cellRow * 9
								+ cellCol] != 0 && (this.cellValues[boxBase
								+ cellRow * 9 + cellCol] & 0x10000) != 0) {
							this.boardGraphics.setClip(x + cellCol * this.cellSize,
									baseY + cellRow
											* this.cellSize, this.numberWidth,
									this.numberHeight);
							this.boardGraphics
									.drawImage(
											this.numberSprites,
											x
													+ cellCol
													* this.cellSize,
											baseY
													+ cellRow
													* this.cellSize
													- ((this.cellValues[boxBase
															+ cellRow * 9
															+ cellCol] & 0xFFFF) - 1)
													* this.numberHeight, Graphics.TOP | Graphics.LEFT);
						} else if (this.pencilMarks[boxBase + cellRow
								* 9 + cellCol] != 0) {
							// Subtracting numberOffsetX turns the glyph position back into the
							// cell origin, then margin + 3 and + 2 give the mark area's top-left
							// corner.
							int mx = x + cellCol * this.cellSize
									- this.numberOffsetX + this.boardMargin + 3;
							int my = baseY + cellRow
									* this.cellSize - this.numberOffsetY
									+ this.boardMargin + 2;
							int marks;
							if (((marks = this.pencilMarks[boxBase
									+ cellRow * 9 + cellCol]) & 0xF) != 0) {
								this.boardGraphics.setClip(mx, my, 6, 7);
								this.boardGraphics
										.drawImage(
												this.miniDigits,
												mx,
												my
														- ((marks & 0xF) - 1)
														* 7, Graphics.TOP | Graphics.LEFT);
							}
							if ((marks >> 4 & 0xF) != 0) {
								this.boardGraphics.setClip(mx + 7, my, 6, 7);
								this.boardGraphics
										.drawImage(
												this.miniDigits,
												mx + 7,
												my
														- ((marks >> 4 & 0xF) - 1)
														* 7, Graphics.TOP | Graphics.LEFT);
							}
							if ((marks >> 8 & 0xF) != 0) {
								this.boardGraphics.setClip(mx, my + 7, 6, 7);
								this.boardGraphics
										.drawImage(
												this.miniDigits,
												mx,
												my + 7
														- ((marks >> 8 & 0xF) - 1)
														* 7, Graphics.TOP | Graphics.LEFT);
							}
							if ((marks >> 12 & 0xF) != 0) {
								this.boardGraphics.setClip(mx + 7, my + 7, 6, 7);
								this.boardGraphics
										.drawImage(
												this.miniDigits,
												mx + 7,
												my + 7
														- ((marks >> 12 & 0xF) - 1)
														* 7, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
				x += this.gridGap + this.cellSize * 3;
			}
			baseY += this.gridGap + this.cellSize * 3;
		}
		// Cursor starts on the center cell, and the start banner stays 2500 ms unless a key
		// dismisses it.
		this.cursorRow = this.cursorCol = 4;
		this.messageUntil = SudokuScreen.elapsedTime + 2500L;
	}

	public final void shuffleArray(int[] values, int start) {
		// Fills start, start + 1 and so on, then swaps element 0 and every element with a random
		// index. nextRandom is non-negative, so the modulo gives a valid index.
		for (int idx = 0; idx < values.length; idx++) {
			values[idx] = idx + start;
		}
		int pick = nextRandom() % values.length;
		int first = values[0];
		values[0] = values[pick];
		values[pick] = first;
		for (int i = 0; i < values.length; i++) {
			int other = nextRandom() % values.length;
			int tmp = values[i];
			values[i] = values[other];
			values[other] = tmp;
		}
	}

	// Linear congruential generator, result kept non-negative
	public final int nextRandom() {
		this.seed = 1664525 * this.seed + 1013904223;
		// Masking the sign bit keeps every result at 0 or above, so callers can use % directly.
		return this.seed & Integer.MAX_VALUE;
	}

	public final void setPaused(boolean paused) {
		// With the stats popup open and the timer frozen, this closes the popup and shifts the
		// start by the frozen time so the timer continues without a jump.
		if (paused) {
			if (this.overlayImage == this.screen.popupImage && this.pauseTime != 0L) {
				this.elapsedStart += SudokuScreen.elapsedTime - this.pauseTime;
				this.pauseTime = 0L;
				this.messageImage = this.overlayImage = null;
			}
		} else if (this.elapsedStart == 0L)
			this.elapsedStart = SudokuScreen.elapsedTime;
		this.ignoreKeys = true;
	}

	private void drawSelector(Graphics graphics) {
		int x = this.cursorCol / 3 * this.gridGap + this.cursorCol * this.cellSize;
		int y = this.cursorRow / 3 * this.gridGap + this.cursorRow * this.cellSize;
		// The marker is drawn 2 pixels up and left of the cell so it frames it.
		int left = x + (this.boardX - 2);
		int top = y + (this.boardY - 2);
		int height = this.markerImage.getHeight();
		int half = height >> 1;
		graphics.setClip(0, top, this.screenWidth, half);
		// The marker image holds two frames stacked; the clip shows one half, and the lower frame
		// is shown in pencil mode.
		graphics.drawImage(this.markerImage, left, top - (this.pencilMode ? half : 0),
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Called each frame. It adjusts the timer, shows a full-screen message if one is pending,
	 * paints the board, toolbar, cursor and overlay, then handles cursor movement and digit or
	 * pencil input. It returns resultCode after the end message is dismissed and 0 otherwise.
	 */
	public final int updateAndPaint(Graphics graphics) {
		// The stats popup has been replaced, so paused time is added to the start before the timer
		// continues.
		if (this.pauseTime != 0L && this.overlayImage != this.screen.popupImage) {
			this.elapsedStart += SudokuScreen.elapsedTime - this.pauseTime;
			this.pauseTime = 0L;
		}
		// Until the first overlay is gone, the start is pinned to the restored time, which keeps
		// the timer at the saved value.
		if (this.firstFrame)
			this.elapsedStart = this.savedElapsed + SudokuScreen.elapsedTime;
		// A message with no overlay takes the whole screen; nothing else is drawn or handled that
		// frame.
		if (this.messageImage != null && this.overlayImage == null) {
			if (drawMessageScreen(graphics) != 0)
				return this.resultCode;
			return 0;
		}
		graphics.setColor(0);
		int top = this.boardTop;
		int bottom = this.boardTop + this.boardImage.getHeight();
		int left = this.boardLeft;
		int right = this.boardLeft + this.boardImage.getWidth();
		// Black fill around the board on four sides, so what lies outside the board image is
		// cleared.
		graphics.fillRect(0, 0, this.screenWidth, top);
		graphics.fillRect(0, bottom, this.screenWidth, this.screenHeight - bottom);
		graphics.fillRect(0, top, left, bottom);
		graphics.fillRect(right, top, this.screenWidth - right, bottom);
		graphics.drawImage(this.boardImage, this.boardLeft, this.boardTop, Graphics.TOP | Graphics.LEFT);
		// Glyph rows for the five timer positions: two minute digits, a separator (row 10, never
		// changed), and two second digits. The defaults show 59 and 59.
		int[] digitRows = { 5, 9, 10, 5, 9 };
		int seconds;
		if (!this.unsolved) {
			seconds = (int) ((this.solvedTime - this.elapsedStart) / 1000L);
		} else if (this.pauseTime != 0L) {
			seconds = (int) ((this.pauseTime - this.elapsedStart) / 1000L);
		} else {
			seconds = (int) ((SudokuScreen.elapsedTime - this.elapsedStart) / 1000L);
		}
		// From 3599 seconds on, the timer keeps showing 59 59 and blinks: it is drawn only while
		// bit 1024 of the clock is set, on for 1024 ms and off for 1024 ms.
		if (seconds < 3599) {
			int minutes = seconds / 60;
			seconds %= 60;
			digitRows[0] = minutes / 10;
			digitRows[1] = minutes % 10;
			digitRows[3] = seconds / 10;
			digitRows[4] = seconds % 10;
		}
		int width = this.digitsImage.getWidth();
		int x = this.toolbarX;
		int span = width * 5;
		// The help image is drawn after the timer icon when it is wider than 11 pixels; a narrower
		// one takes the icon's place. In both cases it replaces the digits.
		if (!this.helpUsed || this.cheatImage.getWidth() > 11) {
			graphics.setClip(x, this.toolbarY, this.timerImage.getWidth(),
					this.timerImage.getHeight());
			graphics.drawImage(this.timerImage, x, this.toolbarY, Graphics.TOP | Graphics.LEFT);
			x += this.timerImage.getWidth() + 1;
		}
		if (this.helpUsed) {
			if (this.cheatImage.getWidth() > 11) {
				graphics.setClip(x, this.toolbarY + 1, this.cheatImage.getWidth(),
						this.cheatImage.getHeight());
				graphics.drawImage(this.cheatImage, x, this.toolbarY + 1, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(x, this.toolbarY, this.cheatImage.getWidth(),
						this.cheatImage.getHeight());
				graphics.drawImage(this.cheatImage, x, this.toolbarY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			graphics.setClip(x, this.toolbarY + 1, span, 9);
			if (seconds < 3599 || (SudokuScreen.elapsedTime & 1024L) != 0L) {
				for (int pos = 0; pos < 5; pos++) {
					graphics.drawImage(this.digitsImage, x, this.toolbarY + 1
							- digitRows[pos] * 9, Graphics.TOP | Graphics.LEFT);
					x += width;
				}
			}
		}
		if (this.pencilMode) {
			graphics.setClip(0, 0, this.screenWidth, this.screenWidth);
			graphics.drawImage(this.penImage, this.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
		drawSelector(graphics);
		if (this.overlayImage != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.overlayImage, this.boardLeft
					+ (this.boardImage.getWidth() >> 1), this.boardTop
					+ (this.boardImage.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
			if (this.messageImage != null) {
				graphics.drawImage(this.messageImage, this.boardLeft
						+ (this.boardImage.getWidth() >> 1), this.boardTop
						+ (this.boardImage.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
			} else if (this.messageUntil <= SudokuScreen.elapsedTime) {
				this.overlayImage = null;
				this.firstFrame = false;
			}
		}
		// Reached after the solved banner times out. This builds the end message, which the next
		// frame shows full screen. Example: 3725 s gives "05", minutes 62 → "2:05", padded to
		// "02:05", and hour 1 → "1:02:05".
		if (!this.unsolved && this.overlayImage == null) {
			int elapsed = elapsedSeconds();
			this.resultCode = 12;
			String secs;
			if ((secs = Integer.toString(elapsed % 60)).length() == 1)
				secs = new StringBuffer().append("0").append(secs).toString();
			int minutes = elapsed / 60;
			String timeText;
			if ((timeText = new StringBuffer()
					.append(Integer.toString(minutes % 60)).append(":").append(secs)
					.toString()).length() == 4)
				timeText = new StringBuffer().append("0").append(timeText).toString();
			int hours;
			if ((hours = minutes / 60) != 0)
				timeText = new StringBuffer().append(Integer.toString(hours))
						.append(":").append(timeText).toString();
			showMessage(new StringBuffer().append("Sudoku solved!\n\nTime: ")
					.append(timeText).append("\n\n Press any key!").toString());
			return 0;
		}
		// Input is skipped while the screen's state is 17.
		if (this.screen.state == 17)
			return 0;
		int digit = -1;
		// Keys that went down since the previous frame
		int pressed = SudokuScreen.keysDown & ~SudokuScreen.keysDownPrev;
		if (this.ignoreKeys) {
			pressed = 0;
			this.ignoreKeys = false;
		}
		// The cursor moves only while no digit key (bits 0x1000 to 0x200000) is held. Holding a
		// direction repeats after 200 ms the first time and every 100 ms after that, and moves
		// wrap from one edge to the other.
		if ((SudokuScreen.keysDown & 0x3FF000) == 0) {
			// With nothing held the repeat time resets to now, so the next press moves at once.
			if (SudokuScreen.keysDown == 0)
				this.nextMoveTime = SudokuScreen.elapsedTime;
			if (this.nextMoveTime <= SudokuScreen.elapsedTime) {
				if ((SudokuScreen.keysDown & 0x2) != 0) {
					if (this.cursorCol > 0) {
						this.cursorCol--;
					} else {
						this.cursorCol = 8;
					}
					this.moveDirection = 1;
				} else if ((SudokuScreen.keysDown & 0x1) != 0) {
					if (this.cursorCol < 8) {
						this.cursorCol++;
					} else {
						this.cursorCol = 0;
					}
					this.moveDirection = 2;
				} else if ((SudokuScreen.keysDown & 0x4) != 0) {
					if (this.cursorRow > 0) {
						this.cursorRow--;
					} else {
						this.cursorRow = 8;
					}
					this.moveDirection = 3;
				} else if ((SudokuScreen.keysDown & 0x8) != 0) {
					if (this.cursorRow < 8) {
						this.cursorRow++;
					} else {
						this.cursorRow = 0;
					}
					this.moveDirection = 4;
				} else {
					// Any other new key only closes the overlay or message.
					if (pressed != 0) {
						this.messageImage = this.overlayImage = null;
						this.firstFrame = false;
					}
					this.moveDirection = 0;
				}
				if (this.moveDirection != 0) {
					this.messageImage = this.overlayImage = null;
					this.firstFrame = false;
					if (this.lastDirection == this.moveDirection) {
						this.nextMoveTime = SudokuScreen.elapsedTime + 100L;
					} else {
						this.nextMoveTime = SudokuScreen.elapsedTime + 200L;
					}
				}
				this.lastDirection = this.moveDirection;
			}
		}
		if (this.autoSolved)
			return 0;
		// Keys are checked as new presses only, in a fixed order, so at most one action runs per
		// frame. Bit 0x20 toggles pencil mode, but only when mini glyphs loaded.
		if ((pressed & 0x20) != 0) {
			if (this.miniDigits != null)
				this.pencilMode = !this.pencilMode;
		} else if ((pressed & 0x1000) != 0) {
			digit = 0;
		} else if ((pressed & 0x2000) != 0) {
			digit = 1;
		} else if ((pressed & 0x4000) != 0) {
			digit = 2;
		} else if ((pressed & 0x8000) != 0) {
			digit = 3;
		} else if ((pressed & 0x10000) != 0) {
			digit = 4;
		} else if ((pressed & 0x20000) != 0) {
			digit = 5;
		} else if ((pressed & 0x40000) != 0) {
			digit = 6;
		} else if ((pressed & 0x80000) != 0) {
			digit = 7;
		} else if ((pressed & 0x100000) != 0) {
			digit = 8;
		} else if ((pressed & 0x200000) != 0) {
			digit = 9;
		}
		if (digit != -1) {
			// The 0 key erases only a player digit (flag set) along with its marks; givens and
			// empty cells are not changed.
			if (digit == 0) {
				if ((this.cellValues[this.cursorCol + this.cursorRow * 9] & 0x10000) != 0) {
					this.messageImage = this.overlayImage = null;
					this.firstFrame = false;
					this.cellValues[this.cursorCol + this.cursorRow * 9] = 0;
					this.pencilMarks[this.cursorCol + this.cursorRow * 9] = 0;
					int cellX = this.cursorCol / 3 * this.gridGap + this.cursorCol
							* this.cellSize;
					int cellY = this.cursorRow / 3 * this.gridGap + this.cursorRow
							* this.cellSize;
					this.boardGraphics.setClip(cellX + this.boardMargin, cellY
							+ this.boardMargin, this.cellSize, this.cellSize);
					this.boardGraphics.drawImage(this.gridImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Pencil input applies only to fully empty cells, and the method returns here
				// whether or not a mark changed.
				if (this.pencilMode) {
					if (this.cellValues[this.cursorCol + this.cursorRow
							* 9] == 0) {
						// Up to four sorted pencil marks, four bits each
						int[] marks = new int[4];
						for (int bit = 0; bit < 4; bit++) {
							marks[bit] = this.pencilMarks[this.cursorCol
									+ this.cursorRow * 9]
									>> (bit << 2) & 0xF;
						}
						int pos = 0;
						// Walks the sorted marks. At the first empty slot the digit is inserted in
						// order. Example: {2,7,0,0} plus 5 finds slot 1, shifts 7 right and gives
						// {2,5,7,0}. A digit already present is removed and the rest shift left.
						// With four marks and no match nothing changes.
						while (pos < 4) {
							if (marks[pos] == 0) {
								int slot;
								for (slot = 0; slot < pos && marks[slot] <= digit; slot++)
									;
								for (int j = 2; j >= slot; j--)
									marks[j + 1] = marks[j];
								marks[slot] = digit;
								break;
							}
							if (marks[pos] == digit) {
								for (int j = pos + 1; j < 4; j++)
									marks[j - 1] = marks[j];
								marks[3] = 0;
								break;
							}
							pos++;
						}
						this.pencilMarks[this.cursorCol + this.cursorRow
								* 9] = 0;
						for (int bit = 0; bit < 4; bit++) {
							this.pencilMarks[this.cursorCol
									+ this.cursorRow * 9] |= marks[bit] << (bit << 2);
						}
						// Redraws only this cell: erase to the empty grid, then draw each nonzero
						// mark in the 2x2 layout that buildBoard uses.
						int cellX = this.cursorCol / 3 * this.gridGap + this.cursorCol
								* this.cellSize;
						int cellY = this.cursorRow / 3 * this.gridGap + this.cursorRow
								* this.cellSize;
						this.boardGraphics.setClip(cellX + this.boardMargin, cellY
								+ this.boardMargin, this.cellSize, this.cellSize);
						this.boardGraphics.drawImage(this.gridImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						int markX = cellX + (this.boardMargin + 3);
						int markY = cellY + (this.boardMargin + 2);
						if (marks[0] != 0) {
							this.boardGraphics.setClip(markX, markY, 6, 7);
							this.boardGraphics.drawImage(this.miniDigits, markX,
									markY - (marks[0] - 1) * 7, Graphics.TOP | Graphics.LEFT);
						}
						if (marks[1] != 0) {
							this.boardGraphics.setClip(markX + 7, markY, 6, 7);
							this.boardGraphics.drawImage(this.miniDigits, markX + 7,
									markY - (marks[1] - 1) * 7, Graphics.TOP | Graphics.LEFT);
						}
						if (marks[2] != 0) {
							this.boardGraphics.setClip(markX, markY + 7, 6, 7);
							this.boardGraphics.drawImage(this.miniDigits, markX,
									markY + 7 - (marks[2] - 1) * 7, Graphics.TOP | Graphics.LEFT);
						}
						if (marks[3] != 0) {
							this.boardGraphics.setClip(markX + 7, markY + 7, 6, 7);
							this.boardGraphics.drawImage(this.miniDigits,
									markX + 7, markY + 7 - (marks[3] - 1)
											* 7, Graphics.TOP | Graphics.LEFT);
						}
					}
					return 0;
				}
				// Pressing the digit already in the cell does nothing. Once solved, input only
				// dismisses the overlay.
				if (digit != (this.cellValues[this.cursorCol + this.cursorRow
						* 9] & 0xFFFF)) {
					this.messageImage = this.overlayImage = null;
					this.firstFrame = false;
					if (!this.unsolved)
						return 0;
					if (this.cellValues[this.cursorCol + this.cursorRow
							* 9] == 0 || (this.cellValues[this.cursorCol
							+ this.cursorRow * 9] & 0x10000) != 0) {
						// digit is 1 to 9 here, so the player flag is always added.
						this.cellValues[this.cursorCol + this.cursorRow * 9] = digit
								| ((digit == 0) ? 0 : 65536);
						this.pencilMarks[this.cursorCol + this.cursorRow * 9] = 0;
						drawCell(this.cursorCol, this.cursorRow, digit);
						checkSolved();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Solved only when every cell equals the stored solution; on success it stops saving, freezes
	 * the finish time and shows the solved banner for 2500 ms.
	 */
	private void checkSolved() {
		this.unsolved = false;
		for (int i = 0; i < 81; i++) {
			if (this.solution[i] != (this.cellValues[i] & 0xFFFF)) {
				this.unsolved = true;
			}
		}
		if (!this.unsolved) {
			this.playing = false;
			this.solvedTime = SudokuScreen.elapsedTime;
			this.overlayImage = this.solvedImage;
			this.messageUntil = SudokuScreen.elapsedTime + 2500L;
		}
	}

	private void showMessage(String text) {
		this.messageStart = SudokuScreen.elapsedTime;
		this.screen.letterSpacing = 1;
		// Wraps the text to 128 pixels; the flag set on the screen marks a board message as
		// showing until drawMessageScreen clears it.
		this.messageImage = this.screen.buildTextImage(
				this.screen.wrapText(text, 128, SudokuScreen.textHeight),
				0, Graphics.HCENTER, paletteBytes);
		this.screen.boardMessageShown = true;
	}

	private int drawMessageScreen(Graphics graphics) {
		// The background tile offset moves one pixel per frame on both axes, wrapping at the tile
		// size.
		this.screen.scrollX++;
		this.screen.scrollY++;
		this.screen.scrollX %= this.backgroundImage.getWidth();
		this.screen.scrollY %= this.backgroundImage.getHeight();
		int progress;
		// Reveals the background over one second: progress = screenHeight * ms / 1000, so at 500
		// ms on a 208-pixel screen it reaches 104. Only once it passes the full height is the
		// message drawn and input checked.
		if ((progress = (int) (this.screenHeight
				* (SudokuScreen.elapsedTime - this.messageStart) / 1000L)) > this.screenHeight) {
			this.screen.drawTiledBackground(this.backgroundImage, 0,
					this.screenHeight);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.messageImage, this.screenWidth >> 1,
					this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			// Dismisses on key release, meaning a key down last frame and up now, so the press
			// that ends the message does not carry into the next screen.
			if ((~SudokuScreen.keysDown & SudokuScreen.keysDownPrev) != 0) {
				this.messageImage = null;
				this.screen.boardMessageShown = false;
				return 1;
			}
		} else {
			this.screen.drawTiledBackground(this.backgroundImage, 0, progress);
		}
		return 0;
	}

	private int elapsedSeconds() {
		// Based on the freeze time set by checkSolved, so it is meaningful only after solving.
		return (int) ((this.solvedTime - this.elapsedStart) / 1000L);
	}

	/**
	 * Builds eight 56x56 previews into images: for theme i, index 2i shows the "siffror_" glyphs
	 * and 2i + 1 the "bokst_" glyphs, both over a crop of that theme's board. Returns false if a
	 * resource fails to load.
	 */
	private static boolean loadThemeImages(Image[] images, String size) {
		Image[] sprites = new Image[8];
		Graphics[] spriteGraphics = new Graphics[8];
		try {
			images[0] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/wood.png").toString());
			images[2] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/newspaper.png").toString());
			images[4] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/metal.png").toString());
			images[6] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/paper.png").toString());
			sprites[1] = loadSkinImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/bokst_wood_etc1.png").toString(),
					"/Sudoku/w176/woodpal.bin", 263);
			sprites[0] = loadSkinImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/siffror_wood_etc1.png").toString(),
					"/Sudoku/w176/woodpal.bin", 263);
			sprites[3] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/bokst_newspaper1.png").toString());
			sprites[2] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/siffror_newspaper1.png").toString());
			sprites[5] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/bokst_wood_etc1.png").toString());
			sprites[4] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/siffror_wood_etc1.png").toString());
			sprites[7] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/bokst_papper1.png").toString());
			sprites[6] = Image.createImage(new StringBuffer().append("/Sudoku/w")
					.append(size).append("/siffror_papper1.png").toString());
			selectorImage = Image.createImage(new StringBuffer()
					.append("/Sudoku/w").append(size).append("/marker_big.png")
					.toString());
		} catch (IOException e) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			// Crops each theme at (4, 4), or at (8, 8) for theme 2, into the odd slot, then
			// replaces the even slot's full image with a copy of that crop so both start alike.
			images[1 + i * 2] = Image.createImage(56, 56);
			spriteGraphics[1 + i * 2] = images[1 + i * 2].getGraphics();
			if (i == 2) {
				spriteGraphics[1 + i * 2].drawImage(images[i * 2], -8, -8, Graphics.TOP | Graphics.LEFT);
			} else {
				spriteGraphics[1 + i * 2].drawImage(images[i * 2], -4, -4, Graphics.TOP | Graphics.LEFT);
			}
			images[i * 2] = Image.createImage(56, 56);
			spriteGraphics[i * 2] = images[i * 2].getGraphics();
			spriteGraphics[i * 2].drawImage(images[1 + i * 2], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		int spacing = 0;
		for (int s = 0; s < 8; s++) {
			// Draws glyphs 1 to 9 into a 3x3 layout of 18-pixel cells, each centered; cell (row,
			// col) shows glyph row * 3 + col.
			int cellHeight = sprites[s].getHeight() / 9;
			int spriteWidth = sprites[s].getWidth();
			int y = 18 - cellHeight >> 1;
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					spriteGraphics[s].setClip(18 * col
							+ (18 - spriteWidth >> 1), y, spriteWidth, cellHeight);
					spriteGraphics[s].drawImage(sprites[s], 18 * col
							+ (18 - spriteWidth >> 1), y - (row * 3 + col)
							* cellHeight, Graphics.TOP | Graphics.LEFT);
				}
				y += 18;
			}
		}
		return true;
	}

	public static final void initSpinners() {
		spinnerImages = new Image[8];
		loadThemeImages(spinnerImages, "176");
		// Restores the current theme's remembered style and sets both reels at rest on the current
		// choice.
		reelOffsets[themeIndex] = symbolStyle;
		topReelPos = topReelTarget = themeIndex;
		bottomReelPos = bottomReelTarget = symbolStyle;
		spinStart = 0L;
	}

	public static final void releaseSpinners() {
		spinnerImages = null;
		selectorImage = null;
	}

	/**
	 * Draws a horizontal reel of the four theme previews with the current one centered, and for
	 * the current theme a vertical reel of its two symbol styles. Direction keys start 250 ms
	 * slides, and themeIndex and symbolStyle are set when a slide ends.
	 */
	public static final void drawSpinner(Graphics graphics) {
		graphics.setClip(0, 0, SudokuScreen.screenWidth, SudokuScreen.screenHeight);
		int width = spinnerImages[0].getWidth();
		int slide = 0;
		// The slide grows width / 250 pixels per ms, in the direction opposite the move. Example:
		// width 56, target = pos + 1, at 125 ms gives -28; at 250 ms it reaches -56, the new theme
		// is taken and its remembered style is restored.
		if (topReelPos != topReelTarget
				&& ((slide = (int) ((SudokuScreen.elapsedTime - spinStart) * width / 250L)
						* (topReelPos - topReelTarget)) >= width || slide <= -width)) {
			themeIndex = topReelPos = topReelTarget;
			int style = reelOffsets[themeIndex];
			symbolStyle = style;
			bottomReelPos = style;
			bottomReelTarget = style;
			slide = 0;
		}
		// Shifts the reel so slot topReelPos sits at the screen center, plus the current slide.
		int x = slide + ((SudokuScreen.screenWidth - width >> 1) - topReelPos * width);
		int y = SudokuScreen.screenHeight - width >> 1;
		for (int reel = 0; reel < 4; reel++) {
			// The current theme at rest draws both styles stacked and shifts them so the chosen
			// style, plus any slide, is in the frame; other themes draw only their remembered
			// style.
			if (reel == themeIndex && topReelPos == topReelTarget) {
				int offset = 0;
				if (bottomReelPos != bottomReelTarget
						&& ((offset = (int) ((SudokuScreen.elapsedTime - spinStart) * width / 250L)
								* (bottomReelPos - bottomReelTarget)) >= width || offset <= -width)) {
					symbolStyle = bottomReelTarget;
					bottomReelPos = bottomReelTarget;
					reelOffsets[themeIndex] = bottomReelTarget;
					offset = 0;
				}
				int shift = offset - reelOffsets[themeIndex] * width;
				graphics.drawImage(spinnerImages[reel * 2], x, y + shift, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(spinnerImages[reel * 2 + 1], x, y + shift
						+ width, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(spinnerImages[reel * 2 + reelOffsets[reel]], x,
						y, Graphics.TOP | Graphics.LEFT);
			}
			x += width;
		}
		// Frames the center slot by drawing each quarter of the selector image into the matching
		// corner of the width-sized square, so a selector narrower than the preview still reaches
		// its corners.
		int selX = SudokuScreen.screenWidth - width >> 1;
		int selY = SudokuScreen.screenHeight - width >> 1;
		int selectorWidth = selectorImage.getWidth();
		int diff = width - selectorWidth;
		int half = selectorWidth >> 1;
		int far = width - half;
		graphics.setClip(selX, selY, half, half);
		graphics.drawImage(selectorImage, selX, selY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(selX + far, selY, half, half);
		graphics.drawImage(selectorImage, selX + diff, selY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(selX, selY + far, half, half);
		graphics.drawImage(selectorImage, selX, selY + diff, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(selX + far, selY + far, half, half);
		graphics.drawImage(selectorImage, selX + diff, selY + diff, Graphics.TOP | Graphics.LEFT);
		// New moves are taken only between slides: left and right stay within themes 0 to 3, and
		// up and down within styles 0 and 1. spinStart is cleared 250 ms after a slide starts.
		if (spinStart == 0L) {
			if ((SudokuScreen.keysDown & 0x2) != 0 && topReelPos != 0) {
				topReelTarget--;
				spinStart = SudokuScreen.elapsedTime;
			} else if ((SudokuScreen.keysDown & 0x1) != 0 && topReelPos < 3) {
				topReelTarget++;
				spinStart = SudokuScreen.elapsedTime;
			} else if ((SudokuScreen.keysDown & 0x4) != 0) {
				if (bottomReelPos != 0) {
					bottomReelTarget--;
					spinStart = SudokuScreen.elapsedTime;
				}
			} else if ((SudokuScreen.keysDown & 0x8) != 0 && bottomReelPos != 1) {
				bottomReelTarget++;
				spinStart = SudokuScreen.elapsedTime;
			}
		} else if (SudokuScreen.elapsedTime - spinStart >= 250L) {
			spinStart = 0L;
		}
	}

	public static final byte[] saveSpinnerState() {
		byte[] state = new byte[3];
		// Three bytes: a fixed leading 2, then theme and style; loadSpinnerState reads only the
		// last two.
		state[0] = 2;
		state[1] = (byte) themeIndex;
		state[2] = (byte) symbolStyle;
		return state;
	}

	public static final void loadSpinnerState(byte[] state) {
		themeIndex = state[1];
		symbolStyle = state[2];
	}

	// Returns the start of the first slower record of the tag in the low 16 bits
	// and the start of the last record of that tag in the high 16 bits, or -1
	private static int findRecordIndex(String records, int elapsed, String colorTag) {
		// Each line is a name of exactly three characters, a space, "M:SS", a space and a tag, so
		// bounds mark the start of the line, the space after the name, the space before the tag
		// and the line end.
		int pos = 0;
		int found = -1;
		int[] bounds = new int[4];
		while (records.length() > pos) {
			bounds[0] = pos;
			bounds[1] = pos + 3;
			bounds[2] = records.indexOf(' ', bounds[1] + 1);
			bounds[3] = records.indexOf('\n', bounds[2] + 1);
			pos = bounds[3] + 1;
			if (bounds[3] == -1)
				bounds[3] = pos = records.length();
			if (records.substring(bounds[2] + 1, bounds[3]).compareTo(colorTag) == 0) {
				String time;
				int colon = (time = records.substring(bounds[1] + 1, bounds[2]))
						.indexOf(':');
				// Takes the first line of the tag whose time is equal to or slower than elapsed,
				// so a tie goes before the older entry. Later lines of the tag then update the
				// high half. Example with defaultScores and YEL at 300 s: III at 112 and JJJ at
				// 126 give 112 | 126 << 16.
				if (found == -1
						&& elapsed <= (Integer.parseInt(time.substring(0, colon))
								* 60 + Integer.parseInt(time.substring(colon + 1)))) {
					found = bounds[0];
				}
				if (found != -1)
					found = found & 0xFFFF | bounds[0] << 16;
			}
		}
		return found;
	}

	public final String getBestTimeLabel(String scores) {
		String label = null;
		int elapsed;
		// A label comes only from a positive time without help that beats or ties some entry for
		// this difficulty's tag; otherwise it is null. Example: 65 s on difficulty 1 gives "01:05
		// GRN".
		if ((elapsed = elapsedSeconds()) > 0 && !this.helpUsed
				&& findRecordIndex(scores, elapsed, this.colorCode) != -1) {
			String secs;
			if ((secs = Integer.toString(elapsed % 60)).length() == 1)
				secs = new StringBuffer().append("0").append(secs).toString();
			String time;
			if ((time = new StringBuffer().append(Integer.toString(elapsed / 60))
					.append(":").append(secs).toString()).length() == 4)
				time = new StringBuffer().append("0").append(time).toString();
			label = new StringBuffer().append(time).append(" ").append(this.colorCode)
					.toString();
		}
		return label;
	}

	/**
	 * entry has the form "MM:SS TAG", as getBestTimeLabel builds it. The new line goes before the
	 * first slower line of that tag, and the tag's last line is dropped, so each tag keeps the
	 * same number of lines. When no line is slower, records come back unchanged.
	 */
	public static final String insertRecord(String records, String name,
			String entry) {
		int space = entry.indexOf(' ');
		String colorTag = entry.substring(space + 1, entry.length());
		int colon = entry.indexOf(':');
		int found;
		if ((found = findRecordIndex(records, Integer.parseInt(entry.substring(0,
				colon))
				* 60
				+ Integer.parseInt(entry.substring(colon + 1, space)), colorTag)) >= 0) {
			int i = found >> 16;
			int j = found & 0xFFFF;
			int lineEnd;
			// Removes the tag's last line along with its newline. It lies at or after the
			// insertion point, so j still points to the same place in the shortened text.
			if ((lineEnd = records.indexOf('\n', i)) == -1) {
				lineEnd = records.length();
			} else {
				lineEnd++;
			}
			String tail;
			String merged = new StringBuffer().append(records.substring(0, i))
					.append(records.substring(lineEnd, records.length())).toString();
			tail = merged.substring(j, merged.length());
			// Example with defaultScores, name "ZZZ" and "05:00 YEL": JJJ is removed and "ZZZ
			// 05:00 YEL" goes at 112, just before III.
			records = new StringBuffer().append(merged.substring(0, j))
					.append(name).append(" ").append(entry).toString();
			if (tail.length() != 0)
				records = new StringBuffer().append(records).append("\n").append(tail)
						.toString();
		}
		return records;
	}

	public static final String defaultScores() {
		// Two entries per tag at 59:59, so any game finished in under an hour qualifies while
		// these stay in the table.
		return "AAA 59:59 BLK\nBBB 59:59 BLK\nCCC 59:59 BRW\nDDD 59:59 BRW"
				+ "\nEEE 59:59 BLU\nFFF 59:59 BLU\nGGG 59:59 GRN\nHHH 59:59 GRN"
				+ "\nIII 59:59 YEL\nJJJ 59:59 YEL";
	}
}
