package fr.velvivo.sharing;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity with the stand-ins and runs the JSON lines of the file
 * named by -Dstart.script, printing what the app answers and does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            host.runScript(Files.readAllLines(Path.of(System.getProperty("start.script", "examples/start.jsonl"))));
        }
    }
}
