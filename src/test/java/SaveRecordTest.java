/*
 * Fills game fields with distinct values and packs them into a 138-byte array, then checks each
 * value at its offset. Next it resets the data, unpacks the same bytes, and checks that the fields
 * come back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 138-byte "bo_save" record: where each section lies, and that it reads back. */
public class SaveRecordTest {

    @Test
    public void recordLayoutAndReadBack() throws Exception {
        Emulator.local();
        Emulator.call("resetGameData");
        Emulator.set("careerStarted", 1);
        Emulator.set("profileBowler", 1);
        Emulator.set("profileName", "BOB   ");
        Emulator.set("money", 12345);
        Emulator.set("tryCount", 7);
        ((short[]) Emulator.get("recentScores"))[0] = 150;
        Emulator.set("selectedOption", 4);
        Emulator.set("missionIndex", 2);
        ((byte[]) Emulator.get("conditions"))[0] = (byte) 0x81;
        Emulator.set("conditionCount", 1);
        Emulator.set("replaySetting", 2);
        ((short[]) Emulator.get("recordScores"))[0] = 199;
        ((String[]) Emulator.get("recordNames"))[0] = "ANN   ";
        ((byte[]) Emulator.get("venueLockBits"))[3] = 5;
        Emulator.set("bowlerUnlockMask", 7);
        Emulator.set("missionCompleted", true);

        // The offsets used below are: 0 started flag, 2 bowler, 3 to 8 name, 13 money as an int,
        // 34 tryCount as a short, 44 first recent score, 64 option, 65 mission, 66 first
        // condition, 69 condition count, 70 replay, 71 first record name, 127 venue lock bits, 134
        // unlock mask, 136 mission completed.
        byte[] b = new byte[138];
        Emulator.call("packSaveData", (Object) b);
        assertEquals(1, b[0]);
        assertEquals(1, b[2]);
        assertEquals("BOB   ", Emulator.call("getString", b, 3, 6));
        assertEquals(12345, Emulator.call("getInt", b, 13));
        assertEquals((short) 7, Emulator.call("getShort", b, 34));
        assertEquals((short) 150, Emulator.call("getShort", b, 44));
        assertEquals(4, b[64]);
        assertEquals(2, b[65]);
        assertEquals((byte) 0x81, b[66]);
        assertEquals(1, b[69]);
        assertEquals(2, b[70]);
        assertEquals("ANN   ", Emulator.call("getString", b, 71, 6));
        // The first record score lies 42 bytes after the first record name, at offset 113.
        assertEquals((short) 199, Emulator.call("getShort", b, 71 + 42));
        assertEquals(5, b[127 + 3]);
        assertEquals(7, b[134]);
        // The boolean true is stored as the byte 1.
        assertEquals(1, b[136]);

        Emulator.call("resetGameData");
        // Confirms the reset cleared money, so the value read after unpacking must come from the
        // bytes.
        assertEquals(0, Emulator.getInt("money"));
        Emulator.call("unpackSaveData", (Object) b);
        assertEquals(1, Emulator.getInt("profileBowler"));
        assertEquals("BOB   ", Emulator.get("profileName"));
        assertEquals(12345, Emulator.getInt("money"));
        assertEquals(7, Emulator.getInt("tryCount"));
        assertEquals(2, Emulator.getInt("missionIndex"));
        assertEquals(2, Emulator.getInt("replaySetting"));
        assertEquals(199, ((short[]) Emulator.get("recordScores"))[0]);
        assertEquals(5, ((byte[]) Emulator.get("venueLockBits"))[3]);
        // The boolean comes back from byte 136 as TRUE.
        assertEquals(Boolean.TRUE, Emulator.get("missionCompleted"));
    }
}
