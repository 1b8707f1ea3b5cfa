/*
 * Runs a J2ME Sudoku application's screen: the frame loop, the intro and exit splashes, animated
 * menus and text pages, initials entry for a top score, and the hand-off to a SudokuBoard during
 * play. run() repaints at a throttled rate, and each paint calls render(), which latches the key
 * bits and dispatches on the state field. Text uses a bitmap font read from a resource: wrapText
 * breaks strings into measured lines, and buildTextImage paints them into a 2-bit indexed PNG
 * built in memory. High scores plus extra SudokuBoard bytes live in record 1 of the "Sudoku2"
 * record store. Many fields are shared across states, so call order matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so run() can be the body of a frame thread. The constructor only prepares
 * the canvas, the checksum table and the font; the first frame starts in state 0 with the startup
 * splash list.
 */
public final class SudokuScreen implements Runnable {
    /**
     * When true, the pause key in state 2 does not open the popup, and resuming in setPaused
     * unpauses the board directly.
     */
    public boolean boardMessageShown = false;
    public static int textHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    public static int rightSoftKeyAlt = Canvas.KEY_NUM3;
    public static int leftSoftKeyAlt = Canvas.KEY_NUM1;
    /**
     * Key bits for the frame being drawn. keysDownPrev holds the previous frame's bits, so
     * keysDown & ~keysDownPrev is the set of keys newly pressed this frame, which the one-shot
     * actions test.
     */
    public static int keysDown;
    public static int keysDownPrev;
    /**
     * keysNew and keysRaw are the two earlier stages that render() shifts once per paint: keysRaw
     * becomes keysNew, which becomes keysDown.
     */
    public int keysNew = 0;
    public int keysRaw = 0;
    public boolean painted;
    public static int screenWidth;
    public static int screenHeight;
    public static long lastFrameTime;
    /**
     * Milliseconds since lastTick, refreshed every frame except while the pause popup (state 17)
     * is up.
     */
    public static long elapsedTime;
    /**
     * Mean of the five stored frame durations; frames flagged by redrawNeeded or drawn in state 17
     * are not stored.
     */
    public long avgFrameTime;
    /**
     * Reference time for elapsedTime; each pause interval is added to it so the play clock skips
     * the pause.
     */
    public long lastTick;
    public long pauseStart;
    /**
     * Spacing rule shared by wrapText and drawGlyphs. Zero or more adds that many pixels after
     * each glyph's own width; a negative value gives every glyph a fixed cell of -letterSpacing
     * pixels, centred. It must be set before wrapText so measured widths match what buildTextImage
     * draws.
     */
    public int letterSpacing;
    /**
     * Set to the clock in the constructor, then used as the state that mixSeed stirs every frame.
     */
    public static long startTime;
    public static GameCanvas gameCanvas = null;
    public static SudokuBoard board;
    public static Graphics graphics;
    private Image letterGridImage;
    /**
     * Grid cell currently centred in the initials strip, with cursorTarget the cell it is moving
     * to. Cells are numbered row by row through the letter grid; cells 0 and 1 act as delete and
     * finish.
     */
    private int cursorCol;
    private int cursorTarget;
    /**
     * Paged lines from wrapText for the About text (rulesText holds the instructions), consumed
     * one page at a time through scrollIndex.
     */
    private Vector aboutText;
    private Vector rulesText;
    /**
     * List scroll state for modes 1 and 13. selectedIndex is the centred entry, targetIndex the
     * entry being scrolled to, scrollStart the start time of that scroll (0 when idle) and
     * scrollOffset the pixels moved so far. The initials strip reuses scrollOffset and
     * scrollStart.
     */
    private int selectedIndex = 0;
    private int targetIndex = 0;
    private long scrollStart = 0L;
    private int scrollOffset = 0;
    private Image menuImage;
    private Image backgroundImage;
    private Image background1Image;
    private Image background2Image;
    private Image buttonImage;
    private Image titleImage;
    private Image gameOverImage;
    /**
     * Vertical offset of the header and footer bars: 0 when fully shown, -barHeight when hidden.
     * slideDirection is -1 while hiding, +1 while showing and 0 at rest.
     */
    private int slideOffset;
    private int slideDirection;
    /**
     * Line of menuImage shown in the header (footerLine for the footer), or -1 for no bar. The
     * target fields hold the values to apply once the bars have slid out.
     */
    private int headerLine;
    private int footerLine;
    private int targetHeaderLine;
    private int targetFooterLine;
    /**
     * One glyph row plus a margin above and below.
     */
    private int barHeight;
    private int margin = 2;
    /**
     * Components of the bar line colour. Each one moves by its step every frame and bounces
     * between 0 and 255.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    private int colorStepR = 3;
    private int colorStepG = 5;
    private int colorStepB = 6;
    private Image hintImage;
    private Image topScoreImage;
    private Image initialsPromptImage;
    public Image menuPopupImage;
    public Image popupImage;
    public Image popupShadowImage;
    private int introIndex = 0;
    /**
     * Deadline for the current screen; once it passes, splashes advance and idle screens move on.
     * A delay of 604800000 ms marks a screen the user opened, which drawGameMenu detects by
     * comparing timeoutAt with now plus 10000.
     */
    private long timeoutAt = 0L;
    private Image introImage = null;
    private String[] introFrames;
    /**
     * Top-level screen chosen in render(): 0 splash, 1 menus, 2 play, 11 initials entry, 14 board
     * setup, 15 and 16 reload after leaving a game, 17 in-game popup.
     */
    public int state = 0;
    /**
     * Content of the middle area in state 1; pendingMode replaces it once the bars have slid out.
     */
    private int mode = 6;
    private int pendingMode = 6;
    /**
     * Menu entries as triples: the line of menuImage used as the label, an action code, and an
     * extra value passed on as a footer line or as a board argument.
     */
    private static final int[] mainMenuItems;
    private int[] menuItems;
    private String initials;
    private String topScore;
    private Image highScoresImage;
    private String highScores;
    private QuikFun2 host = null;
    /**
     * Lookup table for the chunk checksums computed by writeCrc.
     */
    private int[] crcTable = new int[256];
    /**
     * Two shorts per character, starting at code 32: the offset of its pixel rows in glyphData and
     * its width in pixels.
     */
    private short[] glyphInfo;
    public static short glyphHeight;
    /**
     * Packed 2-bit glyph pixels; each glyph row takes ceil(width / 4) bytes.
     */
    private byte[] glyphData;
    /**
     * Pair index of the first line of the next text page, or -1 after the last page has been
     * built.
     */
    private int scrollIndex = 0;
    /**
     * Set by buildTextImage to the pair index after the page it drew, or to -1 when it reached the
     * end.
     */
    private int nextIndex;
    /**
     * Scratch buffer reused for every generated PNG and replaced only when a bigger one is needed.
     */
    private byte[] pngBuffer;
    /**
     * Blocks menu input while the bars slide. switchMode sets it and the end of the slide-in
     * clears it.
     */
    private boolean inputLocked = false;
    private long animStart;
    /**
     * Set by slow work (garbage collection, text image building) so run() keeps that frame's time
     * out of the average.
     */
    private boolean redrawNeeded;
    /**
     * Pixel offset of the highlighted popup line: a multiple of glyphHeight from 0 to the popup
     * height minus one row.
     */
    private int popupScroll;
    private static long lastRandomTick = 0L;
    private boolean paused = false;
    public boolean running = true;
    private long frameDelay;
    /**
     * While non-null, this centred text image replaces every other screen until a key is newly
     * pressed.
     */
    private Image messageImage = null;

