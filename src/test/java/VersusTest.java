/*
 * Starts a match between one player and the computer through the menus and bowls the player's
 * first frame. It then presses no keys and waits until the second player's rollIndex shows a
 * finished frame and the turn returns to player 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersusTest {

    @Test
    public void theComputerTakesItsTurnWithoutKeys() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
        Emulator.open("mainMenuItems", 28, 19);
        Emulator.open("versusMenuItems", 41, 20);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 21, 2000);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 7, 20000);
        assertEquals(1, Emulator.getInt("gameMode"));
        assertEquals(2, Emulator.getInt("playerCount"));

        Emulator.bowl(70, 32);
        // A rollIndex of 1 means one ball has been bowled in the frame, so a second ball follows;
        // after a strike the index is already 2.
        if (((byte[]) Emulator.get("rollIndex"))[0] == 1) {
            Emulator.bowl(70, 32);
        }
        // Polls rollIndex[1], the second player's slot, every 100 ms for up to 30 seconds; the
        // assertion below reports the timeout.
        long end = System.currentTimeMillis() + 30000;
        while (((byte[]) Emulator.get("rollIndex"))[1] < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("the computer bowled its frame", ((byte[]) Emulator.get("rollIndex"))[1] >= 2);
        Emulator.waitForMatch(2, 20000);
        assertEquals("the turn is back with the player", 0, Emulator.getInt("currentPlayer"));
    }
}
