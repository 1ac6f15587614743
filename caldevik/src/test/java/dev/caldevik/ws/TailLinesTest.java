/*
 * Checks Client.tailLines on log files. It must return the newest n lines in file order and accept
 * \r\n, \r and \n as line ends. A line longer than 2000 characters is cut, with a note of how many
 * characters were dropped. On a 20,000-line file it must still yield exactly the last 10,000 whole
 * lines, with no partial line at the front.
 */
package dev.caldevik.ws;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TailLinesTest {

    @TempDir
    Path dir;

    @Test
    void newestLinesInFileOrderWithMixedEndingsAndLongLinesCut() throws Exception {
        Path log = dir.resolve("latest.log");
        // Five lines: the second ends in a lone \r, and the fourth is 2500 characters, 500 over
        // the cut.
        Files.writeString(log, "one\r\ntwo\rthree\n" + "x".repeat(2500) + "\nfive\n");
        assertEquals(List.of("three", "x".repeat(2000) + "… [+500 chars on this line]", "five"),
                Client.tailLines(log, 3));
        assertEquals(5, Client.tailLines(log, 50).size());
        assertEquals(List.of(), Client.tailLines(log, 0));
    }

    @Test
    void aLongFileIsReadFromItsEndWithoutThePartialFirstLine() throws Exception {
        Path log = dir.resolve("latest.log");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20_000; i++) text.append("line ").append(i).append('\n');
        Files.writeString(log, text);
        List<String> last = Client.tailLines(log, 10_000);
        assertEquals("line 19999", last.get(last.size() - 1));
        assertEquals(10_000, last.size());
        assertEquals("line 10000", last.get(0));
    }
}
