/*
 * Visits pages of the main menu in one emulator started once for the class. The tests run in name
 * order, a to d, and each returns to the menu (state 3) with the right soft key, so the next test
 * starts from the menu. The exit test runs last because it leaves the game exiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.jar.JarFile;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pages of the main menu: help and about, records, the catalogue, exit. Each returns to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
    }

    private static void open(int item, int state) throws Exception {
        Emulator.open("mainMenuItems", item, state);
    }

    private static void back() throws Exception {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("gameState", 3, 2000);
    }

    @Test
    public void a_helpScrollsAndAboutShowsTheMidletVersion() throws Exception {
        open(33, 17);
        // Holding DOWN for 600 ms has to move the help text's scroll offset above zero.
        Emulator.hold(Emulator.DOWN, 600);
        assertTrue("the help text scrolls", Emulator.getInt("textScrollY") > 0);
        back();
        open(34, 18);
        String version;
        // The version is read from the manifest of the same jar the emulator runs, so the about
        // text is checked against the version that was built.
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        String about = ((String[]) Emulator.get("hints"))[6];
        assertTrue(about, about.contains(version));
        // The about text must contain neither marker string, only the filled-in version.
        assertTrue(about, !about.contains("XXXX") && !about.contains("AAAA"));
        back();
    }

    @Test
    public void b_recordsTableStartsEmpty() throws Exception {
        open(31, 26);
        short[] scores = (short[]) Emulator.get("recordScores");
        // Seven entries, each -1 in a table that starts empty.
        assertEquals(7, scores.length);
        for (short score : scores) {
            assertEquals(-1, score);
        }
        back();
    }

    @Test
    public void c_catalogueOpensAndTheRightSoftKeyLeadsBack() throws Exception {
        open(30, 15);
        back();
    }

    @Test
    public void d_exitAsksAndQuitsOnYes() throws Exception {
        open(35, 10);
        // The exit page shows prompt message 76 and must go back to the menu on the right soft key
        // before the test opens it again.
        assertEquals(76, Emulator.getInt("promptMessage"));
        back();
        open(35, 10);
        // The left soft key answers yes, which sets the exiting flag.
        Emulator.key(Emulator.SOFT_LEFT);
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Emulator.get("exiting"));
    }
}
