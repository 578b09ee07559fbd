import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside promotion catalogue that shows other products and can open a web link
 * (platformUrl). The service is not rebuilt: the catalogue is reported available, shows a blank
 * page, ignores its keys and can be left again (mode is not 0 once it is set up).
 */
public class GameEngine {

    public static boolean available = true;
    public static String platformUrl;
    public static int mode;

    public static void init(MIDlet midlet) {
        mode = 1;
    }

    public static void setup(String text, int step) {
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    public static void handleKey(int key) {
    }
}
