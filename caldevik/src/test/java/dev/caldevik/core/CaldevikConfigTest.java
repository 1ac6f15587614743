/*
 * Checks how CaldevikConfig loads config.yml from a folder, how it adds the auto-update option to
 * older files, and how SimpleYaml parses the flat key-value text it reads. Each test gets a fresh
 * temporary folder.
 */
package dev.caldevik.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CaldevikConfigTest {

    @TempDir
    Path dir;

    @Test
    void firstLoadWritesTheStockFileWithEveryOptionOnAndNoToken() throws Exception {
        CaldevikConfig config = CaldevikConfig.load(dir);
        String stock = Files.readString(dir.resolve("config.yml"));
        // A first load writes the placeholder token, and load treats that placeholder as no token,
        // so the token is null.
        assertTrue(stock.contains("server-token: YOUR_TOKEN_HERE"));
        assertTrue(stock.contains(CaldevikConfig.AUTO_UPDATE_OPTION));
        assertNull(config.token);
        assertEquals(CaldevikConfig.DEFAULT_BRIDGE_URL, config.bridgeUrl);
        assertTrue(config.fileAccess && config.metrics && config.autoUpdate);
        // The stock file already has the option, so the upgrade leaves it be.
        assertFalse(CaldevikConfig.addAutoUpdateOption(dir));
    }

    @Test
    void ownersValuesAreReadAndOnlyARealFalseTurnsAFlagOff() throws Exception {
        // Quotes and padding around the placeholder still count as the placeholder, so the token
        // comes from caldevik-token, with its inline comment removed.
        Files.writeString(dir.resolve("config.yml"), "server-token: ' YOUR_TOKEN_HERE '\n"
                + "caldevik-token: \"abc\" # pasted\nbridge-url: '  ws://127.0.0.1:9000/ '\n"
                + "file-access: false\nmetrics: \"false\"\nauto-update: 0\n");
        CaldevikConfig config = CaldevikConfig.load(dir);
        assertEquals("abc", config.token);
        assertEquals("ws://127.0.0.1:9000/", config.bridgeUrl);
        assertFalse(config.fileAccess);
        // Only an unquoted false turns a flag off: the quoted "false" and the number 0 both leave
        // it on.
        assertTrue(config.metrics);
        assertTrue(config.autoUpdate);
    }

    @Test
    void anOldConfigGetsTheAutoUpdateOptionOnceAndAChosenOneIsKept() throws Exception {
        Path file = dir.resolve("config.yml");
        // With no config.yml yet, nothing is added and the call returns false.
        assertFalse(CaldevikConfig.addAutoUpdateOption(dir));
        Files.writeString(file, "server-token: abc\n# auto-update: false");
        assertTrue(CaldevikConfig.addAutoUpdateOption(dir));
        // A commented-out key doesn't count; the file gets its missing final newline, a blank line
        // and then the option text.
        assertEquals("server-token: abc\n# auto-update: false\n\n" + CaldevikConfig.AUTO_UPDATE_OPTION,
                Files.readString(file));
        assertFalse(CaldevikConfig.addAutoUpdateOption(dir));
        // An indented, quoted key counts as present, and load honours its false value.
        Files.writeString(file, "  'auto-update': false\n");
        assertFalse(CaldevikConfig.addAutoUpdateOption(dir));
        assertFalse(CaldevikConfig.load(dir).autoUpdate);
    }

    @Test
    void yamlReadsFlatKeysWithCommentsQuotesAndBooleans() {
        Map<String, Object> values = SimpleYaml.read("# settings\r\n\"quoted-key\": 'it''s # not a comment'\n"
                + "url: wss://host:8443/path # the bridge\nflag: TRUE\noff: false\nempty:\nescaped: \"a \\\"b\\\" c\"\n"
                + "nested:\n  child: x\nnot a pair\n");
        assertEquals("it's # not a comment", values.get("quoted-key"));
        assertEquals("wss://host:8443/path", values.get("url"));
        assertEquals(Boolean.TRUE, values.get("flag"));
        assertEquals(Boolean.FALSE, values.get("off"));
        assertTrue(values.containsKey("empty"));
        assertNull(values.get("empty"));
        assertEquals("a \"b\" c", values.get("escaped"));
        // The nested child is read under its own name, with no parent prefix, and a line without a
        // colon is dropped.
        assertEquals("x", values.get("child"));
        assertFalse(values.containsKey("not a pair"));
    }
}
