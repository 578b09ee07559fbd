/*
 * Tests the mission condition check directly on the game's statics. The @Before method plants a
 * one-mission table and a data buffer, and setMission has to derive three conditions from it. Each
 * test then fakes a finished game by writing the mission-game flag, both totals and the money, and
 * calls the check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Mission conditions checked after a career game: met and not met. */
public class MissionConditionsTest {

    @Before
    public void missionTable() throws Exception {
        Emulator.local();
        // The 70-byte buffer is set first and left empty; setMission then reads the 22-byte
        // mission record set below.
        Emulator.set("dataBuffer", new byte[70]);
        byte[] mission = new byte[22];
        mission[1] = 1;
        mission[4] = 1;
        mission[6] = 100;
        mission[7] = 2;
        mission[9] = 2;
        mission[10] = 0;
        mission[13] = mission[15] = mission[17] = -1;
        Emulator.set("missionData", mission);
        Emulator.set("missionCount", 1);
        Emulator.call("setMission", 0);
        assertEquals(3, Emulator.getInt("conditionCount"));
    }

    private static void game(boolean missionGame, int score, int opponent, int money) throws Exception {
        Emulator.set("missionGame", missionGame);
        // Entry 0 holds the player's total and entry 1 the opponent's.
        short[] totals = (short[]) Emulator.get("frameTotal");
        totals[0] = (short) score;
        totals[1] = (short) opponent;
        Emulator.set("money", money);
    }

    private static boolean met(int slot) throws Exception {
        // A condition slot counts as met when its 0x80 bit is set.
        return (((byte[]) Emulator.get("conditions"))[slot] & 0x80) != 0;
    }

    @Test
    public void conditionsAreMetOneByOneAndStayMet() throws Exception {
        // 120 against 90 with 1000 money meets slots 0 and 2 but not slot 1, so the check does not
        // return TRUE yet.
        game(true, 120, 90, 1000);
        assertFalse(Boolean.TRUE.equals(Emulator.call("checkMissionConditions", 0)));
        assertTrue(met(0));
        assertFalse(met(1));
        assertTrue(met(2));
        // This game scores 50 against 90 but raises the money to 2500. It only meets slot 1, yet
        // the check returns TRUE because slots 0 and 2 stay met from the first game.
        game(true, 50, 90, 2500);
        assertTrue(Boolean.TRUE.equals(Emulator.call("checkMissionConditions", 0)));
    }

    @Test
    public void gamesOtherThanTheMissionsCountOnlyForMoney() throws Exception {
        // A non-mission game meets neither slot, even with a winning score of 200 against 10.
        game(false, 200, 10, 0);
        assertFalse(Boolean.TRUE.equals(Emulator.call("checkMissionConditions", 0)));
        assertFalse(met(0));
        assertFalse(met(2));
        // A mission game lost 99 to 120 meets neither slot either.
        game(true, 99, 120, 0);
        Emulator.call("checkMissionConditions", 0);
        assertFalse(met(0));
        assertFalse(met(2));
    }
}
