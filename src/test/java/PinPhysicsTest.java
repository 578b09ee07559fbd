/*
 * Pauses a quick game and drives the pin simulation by hand through Emulator.call. It racks all
 * ten pins, places and launches entity 0 (the ball), and steps updateEntities tick by tick. fallen
 * then reads which pins report a nonzero mode. Three cases are checked: a head-on ball, a ball far
 * to the side, and one falling pin knocking over others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pins knocked down by the ball's path and by other pins, in a paused match. */
public class PinPhysicsTest {

    /**
     * Positions and speeds are fixed-point at 64 units per whole unit; for example, y 1600 is
     * passed as 102400.
     */
    private static final int FIXED = 64;

    /**
     * Builds a bitmask with bit pin-1 set for each of pins 1 to 10 whose mode is not 0. For
     * example, pins 1 and 3 down gives 0b101, which is 5.
     */
    private static int fallen() throws Exception {
        int fallen = 0;
        for (int pin = 1; pin <= 10; pin++) {
            if (((Number) Emulator.call("getPinMode", pin)).intValue() != 0) {
                fallen |= 1 << pin - 1;
            }
        }
        return fallen;
    }

    private static void rack() throws Exception {
        // 1023 has all ten low bits set, so every pin stands before setupPins runs.
        Emulator.set("standingPins", 1023);
        Emulator.call("setupPins");
    }

    /** Rolls the ball from y 1600 at lane x with speed 8000 (before startPinAction's scaling). */
    private static int roll(int x) throws Exception {
        rack();
        Emulator.call("setPinX", 0, x * FIXED);
        Emulator.call("setPinY", 0, 1600 * FIXED);
        int[] velocity = (int[]) Emulator.get("pinVel");
        velocity[0] = 0;
        velocity[1] = 8000;
        Emulator.call("startPinAction");
        // Stepping stops when the ball's mode reaches 8, or after 300 ticks so the loop cannot run
        // forever. tick & 1 alternates the first argument between 0 and 1.
        for (int tick = 0; tick < 300 && ((Number) Emulator.call("getPinMode", 0)).intValue() != 8; tick++) {
            Emulator.call("updateEntities", tick & 1, false);
        }
        return fallen();
    }

    @Test
    public void ballKnocksDownThePinsInItsPathAndTheyKnockOthers() throws Exception {
        Emulator.start("memory");
        Emulator.quickGame();
        Emulator.pause();

        int headOn = roll(0);
        assertTrue("head pin falls", (headOn & 1) != 0);
        assertTrue("more than the pins the ball reaches fall", Integer.bitCount(headOn) >= 5);
        assertEquals("a ball past the pins' edge touches none", 0, roll(70));

        // The ball is parked in mode 8, the mode that ends roll's loop, so it takes no part. Pin 1
        // is set falling with a speed of 20 units.
        rack();
        Emulator.call("setPinMode", 0, 8);
        Emulator.call("setPinMode", 1, 1);
        Emulator.call("setPinVelY", 1, 20 * FIXED);
        for (int tick = 0; tick < 120; tick++) {
            Emulator.call("updateEntities", tick & 1, false);
        }
        // & ~1 drops bit 0, pin 1 itself, so only pins that another pin hit are counted.
        int knockedByPin = fallen() & ~1;
        assertTrue("a falling pin knocks down the pins behind it", knockedByPin != 0);
        Emulator.resume();
    }
}
