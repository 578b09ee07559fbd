/*
 * Checks that career data and settings outlive a restart by launching this class twice as separate
 * java processes with the same user.home. The second run reads the file-backed store that the
 * first run wrote. Each child process runs main with a step name, and an exit code of 0 means its
 * steps passed.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

/** Progress kept in the record store: two runs of the MIDlet, each in its own JVM, one store. */
public class PersistenceTest {

    @Test
    public void careerAndSettingsSurviveARestart() throws Exception {
        File home = new File("target/persistence-home");
        // Clearing the home directory means the first run starts with no stored records left over
        // from an earlier test run.
        delete(home);
        run(home, "first");
        run(home, "second");
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion. A
        // directory is emptied first because File.delete fails on a non-empty directory.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    private static void run(File home, String step) throws Exception {
        // The child reuses this JVM's classpath and passes game.jar on, so both runs load the same
        // game.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home.getAbsolutePath(),
                "-Dgame.jar=" + System.getProperty("game.jar"), "-Djava.awt.headless=true",
                "-Dsun.reflect.inflationThreshold=2147483647", "PersistenceTest", step);
        pb.redirectErrorStream(true);
        // Output and errors from each step go to one log file, and its name appears in the failure
        // message.
        pb.redirectOutput(new File("target/persistence-" + step + ".log"));
        assertEquals(step + " run (see target/persistence-" + step + ".log)", 0, pb.start().waitFor());
    }

    public static void main(String[] args) {
        try {
            step(args[0]);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void step(String step) throws Exception {
        Emulator.start("file");
        if (step.equals("first")) {
            Emulator.newCareer();
            Emulator.toVenueList();
            Emulator.key(Emulator.SOFT_LEFT);
            Emulator.waitFor("gameState", 8, 2000);
            Emulator.choose("pauseMenuItems", 70);
        } else {
            Emulator.mainMenu();
            // This JVM started with nothing in memory, so these values can only come from the
            // store the first run wrote.
            assertEquals(2, Emulator.getInt("replaySetting"));
            Emulator.open("mainMenuItems", 26, 105);
            assertEquals("ce    ", Emulator.get("profileName"));
            assertEquals(1, Emulator.getInt("profileBowler"));
        }
    }
}
