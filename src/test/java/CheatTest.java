import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void starPoundPoundStarInTheMainMenuUnlocksEverything() throws Exception {
        Emulator.start("memory");
        Emulator.mainMenu();
        assertEquals(3, Emulator.getInt("lockMaskLow"));
        Emulator.keys(Emulator.STAR, Emulator.POUND, Emulator.POUND, Emulator.STAR);
        assertEquals(255, Emulator.getInt("lockMaskLow"));
        for (byte venue : (byte[]) Emulator.get("lineBuffer")) {
            assertEquals(-1, venue);
        }
    }
}
