import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void loadsItsDataAndReachesTheMainMenu() throws Exception {
        Emulator.start("memory");
        Emulator.waitFor("gameState", 2, 20000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("gameState", 3, 2000);
        String[] messages = (String[]) Emulator.get("messages");
        byte[] items = (byte[]) Emulator.get("defaultData");
        assertEquals("Quick game", messages[items[Emulator.getInt("cursorPos2")]]);
    }
}
