/*
 * Sets up a two-player versus game in which each player picks a different character. Each player
 * then bowls two gutter balls in turn, and the test checks that play comes back to the first
 * player in the next frame.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HotSeatTest {

    @Test
    public void twoPlayersPickNameAndBowlInTurn() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
        Emulator.open("mainMenuItems", 28, 19);
        Emulator.open("versusMenuItems", 42, 22);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        // The two FIRE presses confirm the first player's pick, so the picker moves on to index 1.
        Emulator.waitFor("currentIndex", 1, 2000);
        // RIGHT moves the second player one character along, which is why that player's pick is 1
        // and not 0.
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 7, 20000);
        assertEquals(3, Emulator.getInt("gameMode"));
        assertEquals(2, Emulator.getInt("playerCount"));
        byte[] picks = (byte[]) Emulator.get("playerBowlers");
        assertEquals(0, picks[0]);
        assertEquals(1, picks[1]);

        // Two balls end a player's frame, so the turn has to pass from player 0 to player 1 and
        // back.
        for (int player = 0; player < 2; player++) {
            Emulator.waitForMatch(2, 20000);
            assertEquals(player, Emulator.getInt("currentPlayer"));
            Emulator.bowl(0, 0);
            Emulator.bowl(0, 0);
        }
        Emulator.waitForMatch(2, 20000);
        assertEquals(0, Emulator.getInt("currentPlayer"));
        // After both players finish frame 0, play comes back to player 0 in frame 1.
        assertEquals(1, Emulator.getInt("currentFrame"));
    }
}