    public SudokuScreen(QuikFun2 host) {
        // Seeds the random state from the clock; mixSeed keeps stirring it.
        startTime = System.currentTimeMillis();
        this.host = host;
        gameCanvas = new GameCanvas(this);
        // Fills the 256-entry table. Each byte value is shifted right eight times and XORed with
        // the negated constant whenever the bit shifted out was 1. The mask with Integer.MAX_VALUE
        // turns the arithmetic shift into a logical one.
        for (int i = 0; i < 256; ++i) {
            int n = i;
            int j = 8;
            while (j > 0) {
                n = n >> 1 & Integer.MAX_VALUE ^ -((n & 1) != 0 ? 306674912 : 0);
                --j;
            }
            this.crcTable[i] = n;
        }
        // Font layout: glyph height, a glyph count n, 2n shorts of offset/width pairs, a data
        // length, then the packed glyph bytes. A read failure is ignored and leaves the font
        // fields partly set.
        DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream("/pcg/font.pcf"));
        try {
            glyphHeight = din.readShort();
            this.glyphInfo = new short[din.readShort() * 2];
            for (int i = 0; i < this.glyphInfo.length; ++i) {
                this.glyphInfo[i] = din.readShort();
            }
            this.glyphData = new byte[din.readShort()];
            din.readFully(this.glyphData);
            din.close();
        }
        catch (IOException iOException) {
        }
        // For example, glyphHeight 10 and margin 2 give bars 14 pixels tall.
        this.barHeight = this.margin + glyphHeight + this.margin;
        // Starts with the startup splash list. startExit swaps in the exit list, and drawIntro
        // tells the two apart by reference.
        this.introFrames = SudokuBoard.splashPaths;
        this.frameDelay = 50L;
    }

    // Mixes frame timing into the random seed.
    public static final void mixSeed(int seed) {
        // Combines the caller's value with the time since the previous call, so the result depends
        // on frame timing. Example: seed 50 with 53 ms since the last call gives n = 103.
        int n = seed + (int)(System.currentTimeMillis() - lastRandomTick);
        lastRandomTick = System.currentTimeMillis();
        // Each 32-bit half of startTime goes through a multiply-add step, one with n subtracted
        // and one with n added. Their 64-bit product becomes the new state.
        startTime = (long)(1664525 * ((int)(startTime >> 32) - n) + 1013904223) * (1664525 * ((int)startTime + n) + 1013904223);
    }

    public final void run() {
        // Ring of the last five frame durations, with div as the next slot. It starts at zero, so
        // the first averages read low.
        long[] frameTimes = new long[5];
        int div = 0;
        long frameTime = this.frameDelay;
        long tickTime = this.lastTick = System.currentTimeMillis();
        elapsedTime = 0L;
        while (this.running) {
            // Frames are drawn only while unpaused and while the canvas is shown; otherwise the
            // wait below runs.
            if (!this.paused && gameCanvas.isShown()) {
                lastFrameTime = frameTime;
                // Slow frames and popup frames are not stored, so avgFrameTime tracks normal play.
                // Example: stored values 50, 50, 50, 80 and 50 average 56.
                if (!(this.redrawNeeded || this.state == 17)) {
                    frameTimes[div] = lastFrameTime;
                    div = (div + 1) % 5;
                }
                this.redrawNeeded = false;
                this.avgFrameTime = frameTimes[0];
                for (int i = 1; i < 5; ++i) {
                    this.avgFrameTime += frameTimes[i];
                }
                this.avgFrameTime /= 5L;
                // The play clock stands still while the popup is open.
                if (this.state != 17) {
                    elapsedTime = System.currentTimeMillis() - this.lastTick;
                }
                // serviceRepaints returns after render() has run, so frameTime below covers the
                // whole paint.
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                Thread.yield();
                long last = tickTime;
                tickTime = System.currentTimeMillis();
                // Example: a 20 ms frame with frameDelay 50 waits about 30 ms on host.lock, and
                // the next recorded duration is forced to 50. Because the wait is on the lock,
                // setPaused's notify can cut it short.
                frameTime = tickTime - last;
                SudokuScreen.mixSeed((int)frameTime);
                if (frameTime < this.frameDelay) {
                    try {
                        synchronized (this.host.lock) {
                            this.host.lock.wait(this.frameDelay - frameTime);
                        }
                    }
                    catch (InterruptedException interruptedException) {
                    }
                    frameTime = this.frameDelay;
                    continue;
                }
                continue;
            }
            // While only hidden, polls every 100 ms; while paused, sleeps until setPaused notifies
            // the lock.
            try {
                synchronized (this.host.lock) {
                    if (!this.paused) {
                        this.host.lock.wait(100L);
                    } else {
                        this.host.lock.wait();
                    }
                }
            }
            catch (InterruptedException ex) {
            }
            // Timing restarts after waking, so the idle gap is not counted as a frame.
            tickTime = System.currentTimeMillis();
            frameTime = this.frameDelay;
        }
        // The loop ends when running is cleared; the shared statics are then dropped so the
        // canvas, board and graphics can be collected.
        gameCanvas = null;
        board = null;
        graphics = null;
    }

    public final void setPaused(boolean val) {
        // Repeating the current value does nothing, not even a notify.
        if (this.paused == val) {
            return;
        }
        this.paused = val;
        // Touches the game only when a board exists and the popup is not already open.
        if (!(board == null || this.state == 17)) {
            // Resuming a game with no board message opens the popup on its second-to-last line,
            // Continue in the text built in state 14, instead of unpausing the board. The board
            // stays paused until the popup is confirmed.
            if (!this.paused && !this.boardMessageShown) {
                this.popupScroll = this.menuPopupImage.getHeight() - glyphHeight * 2;
                this.state = 17;
            } else {
                // Otherwise records when the pause began, and on resume moves lastTick forward by
                // the paused time.
                if (this.paused) {
                    this.pauseStart = System.currentTimeMillis();
                } else {
                    this.lastTick += System.currentTimeMillis() - this.pauseStart;
                }
                board.setPaused(val);
            }
        }
        // Wakes run() from either of its waits so it starts drawing again or goes back to sleep.
        synchronized (this.host.lock) {
            this.host.lock.notify();
        }
    }

    public final void collectGarbage() {
        // Marks the frame as slow for run()'s average.
        this.redrawNeeded = true;
        try {
            Runtime runtime = Runtime.getRuntime();
            long free = runtime.freeMemory();
            // Up to ten rounds of System.gc, each followed by a 10 ms sleep, stopping at the first
            // round that shows more free memory than at the start. An interruption also ends it.
            int i = 0;
            while (i < 10) {
                System.gc();
                Thread.sleep(10L);
                Thread.yield();
                if (runtime.freeMemory() > free) {
                    return;
                }
                ++i;
            }
        }
        catch (InterruptedException interruptedException) {
        }
    }

    public final Image loadImage(String path) {
        Image image = null;
        int attempt = 0;
        // An out-of-memory error triggers garbage collection and a retry, up to ten attempts. An
        // IOException stops at once, so a missing resource leaves image null and reaches the Error
        // below.
        while (attempt < 10) {
            try {
                image = Image.createImage(path);
            }
            catch (IOException iOException) {
            }
            catch (OutOfMemoryError outOfMemoryError) {
                this.collectGarbage();
                ++attempt;
                continue;
            }
            break;
        }
        if (image == null) {
            throw new Error("missing image: " + path);
        }
        return image;
    }

    public final void saveGame(int mode) {
        // Mode 0 first merges the entered initials and top score into the high score text; other
        // modes save the text unchanged.
        if (mode == 0) {
            this.highScores = SudokuBoard.insertRecord(this.highScores, this.initials, this.topScore);
        }
        RecordStore rs = null;
        try {
            // Record layout: the score text via writeUTF, then the bytes from saveSpinnerState.
            // loadGameData reads them back in the same order.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);
            dout.writeUTF(this.highScores);
            dout.write(SudokuBoard.saveSpinnerState());
            byte[] buf = baos.toByteArray();
            // The store is opened without creating it, so it must already exist, and record 1 is
            // overwritten in place.
            rs = RecordStore.openRecordStore("Sudoku2", false);
            rs.setRecord(1, buf, 0, buf.length);
            rs.closeRecordStore();
            dout.close();
            baos.close();
        }
        catch (RecordStoreException recordStoreException) {
            // On a store failure, closes whatever was opened and shows a full-screen message until
            // a key is pressed.
            SudokuScreen.closeStore(rs);
            this.showMessage("Sudoku game data could not be stored!\n Phone memory might be full.\n\nPress any key!");
        }
        catch (IOException iOException) {
        }
        // Lays the scores out in fixed 9-pixel cells, which keeps the characters in columns, and
        // rebuilds the score image so the high score screen shows the new text.
        this.letterSpacing = -9;
        this.highScoresImage = this.buildTextImage(this.wrapText(this.highScores, 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
    }

    /**
     * Closes a store that was opened before a failure. Accepts null and ignores a second failure.
     */
    static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException recordStoreException) {
        }
    }

    /**
     * Stores value big-endian at offset, the byte order PNG uses for lengths, sizes and checksums.
     */
    private void writeInt(int value, int offset) {
        this.pngBuffer[offset + 3] = (byte)value;
        this.pngBuffer[offset + 2] = (byte)(value >> 8);
        this.pngBuffer[offset + 1] = (byte)(value >> 16);
        this.pngBuffer[offset + 0] = (byte)(value >> 24);
    }

    /**
     * Runs the table-driven checksum over pngBuffer[offset, offset + length), starting from all
     * one bits, and writes the inverted result right after that range. Callers pass the chunk
     * type's offset and the type-plus-data length, so the checksum ends the chunk; e.g.
     * writeCrc(12, 17) covers IHDR's type and 13 data bytes and writes at 29.
     */
    private void writeCrc(int offset, int length) {
        int crc = -1;
        int i = 0;
        while (i < length) {
            // The mask 16777215 makes the 8-bit shift logical. The low byte of crc XOR the data
            // byte selects the table entry.
            crc = crc >> 8 & 16777215 ^ this.crcTable[(this.pngBuffer[i + offset] ^ crc) & 255];
            ++i;
        }
        this.writeInt(crc ^ -1, offset + length);
    }

    // Renders the given lines into a 2-bit indexed PNG built in memory.
    public final Image buildTextImage(Vector textLines, int startIndex, int anchor, byte[] palette) {
        // Marks the frame as slow so run() does not count it.
        this.redrawNeeded = true;
        // textLines holds pairs (line text, Integer width) as made by wrapText. startIndex counts
        // pairs, so it is doubled into a Vector index. This first pass measures one page, stopping
        // at the end or at a null page marker: the widest line and one glyph row per line.
        int lineCount = textLines.size();
        int maxWidth = 0;
        int totalHeight = 0;
        int index = startIndex << 1;
        while (index < lineCount) {
            if (textLines.elementAt(index) == null) break;
            int lineWidth = (Integer)textLines.elementAt(index + 1);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
            totalHeight += glyphHeight;
            index += 2;
        }
        // Each scanline is one filter byte, left 0, plus four 2-bit pixels per byte, rounded up.
        // Example: maxWidth 10 gives (13 >> 2) + 1 = 4 bytes.
        int rowBytes = (maxWidth + 3 >> 2) + 1;
        // IDAT size: 8 bytes of length and type, 2 bytes of zlib header, 5 bytes of block header,
        // the pixel data, 4 bytes of checksum and 4 bytes of CRC.
        int idatSize = 23 + rowBytes * totalHeight;
        // The fixed 85 bytes are the signature, IHDR, a PLTE with 12 palette bytes, tRNS and IEND.
        // bufferSize is therefore right only when palette holds exactly 12 bytes, four RGB entries
        // for 2-bit indices.
        int bufferSize = 85 + idatSize;
        // Bytes past bufferSize in a larger buffer are ignored, because only bufferSize bytes are
        // passed to createImage.
        if (this.pngBuffer == null) {
            this.pngBuffer = new byte[bufferSize];
        } else if (this.pngBuffer.length < bufferSize) {
            this.pngBuffer = new byte[bufferSize];
        }
        // PNG signature
        this.writeInt(-1991225785, 0);
        this.writeInt(218765834, 4);
        // IHDR: 2 bits per pixel, indexed colour
        this.writeInt(13, 8);
        this.writeInt(1229472850, 12);
        this.writeInt(maxWidth, 16);
        this.writeInt(totalHeight, 20);
        this.writeInt(33751040, 24);
        // The interlace byte is set explicitly because the reused buffer may still hold old data.
        this.pngBuffer[28] = 0;
        this.writeCrc(12, 17);
        // PLTE
        this.writeInt(palette.length, 33);
        this.writeInt(1347179589, 37);
        System.arraycopy(palette, 0, this.pngBuffer, 41, palette.length);
        this.writeCrc(37, palette.length + 4);
        // tRNS: palette entry 0 is transparent
        int offset = 33 + (palette.length + 12);
        // tRNS starts after PLTE's 12 bytes of length, type and CRC plus the palette itself.
        this.writeInt(4, offset);
        this.writeInt(1951551059, offset + 4);
        this.writeInt(16777215, offset + 8);
        this.writeCrc(offset + 4, 8);
        offset += 16;
        // IDAT holding a single uncompressed deflate block
        int dataLength = rowBytes * totalHeight;
        // The chunk length leaves out its own length, type and CRC fields, hence idatSize - 12.
        this.writeInt(idatSize - 12, offset);
        this.writeInt(1229209940, offset + 4);
        // A two-byte zlib header, then a block header byte of 1 for a final stored block, then the
        // block length and its one's complement, little-endian as deflate requires. Only 16 bits
        // of length are written, so one page of pixel data must stay under 65536 bytes.
        this.pngBuffer[offset + 8] = 120;
        this.pngBuffer[offset + 9] = 1;
        this.pngBuffer[offset + 10] = 1;
        this.pngBuffer[offset + 12] = (byte)(dataLength >> 8);
        this.pngBuffer[offset + 11] = (byte)dataLength;
        this.pngBuffer[offset + 14] = (byte)(~dataLength >> 8);
        this.pngBuffer[offset + 13] = (byte)~dataLength;
        int dataEnd = dataLength + (offset + 15);
        // Clears the pixel area, filter bytes included, because the reused buffer may hold the
        // previous image and drawGlyphs ORs into it.
        for (int i = offset + 15; i < dataEnd; ++i) {
            this.pngBuffer[i] = 0;
        }
        int count = textLines.size();
        int y = 0;
        // Only the horizontal anchor bits are kept. Anything other than RIGHT or HCENTER falls
        // through to left alignment.
        anchor &= Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER;
        index = startIndex << 1;
        // Second pass draws each line. Pixel positions count 2-bit pixels from the start of the
        // buffer, so the byte y * rowBytes + offset + 16, just past that row's filter byte, is
        // multiplied by 4. Right and centre alignment add the slack maxWidth - lineWidth, or half
        // of it.
        while (index < count) {
            String text;
            // Stopping at a null marker also skips its width entry, so index then points at the
            // next page's first pair.
            if ((text = (String)textLines.elementAt(index++)) == null) {
                ++index;
                break;
            }
            int lineWidth = (Integer)textLines.elementAt(index++);
            if (anchor == Graphics.RIGHT) {
                this.drawGlyphs(text, (y * rowBytes + offset + 16 << 2) + (maxWidth - lineWidth), rowBytes);
            } else if (anchor == Graphics.HCENTER) {
                this.drawGlyphs(text, (y * rowBytes + offset + 16 << 2) + (maxWidth - lineWidth >> 1), rowBytes);
            } else {
                this.drawGlyphs(text, y * rowBytes + offset + 16 << 2, rowBytes);
            }
            y += glyphHeight;
        }
        // Because index has already moved past a null marker, a marker that ends the Vector also
        // yields -1.
        if (index == count) {
            this.nextIndex = -1;
        } else {
            this.nextIndex = index >> 1;
        }
        // Adler-32 of the uncompressed data
        int sum1 = 1;
        int sum2 = 0;
        // Covers every stored byte, filter bytes included, modulo 65521. Example: data bytes 0 and
        // 3 give sum1 = 4 and sum2 = 1 + 4 = 5.
        for (int i = offset + 15; i < dataEnd; ++i) {
            sum1 = (sum1 + (this.pngBuffer[i] & 255)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }
        this.writeInt(sum2 << 16 | sum1, offset + idatSize - 8);
        // The IDAT checksum spans the chunk type and all its data, stopping just before the CRC
        // field.
        this.writeCrc(offset + 4, idatSize - 8);
        // IEND
        int end = offset + idatSize;
        this.writeInt(0, end);
        this.writeInt(1229278788, end + 4);
        this.writeCrc(end + 4, 4);
        // Decoding is retried up to ten times, with garbage collection after any exception or
        // out-of-memory error. If every attempt fails, the method returns null.
        Image image = null;
        int attempt = 0;
        while (attempt < 10) {
            try {
                image = Image.createImage(this.pngBuffer, 0, bufferSize);
            }
            catch (Exception e) {
                this.collectGarbage();
                ++attempt;
                continue;
            }
            catch (OutOfMemoryError e) {
                this.collectGarbage();
                ++attempt;
                continue;
            }
            break;
        }
        return image;
    }

    /**
     * ORs one line of text into pngBuffer at a position counted in 2-bit pixels, with stride bytes
     * per scanline. Each glyph row is shifted to its position within the byte, and the overflow
     * goes into the next byte through carry. Because that last overflow byte is stored rather than
     * ORed, glyphs are drawn left to right.
     */
    private void drawGlyphs(String text, int pixelOffset, int stride) {
        int spacing = this.letterSpacing;
        int i = 0;
        while (i < text.length()) {
            int glyphIndex;
            char ch = text.charAt(i);
            // The marker character draws nothing. It switches to gapless proportional spacing
            // until the next space restores letterSpacing; wrapText follows the same rule, so the
            // widths agree.
            if (ch == '\u0100') {
                spacing = 0;
            } else {
                // Characters index glyphInfo from code 32, two shorts each.
                glyphIndex = ch - 32 << 1;
                int glyphWidth = this.glyphInfo[glyphIndex + 1] + 3 >> 2;
                int shift = 0;
                int byteOffset = 0;
                // Fixed-cell mode centres the glyph in a cell -spacing pixels wide and advances by
                // the cell; proportional mode draws at the current position and advances by the
                // glyph's width plus spacing. Example: spacing -14 and a 6-pixel glyph at pixel 40
                // draws from pixel 44 and moves on to 54.
                if (spacing < 0) {
                    int centered = (-spacing - this.glyphInfo[glyphIndex + 1] >> 1) + pixelOffset;
                    // shift places a glyph byte's first pixel in the right 2-bit slot: 8 for a
                    // byte-aligned start, down to 2 for the last slot.
                    shift = 8 - ((centered & 3) << 1);
                    byteOffset = centered >> 2;
                    pixelOffset += -spacing;
                } else {
                    shift = 8 - ((pixelOffset & 3) << 1);
                    byteOffset = pixelOffset >> 2;
                    pixelOffset += this.glyphInfo[glyphIndex + 1] + spacing;
                }
                int glyphOffset = this.glyphInfo[glyphIndex];
                int y = 0;
                while (y < glyphHeight) {
                    int carry = 0;
                    int x = 0;
                    while (x < glyphWidth) {
                        // Joins the overflow from the previous byte with this one. pixel >> 8 is
                        // the byte to OR in, and the low byte carries to the next.
                        int pixel = carry << 8 | (this.glyphData[glyphOffset++] & 255) << shift;
                        this.pngBuffer[byteOffset + x] = (byte)(this.pngBuffer[byteOffset + x] | pixel >> 8);
                        carry = pixel;
                        ++x;
                    }
                    // Stores the row's final overflow in the byte after the glyph.
                    this.pngBuffer[byteOffset + x] = (byte)carry;
                    byteOffset += stride;
                    ++y;
                }
                // A space ends the override set by the marker character.
                if (ch == ' ') {
                    spacing = this.letterSpacing;
                }
            }
            ++i;
        }
    }

    /**
     * Appends one pair to lines: the text from start to end with carriage returns removed, and the
     * width wrapText measured.
     */
    private void addLine(Vector lines, String text, int start, int end, int width) {
        StringBuffer lineBuf = new StringBuffer(text.substring(start, end));
        int i = 0;
        while (i < lineBuf.length()) {
            if (lineBuf.charAt(i) == '\r') {
                lineBuf.deleteCharAt(i);
                // Does not advance after a deletion, so the character that shifts into position i
                // is checked too.
                continue;
            }
            ++i;
        }
        lines.addElement(lineBuf.toString());
        lines.addElement(new Integer(width));
    }

    /**
     * Breaks text into pairs (line, Integer width) for buildTextImage, measuring with the current
     * letterSpacing. Lines end at '\n' or at the last space before passing maxWidth. A null pair
     * marks a page break at '\f' or when the next line would pass maxHeight. A '\r' marks a
     * preferred page start: on overflow, the lines after the latest mark on that page can move
     * whole to the next page.
     */
    public final Vector wrapText(String text, int maxWidth, int maxHeight) {
        this.redrawNeeded = true;
        Vector lines = new Vector<>(2, 2);
        int i = 0;
        int textLen = text.length();
        int lineWidth = 0;
        int lineStart = 0;
        // lastBreak is the index of the last space on this line, and lastBreakAdvance is the line
        // width before that space; together they give the break point when the line overflows.
        int lastBreak = 0;
        int lastBreakAdvance = 0;
        // Height used on the current page, counting the line in progress.
        int lineHeight = glyphHeight;
        // The latest '\r' on this page: pendingFormatPos is the index after it, pendingFormatLine
        // the pair index of its line (-1 when none) and pendingFormatOffset its position within
        // that line.
        int pendingFormatLine = -1;
        int pendingFormatPos = 0;
        int pendingFormatOffset = 0;
        int spacing = this.letterSpacing;
        while (i != textLen) {
            char c = text.charAt(i++);
            // Same spacing rule as drawGlyphs, so measured widths match the drawn ones.
            if (c == '\u0100') {
                spacing = 0;
            } else if (c == '\r') {
                // lines.size() is the pair index the current line will get when it is emitted.
                pendingFormatPos = i;
                pendingFormatLine = lines.size();
                pendingFormatOffset = i - 1;
                pendingFormatOffset -= lineStart;
            } else if (c == '\n') {
                this.addLine(lines, text, lineStart, i - 1, lineWidth);
                spacing = this.letterSpacing;
                lineStart = i;
                lastBreak = i;
                lineWidth = 0;
                lastBreakAdvance = 0;
                lineHeight += glyphHeight;
            } else if (c == '\f') {
                // A form feed emits the line, adds a null marker pair and starts a fresh page,
                // dropping any pending mark.
                this.addLine(lines, text, lineStart, i - 1, lineWidth);
                spacing = this.letterSpacing;
                lines.addElement(null);
                lines.addElement(new Integer(0));
                lineStart = i;
                lastBreak = i;
                lineWidth = 0;
                lastBreakAdvance = 0;
                lineHeight = glyphHeight;
                pendingFormatLine = -1;
            } else {
                // Adds the character's advance: a full cell in fixed mode, glyph width plus
                // spacing otherwise.
                if (spacing < 0) {
                    lineWidth += -spacing;
                } else {
                    lineWidth += this.glyphInfo[(c - 32 << 1) + 1] + spacing;
                }
                // Overflow: emits the line up to the last space and rescans from the character
                // after it, so the characters already measured count again on the new line. In
                // fixed mode the stored width is lineWidth minus one cell. Example: spacing -9 and
                // maxWidth 128: the 15th cell makes 135, and the stored width is 126.
                if (lineWidth > maxWidth) {
                    if (spacing < 0) {
                        this.addLine(lines, text, lineStart, lastBreak, lineWidth + spacing);
                    } else {
                        this.addLine(lines, text, lineStart, lastBreak, lastBreakAdvance);
                    }
                    i = ++lastBreak;
                    lineStart = lastBreak;
                    lineWidth = 0;
                    lastBreakAdvance = 0;
                    lineHeight += glyphHeight;
                    spacing = this.letterSpacing;
                } else if (c == ' ') {
                    // Remembers a space as a break point; the width stored for it leaves out the
                    // space.
                    lastBreakAdvance = lineWidth - (this.glyphInfo[(c - 32 << 1) + 1] + spacing);
                    lastBreak = i - 1;
                }
                if (c == ' ') {
                    spacing = this.letterSpacing;
                }
            }
            // Page check after every character; scanning goes on while the page still fits.
            if (lineHeight <= maxHeight) continue;
            // Lines emitted since the marked line, in pixels. Example: a mark at pair index 4 with
            // 10 Vector entries gives 3 lines, or 30 pixels at glyphHeight 10.
            int formatted = (lines.size() - pendingFormatLine >> 1) * glyphHeight;
            String pendingString = pendingFormatLine != -1 ? (String)lines.elementAt(pendingFormatLine) : null;
            // If a mark exists, those lines fit in one page and the mark lies inside its line, the
            // page is cut at the mark. Later lines are dropped, the marked line is truncated and
            // remeasured, and scanning restarts after the '\r', so that text begins the next page.
            if (pendingFormatLine != -1 && formatted < maxHeight && pendingFormatOffset < pendingString.length()) {
                lines.setSize(pendingFormatLine + 2);
                pendingString = pendingString.substring(0, pendingFormatOffset);
                lines.setElementAt(pendingString, pendingFormatLine);
                formatted = 0;
                lastBreak = 0;
                // Remeasures the truncated line, using lastBreak as a loop index before it is
                // reset below.
                while (lastBreak < pendingString.length()) {
                    c = pendingString.charAt(lastBreak++);
                    if (c == '\u0100') {
                        spacing = 0;
                    }
                    formatted += this.glyphInfo[(c - 32 << 1) + 1] + spacing;
                    if (c != ' ') continue;
                    spacing = this.letterSpacing;
                }
                spacing = this.letterSpacing;
                lines.setElementAt(new Integer(formatted), pendingFormatLine + 1);
                i = pendingFormatPos;
                lineStart = pendingFormatPos;
                lastBreak = pendingFormatPos;
                lineWidth = 0;
                lastBreakAdvance = 0;
            }
            // A null marker ends the page whether or not a cut was made, and the height restarts
            // at one row for the line in progress.
            pendingFormatLine = -1;
            lines.addElement(null);
            lines.addElement(new Integer(0));
            lineHeight = glyphHeight;
        }
        // The unfinished last line is appended directly, without addLine's carriage-return
        // removal. Nothing is appended when its width is zero, so empty text yields an empty
        // Vector.
        if (lineWidth != 0) {
            lines.addElement(text.substring(lineStart, textLen));
            lines.addElement(new Integer(lineWidth));
        }
        lines.trimToSize();
        return lines;
    }

    /**
     * Restarts the splash sequence with the exit list. timeoutAt 0 makes drawIntro load the first
     * frame at once, and host.EndApp runs after the last one.
     */
    public final void startExit() {
        this.state = 0;
        this.introIndex = 0;
        this.timeoutAt = 0L;
        this.introFrames = SudokuBoard.exitSplashPaths;
    }

    /**
     * Lays the message out over the full screen, centred, with 1-pixel spacing.
     */
    public final void showMessage(String message) {
        this.letterSpacing = 1;
        this.messageImage = this.buildTextImage(this.wrapText(message, screenWidth, screenHeight), 0, Graphics.HCENTER, SudokuBoard.paletteBytes);
    }

    public final void render(Graphics g) {
        // Shifts the key stages once per paint under the canvas lock: a bit reaches keysDown one
        // paint after entering keysNew and stays in keysDownPrev one paint longer.
        synchronized (gameCanvas) {
            this.painted = true;
            keysDownPrev = keysDown;
            keysDown = this.keysNew;
            this.keysNew = this.keysRaw;
        }
        // Screen size is read again every frame, and textHeight is the space left between the
        // header and footer bars.
        if (gameCanvas.isShown()) {
            screenHeight = gameCanvas.getHeight();
            screenWidth = gameCanvas.getWidth();
            textHeight = screenHeight - this.barHeight * 2;
            graphics = g;
            if (this.messageImage != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.messageImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if ((keysDown & ~keysDownPrev) != 0) {
                    this.messageImage = null;
                }
                return;
            }
            // State flow: 0 leads to 1 (menus). A chosen game sets 14, which builds the board and
            // popup and enters 2. The pause key opens 17. A finished game goes through 15 to 11 or
            // back to 1, and leaving from the popup goes through 16 to 1.
            switch (this.state) {
                case 0: {
                    this.drawIntro();
                    break;
                }
                // Runs once after a finished game. It reloads the menu assets; a top score leads
                // to initials entry, otherwise to the game-over screen.
                case 15: {
                    this.redrawNeeded = true;
                    this.collectGarbage();
                    this.loadAssets();
                    if (this.topScore != null) {
                        // The letter grid uses fixed 14-pixel cells, the step drawInitialsEntry
                        // moves by. The two leading characters are cells 0 and 1, which delete and
                        // finish.
                        this.letterSpacing = 0;
                        this.topScoreImage = this.buildTextImage(this.wrapText("You got a top score!", 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
                        this.initialsPromptImage = this.buildTextImage(this.wrapText("Enter your initials:", 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
                        this.initials = "";
                        this.scrollOffset = 0;
                        this.scrollStart = 0L;
                        this.letterSpacing = -14;
                        this.letterGridImage = this.buildTextImage(this.wrapText("\u009e\u009dABCDEF\nGHIJKLMN\nOPQRSTUV\nWXYZÅÄÖ£\n$@^-!?*+", 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
                        // Starts on cell 2, the first letter.
                        this.cursorTarget = this.cursorCol = 2;
                        this.state = 11;
                        break;
                    }
                    this.state = 1;
                    // switchMode would first slide the bars out; here its targets are applied at
                    // once, and the bars start sliding in from hidden.
                    this.switchMode(10000L, 10, -1, -1);
                    this.mode = this.pendingMode;
                    this.headerLine = this.targetHeaderLine;
                    this.footerLine = this.targetFooterLine;
                    this.slideDirection = 1;
                    this.slideOffset = -this.barHeight;
                    break;
                }
                case 1: {
                    this.drawGameMenu();
                    break;
                }
                case 11: {
                    this.drawInitialsEntry();
                    break;
                }
                case 16: {
                    this.redrawNeeded = true;
                    this.collectGarbage();
                    this.loadAssets();
                    this.state = 1;
                    this.switchMode(10000L, 1, 1, -1);
                    this.mode = this.pendingMode;
                    this.headerLine = this.targetHeaderLine;
                    this.footerLine = this.targetFooterLine;
                    this.slideDirection = 1;
                    this.slideOffset = -this.barHeight;
                    break;
                }
                case 2: {
                    int action;
                    // A newly pressed bit 256 opens the popup unless a board message is shown. The
                    // pause start is kept so the popup time can later be added to lastTick.
                    if ((keysDown & ~keysDownPrev & 256) != 0 && !this.boardMessageShown) {
                        this.pauseStart = System.currentTimeMillis();
                        this.popupScroll = this.menuPopupImage.getHeight() - glyphHeight * 2;
                        board.setPaused(true);
                        this.state = 17;
                        break;
                    }
                    // A result of 10 or 12 ends the game. topScore takes the label from
                    // getBestTimeLabel, the board is saved and released, and a Loading screen is
                    // drawn; state 15 does the slow reload on the next frame.
                    if ((action = board.updateAndPaint(graphics)) == 10 || action == 12) {
                        this.topScore = board.getBestTimeLabel(this.highScores);
                        board.saveState();
                        this.menuPopupImage = null;
                        this.popupImage = null;
                        this.popupShadowImage = null;
                        board = null;
                        this.letterSpacing = 1;
                        this.menuImage = this.buildTextImage(this.wrapText("Loading...", 128, textHeight), 0, Graphics.HCENTER, SudokuBoard.paletteBytes);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(this.menuImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        this.state = 15;
                    }
                    break;
                }
                case 17: {
                    // The board keeps painting under the popup, and the shadow strip marks the
                    // highlighted line at popupScroll.
                    board.updateAndPaint(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int xx = screenWidth - this.popupImage.getWidth() >> 1;
                    int yy = screenHeight - this.popupImage.getHeight() >> 1;
                    graphics.drawImage(this.popupImage, xx, yy, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.popupShadowImage, xx, yy + 6 + this.popupScroll, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(this.menuPopupImage, xx + 8, yy + 7, Graphics.TOP | Graphics.LEFT);
                    // Bit 8 moves the highlight down one line and bit 4 moves it up, both
                    // wrapping. Example: six lines at glyphHeight 10 make the popup 60 tall, so
                    // popupScroll steps through 0 to 50 and wraps from 50 to 0.
                    if ((keysDown & ~keysDownPrev & 8) != 0) {
                        if (this.popupScroll == this.menuPopupImage.getHeight() - glyphHeight) {
                            this.popupScroll = 0;
                        } else {
                            this.popupScroll += glyphHeight;
                        }
                    }
                    if ((keysDown & ~keysDownPrev & 4) != 0) {
                        if (this.popupScroll == 0) {
                            this.popupScroll = this.menuPopupImage.getHeight() - glyphHeight;
                        } else {
                            this.popupScroll -= glyphHeight;
                        }
                    }
                    // Confirming credits the paused time to lastTick, then acts on the line. The
                    // last line saves and leaves through state 16, the second-to-last only
                    // resumes, and any other line index goes to chooseMenuItem (popupScroll 20 at
                    // glyphHeight 10 is item 2).
                    if ((keysDown & ~keysDownPrev & 16) != 0) {
                        this.lastTick += System.currentTimeMillis() - this.pauseStart;
                        if (this.popupScroll == this.menuPopupImage.getHeight() - glyphHeight) {
                            board.saveState();
                            this.menuPopupImage = null;
                            this.popupImage = null;
                            this.popupShadowImage = null;
                            board = null;
                            this.letterSpacing = 1;
                            this.menuImage = this.buildTextImage(this.wrapText("Loading...", 128, textHeight), 0, Graphics.HCENTER, SudokuBoard.paletteBytes);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(this.menuImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            this.state = 16;
                            return;
                        }
                        if (this.popupScroll != this.menuPopupImage.getHeight() - (glyphHeight << 1)) {
                            board.chooseMenuItem(this.popupScroll / glyphHeight);
                        }
                        board.setPaused(false);
                        this.state = 2;
                    }
                    break;
                }
                // Entered after a board was created. Builds it, loads the popup graphics and lays
                // out the popup text, whose line order gives the indexes used in state 17.
                case 14: {
                    board.buildBoard();
                    this.letterSpacing = 1;
                    this.popupImage = this.loadImage("/Sudoku/en/popup.png");
                    this.popupShadowImage = this.loadImage("/Sudoku/en/popupm.png");
                    this.menuPopupImage = this.buildTextImage(this.wrapText("Cheat\nReset level\nSolve board\nBoard status\nContinue\nExit to menu", 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
                    this.state = 2;
                }
            }
        }
    }

    private void drawInitialsEntry() {
        // Moves the strip 5 pixels per frame toward cursorTarget. A difference above one means the
        // target wrapped past an end, so the direction flips. Example: from cell 0 to 39 the
        // difference is 39, giving -5.
        this.scrollOffset += this.cursorTarget - this.cursorCol == 1 || this.cursorCol - this.cursorTarget > 1 ? 5 : (this.cursorCol - this.cursorTarget == 1 || this.cursorTarget - this.cursorCol > 1 ? -5 : 0);
        // A move finishes after one 14-pixel cell: 5, 10, 15 takes three frames.
        if (this.scrollOffset >= 14 || this.scrollOffset <= -14) {
            this.cursorCol = this.cursorTarget;
            this.scrollOffset = 0;
        }
        ++this.scrollX;
        ++this.scrollY;
        this.scrollX %= this.backgroundImage.getWidth();
        this.scrollY %= this.backgroundImage.getHeight();
        this.drawTiledBackground(this.backgroundImage, 0, screenHeight);
        // Starting y for the stacked images; each later row is placed from it by fixed gaps and
        // the image heights.
        int y = screenHeight - glyphHeight * 3 - 8 - 19 - this.topScoreImage.getHeight() >> 1;
        graphics.drawImage(this.gameOverImage, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(this.topScoreImage, screenWidth >> 1, y += 31, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(this.initialsPromptImage, screenWidth >> 1, y += this.topScoreImage.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
        y += this.initialsPromptImage.getHeight() + glyphHeight + 4;
        if (this.hintImage != null) {
            graphics.drawImage(this.hintImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        y += glyphHeight + 4;
        // Grey frame whose brightness pulses with colorR.
        graphics.setColor(this.colorR << 16 | this.colorR << 8 | this.colorR);
        graphics.setClip(0, y - 2, screenWidth, glyphHeight + 4);
        // Three nested rectangles frame the centred 14-pixel cell.
        graphics.drawRect((screenWidth - 14 >> 1) - 1, y - 2, 15, glyphHeight + 2);
        graphics.drawRect(screenWidth - 14 >> 1, y - 1, 13, glyphHeight);
        graphics.drawRect((screenWidth - 14 >> 1) + 1, y, 11, glyphHeight - 2);
        graphics.setClip(0, y, screenWidth, glyphHeight);
        int dy = 0;
        // The grid image stacks its rows, but it is shown as one horizontal strip in which each
        // copy to the right shows the next row. dx is wrapped into (-width, 0] while dy counts the
        // rows crossed, so cell cursorCol lands at the centre.
        int dx = (screenWidth - 14 >> 1) - this.cursorCol * 14;
        while (dx < 0) {
            dx += this.letterGridImage.getWidth();
            dy += glyphHeight;
        }
        while (dx > 0) {
            dx -= this.letterGridImage.getWidth();
            dy -= glyphHeight;
        }
        if (dy < 0) {
            dy += this.letterGridImage.getHeight();
        }
        int px = dx - this.scrollOffset;
        while (px < screenWidth) {
            // Each copy is raised by py so only one grid row shows through the one-row clip. Past
            // the last row, it wraps back to the first.
            int py = dy % this.letterGridImage.getHeight();
            graphics.drawImage(this.letterGridImage, px, y - py, Graphics.TOP | Graphics.LEFT);
            dy = py + glyphHeight;
            px += this.letterGridImage.getWidth();
        }
        // The grey steps four times faster than the menu colours and reverses at 0 and 255.
        this.colorR += this.colorStepR << 2;
        if (this.colorR < 0 || this.colorR > 255) {
            this.colorStepR = -this.colorStepR;
            this.colorR += this.colorStepR << 2;
        }
        // Total cells: 14-pixel columns times glyph rows, which is 8 by 5 for the letter string
        // above.
        int modes = this.letterGridImage.getWidth() / 14 * (this.letterGridImage.getHeight() / glyphHeight);
        // Held bits 2 and 1 step the target back or forward, wrapping at the ends. They act only
        // when the strip is at rest, so a held key repeats one cell per move.
        if ((keysDown & 2) != 0 || "Nokia".compareTo("Blackberry") == 0 && (keysDown & 4) != 0) {
            if (this.scrollOffset == 0) {
                if (--this.cursorTarget == -1) {
                    this.cursorTarget = modes - 1;
                }
            }
        } else if (((keysDown & 1) != 0 || "Nokia".compareTo("Blackberry") == 0 && (keysDown & 8) != 0) && this.scrollOffset == 0) {
            ++this.cursorTarget;
            if (this.cursorTarget == modes) {
                this.cursorTarget = 0;
            }
        }
        // A newly pressed bit 16 acts on the centred cell: cell 1 finishes, cell 0 deletes, and
        // any other cell appends its character.
        if ((keysDown & ~keysDownPrev & 16) != 0) {
            if (this.cursorCol == 1) {
                this.hintImage = null;
                // Initials are left-padded with spaces to exactly three characters before saving.
                while (this.initials.length() < 3) {
                    this.initials = " " + this.initials;
                }
                this.letterGridImage = null;
                this.topScoreImage = null;
                this.initialsPromptImage = null;
                this.saveGame(0);
                this.state = 1;
                this.switchMode(10000L, 3, 2, 5);
                this.slideDirection = 1;
                this.slideOffset = -this.barHeight;
                this.mode = this.pendingMode;
                this.headerLine = this.targetHeaderLine;
                this.footerLine = this.targetFooterLine;
                this.collectGarbage();
                this.timeoutAt = System.currentTimeMillis() + 10000L;
            } else if (this.cursorCol == 0) {
                if (this.initials.length() > 1) {
                    this.initials = this.initials.substring(0, this.initials.length() - 1);
                    this.hintImage = this.buildTextImage(this.wrapText(this.initials, 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
                } else {
                    this.initials = "";
                    this.hintImage = null;
                }
            } else if (this.initials.length() < 3) {
                // Maps a cell to the letter string by adding one per row for the '\n' separators.
                // Example: cell 10 is in row 1, giving index 11, which is 'I'.
                modes = this.cursorCol * 14 / this.letterGridImage.getWidth() + this.cursorCol;
                this.initials = this.initials + "\u009e\u009dABCDEF\nGHIJKLMN\nOPQRSTUV\nWXYZÅÄÖ£\n$@^-!?*+".substring(modes, modes + 1);
                // The entered initials are shown in fixed 10-pixel cells.
                this.letterSpacing = -10;
                this.hintImage = this.buildTextImage(this.wrapText(this.initials, 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
            }
        }
    }

    /**
     * Tiles the image over the band from startY to endY, offset by scrollX and scrollY, so growing
     * offsets on each call scroll it diagonally. Leaves the clip set to the band.
     */
    public final void drawTiledBackground(Image tile, int startY, int endY) {
        int tileW = tile.getWidth();
        int tileH = tile.getHeight();
        graphics.setClip(0, startY, screenWidth, endY - startY);
        // The first row starts above the tile row that contains startY, shifted down by scrollY,
        // so the band is covered from its top. Example: tileH 16, scrollY 5, startY 40 gives -11 +
        // 32 = 21.
        int row = -(tileH - this.scrollY) + startY / tileH * tileH;
        while (row < endY) {
            int col = -this.scrollX;
            while (col < screenWidth) {
                graphics.drawImage(tile, col, row, Graphics.TOP | Graphics.LEFT);
                col += tileW;
            }
            row += tileH;
        }
    }

    /**
     * Draws state 1: a mode-dependent middle area between header and footer bars, plus each mode's
     * input. The bars slide out and back in whenever switchMode changes mode, and the mode swap
     * and page building happen while they are hidden.
     */
    private void drawGameMenu() {
        int elapsed = (int)(System.currentTimeMillis() - this.animStart);
        // Slide-out goes from 0 to -barHeight over 500 ms. Slide-in goes back to 0 over 500 ms and
        // unlocks input when it finishes.
        if (this.slideDirection < 0) {
            this.slideOffset = -this.barHeight * elapsed / 500;
            if (this.slideOffset < -this.barHeight) {
                this.slideOffset = -this.barHeight;
            }
        } else if (this.slideDirection > 0) {
            this.slideOffset = -this.barHeight - -this.barHeight * elapsed / 500;
            if (this.slideOffset >= 0) {
                this.slideOffset = 0;
                this.slideDirection = 0;
                this.inputLocked = false;
            }
        }
        // Fully hidden: the first frame here ends the slide-out. On the next frame (direction 0)
        // the pending mode, bar lines and content are applied, and the slide-in starts.
        if (this.slideOffset == -this.barHeight) {
            if (this.slideDirection == 0) {
                this.animStart = System.currentTimeMillis();
                this.headerLine = this.targetHeaderLine;
                this.footerLine = this.targetFooterLine;
                this.slideDirection = 1;
                this.mode = this.pendingMode;
                this.hintImage = null;
                if (this.pendingMode == 9) {
                    this.letterSpacing = 1;
                    this.hintImage = this.buildTextImage(this.aboutText, this.scrollIndex, Graphics.HCENTER, SudokuBoard.paletteBytes);
                    this.scrollIndex = this.nextIndex;
                    if (this.timeoutAt > System.currentTimeMillis() + 10000L) {
                        if (this.scrollIndex < 0) {
                            this.footerLine = 5;
                        } else {
                            this.footerLine = 6;
                        }
                    } else {
                        this.timeoutAt = System.currentTimeMillis() + 10000L;
                    }
                } else if (this.pendingMode == 5) {
                    this.letterSpacing = 1;
                    this.hintImage = this.buildTextImage(this.rulesText, this.scrollIndex, Graphics.HCENTER, SudokuBoard.paletteBytes);
                    this.scrollIndex = this.nextIndex;
                    if (this.timeoutAt > System.currentTimeMillis() + 10000L) {
                        if (this.scrollIndex < 0) {
                            this.footerLine = 5;
                        } else {
                            this.footerLine = 6;
                        }
                    } else {
                        this.timeoutAt = System.currentTimeMillis() + 10000L;
                    }
                } else if (this.pendingMode == 13) {
                    this.letterSpacing = 1;
                    this.scrollOffset = 0;
                    this.targetIndex = 0;
                    this.selectedIndex = 0;
                    this.scrollStart = 0L;
                    this.menuImage = this.buildTextImage(this.wrapText("Choose difficulty\nYellow belt\nGreen belt\nBlue belt\nBrown belt\nBlack belt", 128, 128), 0, Graphics.HCENTER, SudokuBoard.paletteBytes);
                    this.menuItems = SudokuBoard.beltMenuItems;
                }
            } else if (this.slideDirection < 0) {
                this.slideDirection = 0;
            }
        }
        graphics.setColor(this.colorR << 16 | this.colorG << 8 | this.colorB);
        int topY = 0;
        int botY = screenHeight;
        // topY and botY are the inner edges of the header and footer, which follow slideOffset; a
        // missing bar leaves its edge at the screen border.
        if (this.headerLine != -1) {
            topY = this.slideOffset + this.barHeight;
        }
        if (this.footerLine != -1) {
            botY = screenHeight - (this.barHeight + this.slideOffset);
        }
        // The middle area opens from its centre in proportion to how far the bars have slid in.
        // Example: barHeight 14, screen height 208 and slideOffset -7 give topY 7, botY 201, midH
        // 192, scaledH 96 and a clip from 56 to 153.
        int midH = botY - 1 - (topY + 1);
        int scaledH = midH * (this.slideOffset + this.barHeight) / this.barHeight;
        int clipTop = topY + 1 + (midH - scaledH >> 1);
        int clipBottom = clipTop + scaledH;
        if (scaledH != 0) {
            ++clipBottom;
        }
        ++this.scrollX;
        ++this.scrollY;
        this.scrollX %= this.backgroundImage.getWidth();
        this.scrollY %= this.backgroundImage.getHeight();
        this.drawTiledBackground(this.backgroundImage, topY, botY);
        if (this.mode == 1 || this.mode == 13) {
            // A centred band of the second background grows with topY, by 9 pixels on each side
            // per bar height.
            int bandHalf = topY * 9 / this.barHeight;
            this.drawTiledBackground(this.background2Image, (screenHeight >> 1) - bandHalf, (screenHeight >> 1) + bandHalf);
            graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
            // Each entry takes one button height plus 4 pixels; the selected entry sits at the
            // vertical centre.
            int lineH = this.buttonImage.getHeight() + 4;
            // One step takes 275 ms. delta is how far the list should have moved by now, and
            // movDelta is the part not yet applied. On arrival, a key still held chains straight
            // into the next step and keeps the overshoot; otherwise the scroll stops. Indexes wrap
            // between 0 and itemCount.
            if (this.scrollStart != 0L) {
                int distance = lineH * (this.targetIndex - this.selectedIndex);
                int delta = (int)((long)distance * (System.currentTimeMillis() - this.scrollStart) / 275L);
                int movDelta = delta - this.scrollOffset;
                int itemCount = this.menuItems.length / 3 - 1;
                if (this.selectedIndex < this.targetIndex) {
                    this.scrollOffset += movDelta;
                    if (this.scrollOffset >= distance) {
                        this.selectedIndex = this.targetIndex;
                        this.timeoutAt = System.currentTimeMillis() + 10000L;
                        if ((keysDown & 8) != 0) {
                            this.scrollStart = System.currentTimeMillis();
                            if (this.targetIndex < itemCount) {
                                ++this.targetIndex;
                            } else {
                                this.targetIndex = 0;
                            }
                            this.scrollOffset -= distance;
                        } else {
                            this.scrollOffset = 0;
                            this.scrollStart = 0L;
                        }
                    }
                } else if (this.selectedIndex > this.targetIndex) {
                    this.scrollOffset += movDelta;
                    if (this.scrollOffset <= distance) {
                        this.selectedIndex = this.targetIndex;
                        this.timeoutAt = System.currentTimeMillis() + 10000L;
                        if ((keysDown & 4) != 0) {
                            this.scrollStart = System.currentTimeMillis();
                            this.targetIndex = this.targetIndex > 0 ? this.targetIndex - 1 : itemCount;
                            this.scrollOffset -= distance;
                        } else {
                            this.scrollOffset = 0;
                            this.scrollStart = 0L;
                        }
                    }
                }
            }
            // Nothing is drawn while the middle area is closed, and buttons outside the clip are
            // skipped by position.
            if (clipBottom != clipTop) {
                int y = (screenHeight >> 1) - this.selectedIndex * lineH - this.scrollOffset;
                int i = 0;
                while (i < this.menuItems.length) {
                    if (y + (lineH >> 1) <= clipTop) {
                        y += lineH;
                        i += 3;
                        continue;
                    }
                    if (y - (lineH >> 1) >= clipBottom) break;
                    graphics.drawImage(this.buttonImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                    y += lineH;
                    i += 3;
                }
                // Each label is cut from menuImage: the image is shifted up by the entry's label
                // line times glyphHeight and clipped to one glyph row, trimmed where that row
                // crosses the clip edges.
                y = (screenHeight >> 1) - this.selectedIndex * lineH - this.scrollOffset - (glyphHeight >> 1);
                int i2 = 0;
                while (i2 < this.menuItems.length) {
                    if (y + glyphHeight <= clipTop) {
                        y += lineH;
                        i2 += 3;
                        continue;
                    }
                    if (y >= clipBottom) break;
                    if (y + glyphHeight > clipBottom) {
                        graphics.setClip(0, y, screenWidth, clipBottom - y);
                    } else if (y < clipTop) {
                        graphics.setClip(0, clipTop, screenWidth, y - clipTop + glyphHeight);
                    } else {
                        graphics.setClip(0, y, screenWidth, glyphHeight);
                    }
                    graphics.drawImage(this.menuImage, screenWidth >> 1, y - this.menuItems[i2] * glyphHeight, Graphics.TOP | Graphics.HCENTER);
                    y += lineH;
                    i2 += 3;
                }
            }
            // Held bits 4 and 8 start a step only when the list is at rest, and each step renews
            // the 10-second idle timeout.
            if (!this.inputLocked) {
                int itemCount = this.menuItems.length / 3 - 1;
                if ((keysDown & 4) != 0 && this.targetIndex == this.selectedIndex) {
                    this.timeoutAt = System.currentTimeMillis() + 10000L;
                    this.scrollStart = System.currentTimeMillis();
                    this.targetIndex = this.targetIndex > 0 ? this.targetIndex - 1 : itemCount;
                } else if ((keysDown & 8) != 0 && this.targetIndex == this.selectedIndex) {
                    this.timeoutAt = System.currentTimeMillis() + 10000L;
                    this.scrollStart = System.currentTimeMillis();
                    this.targetIndex = this.targetIndex < itemCount ? this.targetIndex + 1 : 0;
                }
                // A newly pressed bit 16 runs the action stored as the second value of the
                // selected entry's triple.
                if ((keysDown & ~keysDownPrev & 16) != 0) {
                    int action;
                    if ((action = this.menuItems[this.selectedIndex * 3 + 1]) == 7 || action == 18) {
                        if (action == 18) {
                            this.redrawNeeded = true;
                            this.state = 14;
                            this.letterSpacing = 1;
                            this.menuImage = this.buildTextImage(this.wrapText("Loading...", 128, textHeight), 0, Graphics.HCENTER, SudokuBoard.paletteBytes);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(this.menuImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            this.releaseImages();
                            board = action == 18 ? new SudokuBoard(this, screenWidth, screenHeight, 1, -1) : new SudokuBoard(this, screenWidth, screenHeight, 1, 0);
                            this.frameDelay = 50L;
                            return;
                        } else {
                            this.scrollIndex = 0;
                            this.switchMode(604800000L, 13, 0, -1);
                        }
                    } else if (action == 13) {
                        // Action 13 comes from the difficulty list and starts a board with the
                        // entry's third value.
                        this.redrawNeeded = true;
                        this.state = 14;
                        this.menuImage = this.buildTextImage(this.wrapText("Loading...", 128, textHeight), 0, Graphics.HCENTER, SudokuBoard.paletteBytes);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(this.menuImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        this.releaseImages();
                        this.frameDelay = 50L;
                        board = new SudokuBoard(this, screenWidth, screenHeight, 1, this.menuItems[this.selectedIndex * 3 + 2]);
                        return;
                    } else if (action == 8) {
                        // Action 8 plays the exit splashes.
                        this.startExit();
                    } else if (action == 4) {
                        // Action 4 opens the spinner screen after freeing the score, title and
                        // game-over images; they are rebuilt when it closes.
                        this.scrollIndex = 0;
                        this.switchMode(604800000L, action, this.menuItems[this.selectedIndex * 3], this.menuItems[this.selectedIndex * 3 + 2]);
                        this.highScoresImage = null;
                        this.titleImage = null;
                        this.gameOverImage = null;
                        this.hintImage = null;
                        this.collectGarbage();
                        SudokuBoard.initSpinners();
                    } else {
                        this.scrollIndex = 0;
                        this.switchMode(604800000L, action, this.menuItems[this.selectedIndex * 3], this.menuItems[this.selectedIndex * 3 + 2]);
                    }
                } else if (this.timeoutAt < System.currentTimeMillis() && this.mode != 13) {
                    // When the main menu sits idle past its timeout, the title returns and the
                    // idle cycle begins.
                    this.scrollIndex = 0;
                    this.switchMode(5500L, 6, -1, -1);
                }
            }
        } else if (this.mode == 6) {
            // On the title, any key goes to the main menu. On timeout, the first pass after the
            // splashes (introImage still set) also goes to the menu, and later passes go to the
            // instructions, so idling cycles through title, instructions, high scores and menu.
            graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
            graphics.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (!this.inputLocked) {
                if ((keysDown & ~keysDownPrev) != 0) {
                    this.introImage = null;
                    this.switchMode(10000L, 1, 1, -1);
                } else if (this.timeoutAt < System.currentTimeMillis()) {
                    if (this.introImage == null) {
                        this.switchMode(10000L, 5, 0, 5);
                    } else {
                        this.introImage = null;
                        this.switchMode(10000L, 1, 1, -1);
                    }
                }
            }
        } else if (this.mode == 5 || this.mode == 9) {
            // In the text pages, a key on the last page or during the idle cycle returns to the
            // menu; otherwise the same mode is rebuilt with the long delay, which shows the next
            // page. On timeout the next page follows, or the high scores after the last page.
            graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
            graphics.drawImage(this.hintImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (!this.inputLocked) {
                if ((keysDown & ~keysDownPrev) != 0) {
                    if (this.scrollIndex == -1 || this.timeoutAt < System.currentTimeMillis() + 10000L) {
                        this.switchMode(10000L, 1, 1, -1);
                    } else {
                        this.switchMode(604800000L, this.mode, this.headerLine, this.footerLine);
                    }
                } else if (this.timeoutAt < System.currentTimeMillis()) {
                    if (this.scrollIndex == -1) {
                        this.switchMode(5500L, 3, 2, 5);
                    } else {
                        this.switchMode(5500L, this.mode, this.headerLine, this.footerLine);
                    }
                }
            }
        } else if (this.mode == 3) {
            // Any key or the timeout returns to the main menu.
            graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
            graphics.drawImage(this.highScoresImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (!this.inputLocked) {
                if ((keysDown & ~keysDownPrev) != 0) {
                    this.switchMode(10000L, 1, 1, -1);
                } else if (this.timeoutAt < System.currentTimeMillis()) {
                    this.switchMode(10000L, 1, 1, -1);
                }
            }
        } else if (this.mode == 10) {
            graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
            graphics.drawImage(this.gameOverImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (!this.inputLocked) {
                if ((keysDown & ~keysDownPrev) != 0) {
                    this.switchMode(10000L, 1, 1, -1);
                } else if (this.timeoutAt < System.currentTimeMillis()) {
                    this.switchMode(10000L, 1, 1, -1);
                }
            }
        } else if (this.mode == 4 && !this.inputLocked) {
            // SudokuBoard draws the spinner screen, and only bit 16 leaves it. Leaving saves the
            // spinner bytes with the scores unchanged and reloads the images freed on entry.
            SudokuBoard.drawSpinner(graphics);
            if ((keysDown & ~keysDownPrev & 16) != 0) {
                this.saveGame(1);
                this.switchMode(10000L, 1, 1, -1);
                SudokuBoard.releaseSpinners();
                this.collectGarbage();
                this.highScoresImage = this.buildTextImage(this.wrapText(this.highScores, 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
                this.titleImage = this.loadImage("/Sudoku/pcg/title.png");
                this.gameOverImage = this.loadImage("/Sudoku/en/gameover.png");
            }
        }
        // The bar colour components step each frame and bounce back once they leave the range 0 to
        // 255.
        this.colorR += this.colorStepR;
        this.colorG += this.colorStepG;
        this.colorB += this.colorStepB;
        if (this.colorR < 0 || this.colorR > 255) {
            this.colorStepR = -this.colorStepR;
            this.colorR += this.colorStepR;
        }
        if (this.colorG < 0 || this.colorG > 255) {
            this.colorStepG = -this.colorStepG;
            this.colorG += this.colorStepG;
        }
        if (this.colorB < 0 || this.colorB > 255) {
            this.colorStepB = -this.colorStepB;
            this.colorB += this.colorStepB;
        }
        // Header: a tiled strip, an edge line, then one line of menuImage clipped to the visible
        // part of its row, moving with slideOffset.
        if (this.headerLine != -1 && topY != 0) {
            this.drawTiledBackground(this.background1Image, 0, topY + 1);
            graphics.drawLine(0, topY, screenWidth, topY);
            int textY = this.slideOffset + this.margin;
            int my = textY;
            int bottom = textY + glyphHeight;
            if (bottom >= 0) {
                if (my < 0) {
                    my = 0;
                }
                graphics.setClip(0, my, screenWidth, bottom - my);
                graphics.drawImage(this.menuImage, screenWidth >> 1, textY - this.headerLine * glyphHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Footer: the same layout, placed at botY and clipped to the bottom of the screen.
        if (this.footerLine != -1 && botY != screenHeight) {
            this.drawTiledBackground(this.background1Image, botY - 1, screenHeight);
            graphics.drawLine(0, botY - 1, screenWidth, botY - 1);
            int my = botY + this.margin;
            int bottom = my + glyphHeight;
            if (my < screenHeight) {
                if (bottom > screenHeight) {
                    bottom = screenHeight;
                }
                graphics.setClip(0, my, screenWidth, bottom - my);
                graphics.drawImage(this.menuImage, screenWidth >> 1, my - this.footerLine * glyphHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Starts a mode change: records the next mode and bar lines, starts the slide-out and locks
     * input. delay counts from now, so part of it passes during the two 500 ms slides unless the
     * new mode resets timeoutAt.
     */
    private void switchMode(long delay, int nextMode, int headerLine, int footerLine) {
        this.timeoutAt = System.currentTimeMillis() + delay;
        this.pendingMode = nextMode;
        this.slideDirection = -1;
        this.targetFooterLine = footerLine;
        this.targetHeaderLine = headerLine;
        this.animStart = System.currentTimeMillis();
        this.inputLocked = true;
    }

    private void loadGameData() {
        this.redrawNeeded = true;
        this.letterSpacing = 1;
        // Every instruction sentence after the first starts with '\r', so page breaks fall before
        // a sentence whenever the whole sentence fits on the next page. Both texts are wrapped to
        // the screen width and the text area height.
        this.rulesText = this.wrapText("The Sudoku board contains nine 3x3 grids in a square formation.\r Fill empty cells on the Sudoku board with numbers from 1 to 9.\r Each row AND column on the Sudoku board MUST contain all numbers from 1 to 9.\r Each 3x3 grid must also contain ALL numbers.\r The Sudoku board is solved when all numbers are CORRECTLY filled into all empty cells on the board.\r Move around the table with the Arrow keys.\r Enter numbers with the keypad keys 1 to 9.\r Toggle between pen and pencil using keypad key *.\r Keypad key 0 erases cells.\r Keypad key # for the in-game menu.\r Cheating disables the high score.", screenWidth, textHeight);
        this.aboutText = this.wrapText("Sudoku Master 2\nProduced by Larkfield\nInteractive Ltd\nwww.larkfield.example\n\u00a0 2005 Larkfield\nAll Rights Reserved", screenWidth, textHeight);
        RecordStore rs = null;
        // Reads record 1: the score text, then a count byte n and n more bytes. The bytes go from
        // index 1 of an n + 1 array whose index 0 stays zero, and that array goes to
        // loadSpinnerState.
        try {
            rs = RecordStore.openRecordStore("Sudoku2", false);
            byte[] scores = new byte[rs.getRecordSize(1)];
            rs.getRecord(1, scores, 0);
            rs.closeRecordStore();
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(scores));
            this.highScores = din.readUTF();
            int size = 1 + din.readByte();
            byte[] spinners = new byte[size];
            din.read(spinners, 1, size - 1);
            SudokuBoard.loadSpinnerState(spinners);
            din.close();
        }
        catch (RecordStoreException recordStoreException) {
            // On any store failure, for example when no store exists yet, falls back to the
            // default scores and creates the store with one record in the layout saveGame writes.
            SudokuScreen.closeStore(rs);
            this.highScores = SudokuBoard.defaultScores();
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                dout.writeUTF(this.highScores);
                dout.write(SudokuBoard.saveSpinnerState());
                byte[] buf = bout.toByteArray();
                rs = RecordStore.openRecordStore("Sudoku2", true);
                rs.addRecord(buf, 0, buf.length);
                rs.closeRecordStore();
                dout.close();
                bout.close();
            }
            catch (RecordStoreException recordStoreException2) {
                SudokuScreen.closeStore(rs);
            }
            catch (IOException iOException) {
            }
        }
        catch (IOException iOException) {
        }
        // Then builds the menu graphics and starts with no bars and input unlocked, so the title
        // shows at full size.
        this.loadAssets();
        this.footerLine = this.targetFooterLine = -1;
        this.headerLine = this.targetHeaderLine = -1;
        this.animStart = System.currentTimeMillis();
        this.slideOffset = 0;
        this.inputLocked = false;
    }

    private void loadAssets() {
        this.menuItems = mainMenuItems;
        int savedGame = 0;
        try {
            // A second record larger than one byte counts as a saved game.
            RecordStore rs = RecordStore.openRecordStore("Sudoku2", false);
            if (rs.getNumRecords() >= 2) {
                int recordSize = rs.getRecordSize(2);
                if (recordSize > 1) {
                    savedGame = 1;
                }
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException recordStoreException) {
        }
        // Without a saved game the "Resume Game" entry is dropped.
        if (savedGame == 0) {
            int[] oldItems = this.menuItems;
            // The copy is three entries shorter, which matches a list holding exactly one
            // action-18 triple.
            this.menuItems = new int[this.menuItems.length - 3];
            int idx = 0;
            int i = 0;
            while (i < oldItems.length) {
                if (oldItems[i + 1] != 18) {
                    this.menuItems[idx++] = oldItems[i + 0];
                    this.menuItems[idx++] = oldItems[i + 1];
                    this.menuItems[idx++] = oldItems[i + 2];
                }
                i += 3;
            }
        }
        // Scores use fixed 9-pixel cells. The main menu text uses 1-pixel spacing at width 160,
        // and its line order gives the label, header and footer line numbers used by the triples
        // and switchMode calls.
        this.letterSpacing = -9;
        this.highScoresImage = this.buildTextImage(this.wrapText(this.highScores, 128, textHeight), 0, Graphics.LEFT, SudokuBoard.paletteBytes);
        this.letterSpacing = 1;
        this.menuImage = this.buildTextImage(this.wrapText("Instructions\nSudoku Master 2\nHigh Scores\nBoard Skins\nNew Game\nPress any key\nNext page\nExit Game\nAbout\nResume Game\nClick to choose", 160, 128), 0, Graphics.HCENTER, SudokuBoard.paletteBytes);
        this.backgroundImage = this.loadImage("/Sudoku/pcg/bkg.png");
        this.background1Image = this.loadImage("/Sudoku/pcg/bkg1.png");
        this.background2Image = this.loadImage("/Sudoku/pcg/bkg2.png");
        this.buttonImage = this.loadImage("/Sudoku/en/button.png");
        this.titleImage = this.loadImage("/Sudoku/pcg/title.png");
        this.gameOverImage = this.loadImage("/Sudoku/en/gameover.png");
        // Ends with garbage collection and resets the list so the first entry is selected.
        this.collectGarbage();
        this.frameDelay = 50L;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.targetIndex = 0;
        this.scrollStart = 0L;
    }

    /**
     * Drops the menu graphics before a board is created, then collects garbage; loadAssets
     * rebuilds them later.
     */
    private void releaseImages() {
        this.highScoresImage = null;
        this.menuImage = null;
        this.backgroundImage = null;
        this.background1Image = null;
        this.background2Image = null;
        this.titleImage = null;
        this.gameOverImage = null;
        this.introImage = null;
        this.hintImage = null;
        this.collectGarbage();
    }

    private void drawIntro() {
        // Each timeout loads the next splash. After the last one, the startup list leads to the
        // menus through loadGameData, with 3 seconds of title, and the exit list ends the
        // application.
        if (this.timeoutAt < System.currentTimeMillis()) {
            if (this.introIndex >= this.introFrames.length) {
                if (this.introFrames == SudokuBoard.splashPaths) {
                    this.state = 1;
                    this.loadGameData();
                    this.timeoutAt = System.currentTimeMillis() + 2000L + 1000L;
                    return;
                }
                this.host.EndApp();
                return;
            }
            this.introImage = this.loadImage(this.introFrames[this.introIndex]);
            ++this.introIndex;
            // Each splash stays for a fixed delay, and the last one is cut 500 ms short.
            if ("Nokia".compareTo("T610") == 0) {
                this.timeoutAt = System.currentTimeMillis() + 1000L;
            } else {
                this.timeoutAt = System.currentTimeMillis() + 2000L;
            }
            if (this.introIndex >= this.introFrames.length) {
                this.timeoutAt -= 500L;
            }
        }
        // Splashes are drawn centred on a white screen.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.introImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    static {
        // Seven triples of label line, action and extra value. loadAssets removes the first one
        // (action 18) when no saved game exists.
        mainMenuItems = new int[]{9, 18, -1, 4, 7, -1, 0, 5, 5, 2, 3, 5, 3, 4, 10, 8, 9, 5, 7, 8, -1};
    }
}
