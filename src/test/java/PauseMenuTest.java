/*
 * Pauses and resumes the MIDlet in the middle of a quick game, the way the platform does. It then
 * checks that the pause menu (gameState 8) comes up and takes keys at once, that it can continue
 * the match, and that it can leave the match through a confirm prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest {

    @Test
    public void aRestoreOpensItThenContinueThenBackToTheMainMenuWithItsConfirm() throws Exception {
        Emulator.start("memory");
        Emulator.quickGame();
        // the emulator's window minimised and restored
        MIDletBridge.getMIDletAccess().pauseApp();
        // The one-second gap leaves the game paused for a while before startApp runs.
        Thread.sleep(1000);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitFor("gameState", 8, 2000);
        Emulator.key(Emulator.DOWN);
        assertEquals("the menu answers at once", 1, Emulator.getInt("listCursor"));
        Emulator.key(Emulator.UP);
        Emulator.open("pauseMenuItems", 53, 7);
        assertEquals(2, Emulator.getInt("matchState"));

        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 8, 2000);
        Emulator.open("pauseMenuItems", 24, 10);
        assertEquals(78, Emulator.getInt("promptMessage"));
        Emulator.key(Emulator.SOFT_LEFT);
        // The wait is longer here than for the other state changes.
        Emulator.waitFor("gameState", 3, 10000);
    }
}
