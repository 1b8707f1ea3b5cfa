/*
 * Turns device key events into a bit mask of logical keys for the engine, and hands drawing to the
 * engine's render method. Both key handlers update the engine's keysRaw, keysNew and painted
 * fields while holding this canvas's lock. Devices without double buffering draw through an
 * off-screen image. Hiding the canvas pauses the engine and showing it resumes.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
   private SudokuScreen engine;
   private Image buffer;
   private Graphics bufferGraphics;

   public GameCanvas(SudokuScreen engine) {
      this.engine = engine;
   }

   public final void paint(Graphics graphics) {
      // Render off-screen first when the device does not double buffer
      if(!SudokuScreen.gameCanvas.isDoubleBuffered()) {
         // The buffer is created on the first paint, sized to SudokuScreen's screen dimensions,
         // and reused after that.
         if(this.buffer == null) {
            this.buffer = Image.createImage(SudokuScreen.screenWidth, SudokuScreen.screenHeight);
            this.bufferGraphics = this.buffer.getGraphics();
         }

         this.engine.render(this.bufferGraphics);
         graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
         this.engine.render(graphics);
      }

   }

   public final void keyPressed(int keyCode) {
      // Every key press feeds the seed, including keys that map to no bit.
      SudokuScreen.mixSeed(keyCode);
      // Translate the key code into a bit mask of logical keys
      int keys = 0;
      if(keyCode == SudokuScreen.rightSoftKeyAlt) {
         keys = 256;
      }

      if(keyCode == SudokuScreen.leftSoftKeyAlt) {
         keys |= 32;
      }

      switch(keyCode) {
      case -7:
         keys |= 256;
         break;
      case -6:
         keys |= 32;
         break;
      case -5:
         keys |= 16;
         break;
      case Canvas.KEY_STAR:
         keys |= 512;
         break;
      // Digit n sets bit 4096 << n, so 9 gives 2097152. Digits 2, 4, 6, 8 and 5 also set the
      // direction and select bits, and 0 also sets 128.
      case Canvas.KEY_NUM0:
         keys |= 128;
         keys |= 4096;
         break;
      case Canvas.KEY_NUM1:
         keys |= 8192;
         break;
      case Canvas.KEY_NUM2:
         keys |= 4;
         keys |= 16384;
         break;
      case Canvas.KEY_NUM3:
         keys |= 32768;
         break;
      case Canvas.KEY_NUM4:
         keys |= 2;
         keys |= 65536;
         break;
      case Canvas.KEY_NUM5:
         keys |= 16;
         keys |= 131072;
         break;
      case Canvas.KEY_NUM6:
         keys |= 1;
         keys |= 262144;
         break;
      case Canvas.KEY_NUM7:
         keys |= 524288;
         break;
      case Canvas.KEY_NUM8:
         keys |= 8;
         keys |= 1048576;
         break;
      case Canvas.KEY_NUM9:
         keys |= 2097152;
         break;
      default:
         // Game actions are checked only for codes not matched above.
         switch(this.getGameAction(keyCode)) {
         case Canvas.UP:
            keys |= 4;
            break;
         case Canvas.LEFT:
            keys |= 2;
            break;
         case Canvas.RIGHT:
            keys |= 1;
            break;
         case Canvas.DOWN:
            keys |= 8;
            break;
         case Canvas.FIRE:
            keys |= 16;
         }
      }

      synchronized(this) {
         this.engine.keysRaw = keys;
         // If painted is set, the new mask replaces the old one. Otherwise it is ORed in, so
         // presses made before painted is set again are kept.
         if(this.engine.painted) {
            this.engine.keysNew = keys;
         } else {
            this.engine.keysNew |= keys;
         }

         this.engine.painted = false;
      }
   }

   public final void keyReleased(int keyCode) {
      synchronized(this) {
         // A press whose release comes before painted is set again stays in keysNew.
         if(this.engine.painted) {
            this.engine.keysNew = 0;
         }

         this.engine.keysRaw = 0;
         this.engine.painted = false;
      }
   }

   public final void hideNotify() {
      this.engine.setPaused(true);
   }

   public final void showNotify() {
      this.engine.setPaused(false);
   }
}
