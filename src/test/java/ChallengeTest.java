/*
 * Starts a challenge game from the menus and checks the rack it sets up and the lives it gives. A
 * gutter ball must fail the try, cost one life and restart the stage from its first attempt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {

    @Test
    public void aRackIsSetAndAMissedBallCostsALife() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
        Emulator.open("mainMenuItems", 29, 23);
        Emulator.open("challengeMenuItems", 48, 20);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 7, 20000);
        Emulator.waitForMatch(2, 20000);
        assertEquals(2, Emulator.getInt("gameMode"));
        int rack = Emulator.getInt("standingPins");
        // A partial rack is neither empty (0) nor has all ten low bits set (1023).
        assertTrue("a partial rack is set up", rack != 0 && rack != 1023);
        int lives = Emulator.getInt("triesLeft");
        assertEquals(3, lives);

        // Power 0 and sweep 0 give the ball that outcome code 60 must report as a failed try.
        Emulator.bowl(0, 0);
        assertEquals("the gutter ball fails the try", 60, Emulator.getInt("outcomeCode"));
        assertEquals(lives - 1, Emulator.getInt("triesLeft"));
        Emulator.waitForMatch(2, 20000);
        assertEquals("the stage starts again", 0, Emulator.getInt("attemptIndex"));
    }
}
