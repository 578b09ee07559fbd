import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void continueThenBackToTheMainMenuWithItsConfirm() throws Exception {
        Emulator.start("memory");
        Emulator.quickGame();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 8, 2000);
        Emulator.open("defaultSave", 53, 7);
        assertEquals(2, Emulator.getInt("lastDirection"));

        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 8, 2000);
        Emulator.open("defaultSave", 24, 10);
        assertEquals(78, Emulator.getInt("exitCode"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 3, 10000);
    }
}
