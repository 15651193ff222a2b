/*
 * Unit tests of MessageParser that need no emulator. Strings.instance is created first because
 * some parse errors take their text from it (pMs1, pMs2), and each error ends with "; n=" and the
 * position where parsing stopped.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gate protocol's parser, as MainController reads answers and GateConnection's
 * packets are built.
 */
public class ParserTest {

    @BeforeClass
    public static void strings() {
        Strings.instance = new Strings();
    }

    /**
     * Returns the message of the RuntimeException thrown by the parser, and fails if the text
     * parsed.
     */
    static String error(String text) {
        try {
            new MessageParser(text);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("parsed: " + text);
        return null;
    }

    @Test
    public void valuesAreTypedByKeyAndUnescaped() {
        // A double space after the type is accepted, and the escapes \( \) \\ \n are undone. prt
        // and emu come back as Integer and Boolean according to their key.
        MessageParser p = new MessageParser("Cle  tr(F) id(a\\(1\\)) nick(x\\\\y\\nz) st(N/A) code(7) prt(80) emu(true)");
        assertEquals("Cle", p.getType());
        assertEquals('F', p.getTransport());
        assertEquals("a(1)", p.getId());
        assertEquals("x\\y\nz", p.getNick());
        assertEquals(Contact.NA, Contact.parseStatus(p.getStatus()));
        assertEquals(7, p.getCode());
        assertEquals(new Integer(80), p.getValue("prt"));
        assertEquals(Boolean.TRUE, p.getValue("emu"));
        assertEquals("", new MessageParser("Nop text()").getText());
    }

    @Test
    public void escapeSpecialIsUndoneByTheParser() {
        String text = "a(b)\\c\r\nd";
        assertEquals(text, new MessageParser("Msg text(" + MessageParser.escapeSpecial(text) + ")").getText());
        // toHex writes each character as four hex digits: 'A' is 0x41, which gives "0041". XORing
        // twice with the same key gives the text back.
        assertEquals("0041", MessageParser.toHex("A"));
        assertEquals("p", MessageParser.xorWith(MessageParser.xorWith("p", "sid"), "sid"));
    }

    @Test
    public void malformedTextFailsWithItsPosition() {
        // The positions are 0-based. "St tr(F" ends at 7 without ')'. The missing space is at 8 in
        // "St tr(F)st(ONL)". The digit is at 2 in "St1", '-' is at 4 in "t-r", "St tr" ends at 5
        // with no '(', and the unknown escape q is at 10.
        assertEquals("St tr(F; n=7", error("St tr(F"));
        assertEquals("St tr(F)st(ONL); n=8", error("St tr(F)st(ONL)"));
        assertEquals("St1 tr(F); n=2", error("St1 tr(F)"));
        assertEquals("St t-r(F); n=4", error("St t-r(F)"));
        assertEquals("St tr; n=5", error("St tr"));
        assertEquals("St text(a\\q); n=10", error("St text(a\\q)"));
        // A value that is not a number for code is expected to fail with the value and n=0.
        assertEquals("x; n=0", error("Fail code(x)"));
        assertEquals(Strings.instance.get("pMs1") + "Bye", error("Bye"));
        assertEquals(Strings.instance.get("pMs2") + "zz", error("St zz(1)"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingValueIsRefused() {
        new MessageParser("St tr(F)").getStatus();
    }
}
