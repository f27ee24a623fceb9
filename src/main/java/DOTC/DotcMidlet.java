package DOTC;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DotcGameCanvas;

/**
 * The MIDlet the phone starts. It shows the one game canvas, which runs the whole game.
 */
public class DotcMidlet extends MIDlet {

   public Display display = null;
   private DotcGameCanvas canvas = null;

   /**
    * startApp runs again after a pause; the canvas is built only on the first run.
    */
   protected void startApp() {
      if(this.canvas == null) {
         this.display = Display.getDisplay(this);
         this.canvas = new DotcGameCanvas(this);
      }

      this.display.setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void quit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
