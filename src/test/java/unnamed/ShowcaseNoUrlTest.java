/*
 * Copies the descriptor without the Glu-Showcase2-URL line and starts the MIDlet from that copy.
 * Confirming showcase entry 2 must then end the MIDlet without making any request.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** A showcase entry without its Glu-Showcase<i>-URL ends the MIDlet without a request. */
public class ShowcaseNoUrlTest {

    @Test
    public void endsWithoutUrl() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("app.jad"));
        lines.removeIf(l -> l.startsWith("Glu-Showcase2-URL"));
        File jad = File.createTempFile("showcase", ".jad");
        jad.deleteOnExit();
        // The temporary copy is removed when the JVM exits.
        Files.write(jad.toPath(), lines);
        start(jad.getPath());
        // This helper waits for the MIDlet to end, so the check below runs after the end.
        ShowcaseTest.toShowcaseEntry(2);
        assertTrue(requests.isEmpty());
    }
}
