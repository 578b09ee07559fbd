/*
 * Checks that a four-key sequence typed in the main menu widens the character mask from 3 to 255
 * and sets every venue's lock byte to -1, with all bits set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void starPoundPoundStarInTheMainMenuUnlocksEverything() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
        assertEquals(3, Emulator.getInt("bowlerUnlockMask"));
        Emulator.keys(Emulator.STAR, Emulator.POUND, Emulator.POUND, Emulator.STAR);
        assertEquals(255, Emulator.getInt("bowlerUnlockMask"));
        // Every venue byte is checked, so a single venue left locked fails the test.
        for (byte venue : (byte[]) Emulator.get("venueLockBits")) {
            assertEquals(-1, venue);
        }
    }
}
