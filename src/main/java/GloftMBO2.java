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
      c.a_4.b();
   }

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public final void startApp() {
      // startApp also runs after each resume, so this setup happens only on the first call.
      if(c.a_4 == null) {
         display = Display.getDisplay(this);
         c.a_4 = new c();
         c.a_4.d();
      }

      // Runs on every start, including resumes.
      display.setCurrent(c.a_4);
      c.a_4.c();
   }
}
