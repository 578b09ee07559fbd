/*
 * Lifecycle entry point that builds one shared GameCanvas on first start, shows it, and passes
 * pause and resume to the canvas's hide and show notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMBO2 extends MIDlet {
   public static Display display;
   public static GloftMBO2 instance;
   public static boolean created = false;

   public GloftMBO2() {
      created = true;
      instance = this;
   }

   public final void pauseApp() {
      GameCanvas.instance.hideNotify();
   }

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public final void startApp() {
      // Guard so the display, canvas and thread are created once; a restart after a pause reuses
      // them.
      if(GameCanvas.instance == null) {
         display = Display.getDisplay(this);
         GameCanvas.instance = new GameCanvas();
         GameCanvas.instance.startThread();
      }

      display.setCurrent(GameCanvas.instance);
      GameCanvas.instance.showNotify();
   }
}
