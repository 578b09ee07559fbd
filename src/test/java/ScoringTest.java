/*
 * Tests frame scoring without rolling a ball. Before each test the board is reset. Each roll
 * clears bits from the standing-pin mask directly and then calls resolveTurn. Totals and the ball
 * index are read from player 0's slots.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Frame scoring as the match does it: each roll goes through resolveTurn with the pin masks. */
public class ScoringTest {

    @Before
    public void newGame() throws Exception {
        Emulator.local();
        Emulator.set("hudLabels", new String[88]);
        Emulator.set("bonusTable", new short[0]);
        Emulator.set("introState", 1);
        Emulator.set("gameMode", 0);
        // The fields above are set before resetBoard runs.
        Emulator.call("resetBoard");
    }

    /** Knocks down the given number of the pins still standing. */
    private static void roll(int pins) throws Exception {
        // loadFrame runs first so that standingPins is read after the frame has been loaded.
        Emulator.call("loadFrame");
        int standing = Emulator.getInt("standingPins");
        // The mask before the roll is saved, so both the before and after masks are in place when
        // resolveTurn runs.
        Emulator.set("pinsBefore", standing);
        // Clears the lowest standing bits first. For example, with 1023 standing, roll(3) clears
        // bits 0 to 2 and leaves 1016. If more pins are asked for than are standing, only the
        // standing ones go.
        for (int bit = 0; pins > 0 && bit < 10; bit++) {
            if ((standing & 1 << bit) != 0) {
                standing &= ~(1 << bit);
                pins--;
            }
        }
        Emulator.set("standingPins", standing);
        Emulator.call("resolveTurn");
    }

    private static int total() throws Exception {
        return ((short[]) Emulator.get("frameTotal"))[0];
    }

    private static int ballIndex() throws Exception {
        return ((byte[]) Emulator.get("rollIndex"))[0];
    }

    @Test
    public void openFramesAddUpAndTheGameEndsAfterTwentyBalls() throws Exception {
        for (int frame = 0; frame < 10; frame++) {
            roll(3);
            roll(4);
        }
        assertEquals(70, total());
        // At the end of the game the index reads 24, whether that took 20 balls here or 12 in the
        // perfect game.
        assertEquals(24, ballIndex());
    }

    @Test
    public void strikeAndSpareTakeTheirBonusBalls() throws Exception {
        roll(10);
        // A strike takes the index straight to 2, skipping the frame's second ball.
        assertEquals(2, ballIndex());
        roll(3);
        roll(4);
        // The strike scores 10 plus the next two balls, 3 and 4, making 17; the open frame adds 7,
        // for 24.
        assertEquals(24, total());
        roll(7);
        roll(3);
        roll(5);
        roll(0);
        // The spare scores 7 + 3 plus the next ball, 5, making 15; the open frame 5 + 0 adds 5.
        assertEquals(24 + 15 + 5, total());
    }

    @Test
    public void tenthFrameGivesExtraBallsOnlyAfterStrikeOrSpare() throws Exception {
        for (int frame = 0; frame < 9; frame++) {
            roll(0);
            roll(0);
        }
        // A spare in the tenth frame earns a third ball, so the frame scores 10 + 5 = 15.
        roll(7);
        roll(3);
        roll(5);
        assertEquals(15, total());
        assertEquals(24, ballIndex());

        // newGame is called directly because @Before runs only once per test method.
        newGame();
        for (int frame = 0; frame < 9; frame++) {
            roll(0);
            roll(0);
        }
        roll(3);
        roll(4);
        assertEquals(7, total());
        assertEquals(24, ballIndex());
    }

    @Test
    public void twelveStrikesMakeAPerfectGame() throws Exception {
        for (int ball = 0; ball < 12; ball++) {
            roll(10);
        }
        // Each of the ten frames scores a strike plus two bonus strikes, 30, giving 300.
        assertEquals(300, total());
        assertEquals(24, ballIndex());
    }
}
