/*
 * Drives the career hub's side pages in the emulator. Each RIGHT press advances the hub's phase to
 * the next page, and on each page the test checks the statics that spending points, choosing a
 * ball and viewing statistics change. It starts and ends on the venue list, comparing one screen
 * pixel across the two visits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The hub's side pages: profile points spent and saved, ball choice, statistics, then the venue list again. */
public class CareerPagesTest {

    /**
     * Fails unless a single RIGHT press reaches the given phase within two seconds, so the pages
     * have to be visited in the order 9, 10, 11.
     */
    private static void page(int phase) throws Exception {
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor("phase", phase, 2000);
    }

    @Test
    public void profilePointsBallAndStatistics() throws Exception {
        Emulator.start("memory");
        Emulator.newCareer();
        Emulator.toVenueList();
        Thread.sleep(300);
        // The pixel at (64,40) must differ from the one at (10,40), so it is part of a picture and
        // not plain background; it is kept to recognise the venue list when it returns.
        int venuePicture = Emulator.screen().getRGB(64, 40);
        assertNotEquals("a venue picture on screen", Emulator.screen().getRGB(10, 40), venuePicture);
        // Points are written straight into the static so the profile page has five to spend.
        Emulator.set("bonusPoints", 5);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("phase", 4, 2000);

        page(9);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.DOWN);
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT);
        // Two RIGHT presses on the first skill take 5 − 2 = 3 points; after the confirm,
        // statPrimary holds the 2 spent and bonusPoints the 3 left.
        assertEquals(3, Emulator.getInt("savedBonusPoints"));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("two points spent on the first skill", 2, Emulator.getInt("statPrimary"));
        assertEquals(3, Emulator.getInt("bonusPoints"));

        page(10);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(1, Emulator.getInt("selectedOption"));
        assertEquals(1, Emulator.getInt("confirmedOption"));

        page(11);
        assertNotNull(((String[]) Emulator.get("statValues"))[0]);
        assertEquals(0, Emulator.getInt("rankTier"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("phase", 0, 2000);
        Thread.sleep(300);
        assertEquals("the venue picture again", venuePicture, Emulator.screen().getRGB(64, 40));
    }
}
