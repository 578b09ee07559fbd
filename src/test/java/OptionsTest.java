/*
 * Drives the options screen of a game running in the emulator with in-memory storage. It toggles
 * sound twice and cycles the replay setting, then opens the data-reset prompt twice, refusing it
 * the first time and accepting it the second. The game fields are checked after each step. All
 * steps share one running game, so each check depends on the state the step before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundReplaySettingAndDataResetWithItsConfirm() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
        Emulator.open("mainMenuItems", 32, 16);

        Emulator.choose("optionsMenuItems", 52);
        assertEquals(Boolean.TRUE, Emulator.get("soundSetting"));
        assertEquals("the menu tune plays", 0, Emulator.getInt("currentSound"));
        Emulator.choose("optionsMenuItems", 52);
        assertEquals(Boolean.FALSE, Emulator.get("soundSetting"));

        int replay = Emulator.getInt("replaySetting");
        Emulator.choose("optionsMenuItems", 70);
        // replaySetting advances one step per choice through three values and wraps, so from 2 the
        // next choice gives 0.
        assertEquals((replay + 1) % 3, Emulator.getInt("replaySetting"));

        Emulator.open("optionsMenuItems", 59, 10);
        assertEquals(60, Emulator.getInt("promptMessage"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("gameState", 16, 2000);
        // The refused prompt leaves the incremented value in place, which is what makes the
        // accepted reset below observable.
        assertEquals("no keeps the data", (replay + 1) % 3, Emulator.getInt("replaySetting"));
        Emulator.open("optionsMenuItems", 59, 10);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 25, 2000);
        // After the accepted reset the value is 1, whatever the earlier choices set it to.
        assertEquals("the reset restores the replay setting", 1, Emulator.getInt("replaySetting"));
        // Two right soft keys step back out, first to gameState 16 and then to 3; each wait has to
        // finish before the next key is sent.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("gameState", 16, 2000);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("gameState", 3, 2000);
    }
}
