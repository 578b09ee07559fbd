/*
 * Boots the MIDlet, reaches the main menu and checks that its entries are drawn and that the
 * cursor starts on the entry whose message is "Quick game". It then replaces the game's resource
 * stream with one that returns at most three bytes per read, to check that the read routine
 * gathers a whole buffer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void loadsItsDataAndReachesTheMainMenu() throws Exception {
        Emulator.start("memory");
        Emulator.waitFor("gameState", 2, 20000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 3, 2000);
        BufferedImage screen = Emulator.screen();
        int painted = 0;
        // Counts the pixels in rows 70 to 109 whose colour differs from the top-left corner; more
        // than 100 of them count as painted menu text.
        for (int y = 70; y < 110; y++) {
            for (int x = 0; x < 128; x++) {
                painted += screen.getRGB(x, y) != screen.getRGB(0, 0) ? 1 : 0;
            }
        }
        assertTrue("the menu's entries are painted", painted > 100);
        String[] messages = (String[]) Emulator.get("messages");
        byte[] items = (byte[]) Emulator.get("mainMenuItems");
        // The list holds item codes, and each code indexes the messages table.
        assertEquals("Quick game", messages[items[Emulator.getInt("listCursor")]]);

        byte[] pack = {1, 2, 3, 4, 5, 6, 7, 8};
        // Reads are capped at three bytes, so eight bytes arrive as 3 + 3 + 2 and only a routine
        // that loops until full gets them all.
        Emulator.set("resourceStream", new DataInputStream(new ByteArrayInputStream(pack) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        }));
        byte[] read = new byte[pack.length];
        Emulator.call("read", (Object) read);
        assertArrayEquals("a pack that arrives in parts is read whole", pack, read);
        // The planted stream is cleared after the read.
        Emulator.set("resourceStream", null);
    }
}
