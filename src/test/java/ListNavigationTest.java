/*
 * Tests the menu list-cursor routines directly, without an emulator. Each step writes one frame's
 * key bits into keysPressed and calls a move routine by name, then reads the cursor and the first
 * visible row. Every test starts from the same list state set in the @Before method.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** List cursors of the menus: the keys of one frame in keysPressed, then the cursor and window. */
public class ListNavigationTest {

    /**
     * These are bit values in keysPressed, not the emulator's key codes.
     */
    private static final int UP = 65, DOWN = 4098, LEFT = 260, RIGHT = 1032;

    @Before
    public void start() throws Exception {
        Emulator.local();
        Emulator.call("setListState", 5, 3, 12, 0);
    }

    /**
     * The routine is looked up by name and argument count, so these arguments must match its
     * parameters.
     */
    private static void press(String move, int keys, Object... args) throws Exception {
        Emulator.set("keysPressed", keys);
        Emulator.call(move, args);
    }

    private static void assertCursor(int cursor, int top) throws Exception {
        assertEquals("cursor", cursor, Emulator.getInt("listCursor"));
        assertEquals("first visible row", top, Emulator.getInt("firstVisibleRow"));
    }

    @Test
    public void pagedListWrapsAtBothEnds() throws Exception {
        // UP from cursor 0 wraps to the last of five items, and the window moves so that rows 2 to
        // 4 are shown.
        press("moveSelectionPage", UP, 5, 3);
        assertCursor(4, 2);
        press("moveSelectionPage", DOWN, 5, 3);
        assertCursor(0, 0);
        // Three steps down from 0 reach cursor 3. The paged list's window then starts at 2, while
        // the side list's window below starts at 1.
        press("moveSelectionPage", DOWN, 5, 3);
        press("moveSelectionPage", DOWN, 5, 3);
        press("moveSelectionPage", DOWN, 5, 3);
        assertCursor(3, 2);
    }

    @Test
    public void sideListScrollsItsWindowAndWraps() throws Exception {
        press("moveSelectionHorizontal", LEFT, 5);
        assertCursor(4, 2);
        press("moveSelectionHorizontal", RIGHT, 5);
        assertCursor(0, 0);
        press("moveSelectionHorizontal", RIGHT, 5);
        press("moveSelectionHorizontal", RIGHT, 5);
        press("moveSelectionHorizontal", RIGHT, 5);
        assertCursor(3, 1);
    }

    @Test
    public void pauseMenuCursorWraps() throws Exception {
        // With four entries, UP from 0 wraps to 3 and DOWN from 3 wraps back to 0.
        press("moveCursorWrap", UP, 4);
        assertEquals(3, Emulator.getInt("listCursor"));
        press("moveCursorWrap", DOWN, 4);
        assertEquals(0, Emulator.getInt("listCursor"));
    }
}
