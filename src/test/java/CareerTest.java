/*
 * Plays a career from profile creation to a completed first mission in the emulator. It checks the
 * new profile's statics, plays a match to its end with a key sequence, steps through the reward
 * pages, and then checks the conditions, venue lock bits and character mask before the mission
 * index advances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {

    @Test
    public void newProfileThenAMissionPlayedCompletedAndRewarded() throws Exception {
        Emulator.start("memory");
        Emulator.newCareer();
        assertEquals(1, Emulator.getInt("careerStarted"));
        assertEquals(1, Emulator.getInt("profileBowler"));
        // newCareer types 2,2,2 then 3,3 by multi-tap; three presses cycle a→b→c and two give d→e,
        // so the name is "ce" padded with spaces to six characters.
        assertEquals("ce    ", Emulator.get("profileName"));
        assertEquals(0, Emulator.getInt("missionIndex"));

        Emulator.toVenueList();
        assertEquals("the list opens on the mission's venue", 1, Emulator.getInt("currentVenue"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 7, 20000);
        // FIRE is pressed until aiming begins (matchState 2), at most 20 times with 300 ms between
        // presses, so the loop cannot hang.
        for (int line = 0; line < 20 && Emulator.getInt("matchState") != 2; line++) {
            Emulator.key(Emulator.FIRE);
            Thread.sleep(300);
        }
        Emulator.waitFor("matchState", 2, 20000);
        // This key sequence, pressed while aiming, has to bring the match to state 9, where
        // rewards are counted.
        Emulator.keys(Emulator.STAR, '0', '7', '9');
        Emulator.waitFor("matchState", 9, 5000);
        assertTrue(Emulator.getInt("rewardCount") > 0);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("phase", 2, 2000);
        // Up to three FIRE presses, and only while the game is still in the match state (7).
        for (int page = 0; page < 3 && Emulator.getInt("gameState") == 7; page++) {
            Emulator.key(Emulator.FIRE);
        }
        Emulator.waitFor("gameState", 105, 20000);
        Emulator.waitFor("phase", 5, 2000);
        // The 0x80 bit is the met flag, as MissionConditionsTest reads it.
        assertEquals((byte) 0x81, ((byte[]) Emulator.get("conditions"))[0]);
        byte[] locks = (byte[]) Emulator.get("venueLockBits");
        assertEquals("venue 1 option 1 unlocked", 3, locks[1] & 7);
        assertEquals("venue 2 option 0 unlocked", 1, locks[2] & 7);
        assertEquals("character 2 revealed", 7, Emulator.getInt("bowlerUnlockMask") & 7);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("missionIndex", 1, 2000);
    }
}
