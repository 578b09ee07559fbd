import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void continueThenBackToTheMainMenuWithItsConfirm() throws Exception {
        Emulator.start("memory");
        Emulator.quickGame();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 8, 2000);
        Emulator.choose("defaultSave", 53);
        Emulator.waitFor("gameState", 7, 2000);
        assertEquals(2, Emulator.getInt("lastDirection"));

        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 8, 2000);
        Emulator.choose("defaultSave", 24);
        Emulator.waitFor("gameState", 10, 2000);
        assertEquals(78, Emulator.getInt("exitCode"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("gameState", 3, 10000);
    }
}
