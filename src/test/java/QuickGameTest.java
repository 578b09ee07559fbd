/*
 * Plays a quick game through the menus with replays set to 0, bowls the first frame and checks its
 * score. It then enters a key sequence that brings the match to state 9. Finally it checks that
 * the final total and the player's name land in the first row of the records table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest {

    @Test
    public void aFrameIsBowledScoredAndTheGameEndsInTheRecordsTable() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
        Emulator.open("mainMenuItems", 32, 16);
        // replaySetting advances at each choice and wraps, so choosing until it reads 0 works from
        // any starting value.
        while (Emulator.getInt("replaySetting") != 0) {
            Emulator.choose("optionsMenuItems", 70);
        }
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("gameState", 3, 2000);
        Emulator.open("mainMenuItems", 25, 20);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 7, 20000);
        int[] rackX = (int[]) Emulator.get("rackScreenX");
        assertTrue("a back-row pin stands nearer the middle than a second-row pin at the same x", rackX[9] < rackX[3]);

        Emulator.bowl(70, 32);
        byte[][] pins = (byte[][]) Emulator.get("frameScores");
        assertTrue("a straight ball knocks pins down", pins[0][0] > 0);
        // A second ball is bowled only if the first knocked down fewer than 10 pins.
        if (pins[0][0] < 10) {
            Emulator.bowl(70, 32);
        }
        Emulator.waitForMatch(1, 10000);
        // rollIndex reaches 2 once the first frame is over; ScoringTest shows a strike moves it
        // there in one ball.
        assertEquals(2, ((byte[]) Emulator.get("rollIndex"))[0]);
        assertEquals(pins[0][0] + pins[0][1], ((short[]) Emulator.get("frameTotal"))[0]);

        Emulator.waitForMatch(2, 10000);
        Thread.sleep(800);
        Emulator.keys(Emulator.STAR, '0', '7', '9');
        Emulator.waitForMatch(9, 5000);
        short total = ((short[]) Emulator.get("frameTotal"))[0];
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertEquals("a new record", 1, Emulator.getInt("phase"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 3, 20000);
        // total was read before the FIRE presses, so this checks that the recorded score is the
        // match total.
        assertEquals(total, ((short[]) Emulator.get("recordScores"))[0]);
        assertEquals(((String[]) Emulator.get("playerNames"))[0], ((String[]) Emulator.get("recordNames"))[0]);
    }
}
