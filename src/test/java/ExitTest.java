/*
 * Runs ExitTest's main in a child JVM, which picks exit on the main menu and then sleeps. The test
 * passes only if the child ends before it can print its second line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExitTest {
    /** The child JVM: picks "exit" on the main menu. */
    public static void main(String[] args) throws Exception {
        Phone.start();
        // Up from entry 0 wraps to the last entry, exit.
        Phone.key(-1);
        System.out.println("exit selected");
        // The key goes straight to the display, because Phone.key's waits afterwards need a
        // running game.
        Phone.display().keyPressed(-5);
        Thread.sleep(60000);
        System.out.println("still running");
    }

    /** "exit" on the main menu ends the MIDlet, and with it the emulator's JVM. */
    @Test
    public void exitEndsMidlet() throws Exception {
        File log = File.createTempFile("exit", ".log");
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "ExitTest").redirectErrorStream(true)
                .redirectOutput(log).start();
        // The 50-second wait is under the child's 60-second sleep, so a child that outlives exit
        // fails here.
        assertTrue(child.waitFor(50, TimeUnit.SECONDS));
        String output = new String(Files.readAllBytes(log.toPath()));
        assertTrue(output, output.contains("exit selected") && !output.contains("still running"));
        assertEquals(0, child.exitValue());
    }
}
