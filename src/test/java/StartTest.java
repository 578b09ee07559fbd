import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsAndPaintsItsFirstFrames() throws Exception {
        Emulator.start("memory");
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.getInt("frameCounter") < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("frames are painted", Emulator.getInt("frameCounter") >= 5);
        assertTrue("the logo state has been left", Emulator.getInt("gameState") != 0);
    }
}
