/*
 * Tests multi-tap name entry by calling typeNameChar once per simulated frame. Each call reads the
 * key bits planted in keysPressed and returns the six-character name with the edit applied. The
 * returned name is fed into the next frame, so letters build up across calls.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Multi-tap name entry: typeNameChar with the keys of one frame in keysPressed. */
public class NameEntryTest {

    /**
     * These are bits of keysPressed, not the emulator's key codes.
     */
    private static final int KEY_2 = 64, KEY_3 = 128, LEFT = 4, RIGHT = 8;

    /**
     * A six-space buffer; each frame replaces it with the name that typeNameChar returns.
     */
    private String name = "      ";

    @Before
    public void start() throws Exception {
        Emulator.local();
        Emulator.call("setNameText", "");
    }

    private void frame(int keys) throws Exception {
        Emulator.set("keysPressed", keys);
        name = (String) Emulator.call("typeNameChar", name);
    }

    @Test
    public void repeatedPressesCycleTheKeysLettersAndWrap() throws Exception {
        // One key cycles through four characters, a, b, c and then 2, and the fifth press wraps
        // back to a.
        frame(KEY_2);
        assertEquals("a     ", name);
        frame(KEY_2);
        frame(KEY_2);
        assertEquals("c     ", name);
        frame(KEY_2);
        assertEquals("2     ", name);
        frame(KEY_2);
        assertEquals("a     ", name);
    }

    @Test
    public void anotherKeyOrTheWaitCommitsTheLetter() throws Exception {
        frame(KEY_2);
        frame(KEY_3);
        assertEquals("ad    ", name);
        // Eight frames with no key commit the pending letter, so the next press of the same key
        // starts a new letter instead of cycling.
        for (int i = 0; i < 8; i++) {
            frame(0);
        }
        frame(KEY_3);
        assertEquals("add   ", name);
        // RIGHT followed by an empty frame moves entry to the next slot.
        frame(RIGHT);
        frame(0);
        frame(KEY_2);
        assertEquals("adda  ", name);
    }

    @Test
    public void leftDeletesBackwards() throws Exception {
        frame(KEY_2);
        frame(KEY_3);
        // Each LEFT press clears the last character, back to an all-space name.
        frame(LEFT);
        assertEquals("a     ", name);
        frame(LEFT);
        assertEquals("      ", name);
    }
}
