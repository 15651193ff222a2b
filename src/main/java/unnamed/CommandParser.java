/*
 * Parses a one-line command of the form name key(value) key(value) and reports it to a
 * MessageParser: setType gets the leading run of letters, then setValue is called once per
 * parameter in order. A single cursor, pos, walks the text, and each read method leaves it on the
 * next unread character for the following step. Any malformed input throws a RuntimeException
 * whose message is the full text followed by "; n=" and the cursor position. Example: for "Msg
 * to(bob) t(a\)b)", setType gets "Msg", then setValue gets ("to","bob") and ("t","a)b").
 */
package unnamed;

public class CommandParser {
    
    // constructors
    
    public CommandParser(String text, MessageParser handler) {
        super();
        this.text = text;
        this.handler = handler;
        this.pos = 0;
    }
    
    // public
    
    public void parse() throws RuntimeException {
        // The name can be empty when the text starts with a non-letter; skipSpaces then throws
        // unless that character is a space.
        this.handler.setType(this.readName());
        // skipSpaces requires a space or the end of the text after the name and after each closing
        // ')', so "a(1)b(2)" fails at the 'b'.
        this.skipSpaces();
        while (!this.atEnd()) {
            this.parseParam();
            this.skipSpaces();
        }
    }
    
    public String readName() {
        int saved = this.pos;
        // Only ASCII A-Z and a-z count as name characters; the first other character ends the
        // name.
        while (!this.atEnd() && this.isLetter(this.text.charAt(this.pos))) {
            this.pos++;
        }
        return this.text.substring(saved, this.pos);
    }
    
    public void parseParam() throws RuntimeException {
        // parseParam is only called when pos is not at the end, so readKey starts on a real
        // character.
        String key = this.readKey();
        this.expect('(');
        String value = this.readValue();
        this.expect(')');
        this.handler.setValue(key, value);
    }
    
    public void expect(char c) throws RuntimeException {
        if (this.text.charAt(this.pos) == c) {
            this.pos++;
        } else {
            throw new RuntimeException(new StringBuffer()
                .append(this.text)
                .append("; n=")
                .append(this.pos)
                .toString());
        }
    }
    
    /**
     * Accepts only letters up to '(' and returns the key with pos left on '('. An empty key is
     * allowed when '(' comes first, and reaching the end of the text before '(' throws.
     */
    public String readKey() throws RuntimeException {
        int saved = this.pos;
        while (this.text.charAt(this.pos) != '(') {
            if (!this.isLetter(this.text.charAt(this.pos))) {
                System.out.println(this.pos);
                throw new RuntimeException(new StringBuffer()
                    .append(this.text)
                    .append("; n=")
                    .append(this.pos)
                    .toString());
            }
            this.pos++;
            if (this.atEnd()) {
                throw new RuntimeException(new StringBuffer()
                    .append(this.text)
                    .append("; n=")
                    .append(this.pos)
                    .toString());
            }
        }
        return this.text.substring(saved, this.pos);
    }
    
    /**
     * Collects characters up to, but not including, the closing ')' and leaves pos on it for
     * expect. An unescaped '(' is kept as a literal character.
     */
    public String readValue() throws RuntimeException {
        String value = "";
        if (this.atEnd()) {
            throw new RuntimeException(new StringBuffer()
                .append(this.text)
                .append("; n=")
                .append(this.pos)
                .toString());
        }
        while (this.text.charAt(this.pos) != ')') {
            char c = this.text.charAt(this.pos);
            // Recognised escapes are \( \) \\ \n and \r; any other character after a backslash, or
            // a backslash at the end of the text, throws.
            if (c == '\\') {
                this.pos++;
                if (this.atEnd()) {
                    throw new RuntimeException(new StringBuffer()
                        .append(this.text)
                        .append("; n=")
                        .append(this.pos)
                        .toString());
                }
                c = this.text.charAt(this.pos);
                switch (c) {
                    case '(': value = new StringBuffer()
                            .append(value)
                            .append('(')
                            .toString();
                        break;
                    case ')': value = new StringBuffer()
                            .append(value)
                            .append(')')
                            .toString();
                        break;
                    case '\\': value = new StringBuffer()
                            .append(value)
                            .append('\\')
                            .toString();
                        break;
                    case 'n': value = new StringBuffer()
                            .append(value)
                            .append('\n')
                            .toString();
                        break;
                    case 'r': value = new StringBuffer()
                            .append(value)
                            .append('\r')
                            .toString();
                        break;
                    default: throw new RuntimeException(new StringBuffer()
                            .append(this.text)
                            .append("; n=")
                            .append(this.pos)
                            .toString());
                }
            } else {
                value = new StringBuffer()
                    .append(value)
                    .append(c)
                    .toString();
            }
            this.pos++;
            // Running out of text before a closing ')' throws, so every value must be closed.
            if (this.atEnd()) {
                throw new RuntimeException(new StringBuffer()
                    .append(this.text)
                    .append("; n=")
                    .append(this.pos)
                    .toString());
            }
        }
        return value;
    }
    
    public void skipSpaces() throws RuntimeException {
        // The current character must be a space or the end of the text; after that check, every
        // following space is consumed.
        if (!this.atEnd() && !this.isSpace(this.text.charAt(pos))) {
            throw new RuntimeException(new StringBuffer()
                .append(this.text)
                .append("; n=")
                .append(this.pos)
                .toString());
        }        
        while (!this.atEnd() && this.isSpace(this.text.charAt(pos))) {
            this.pos++;
        }
    }
    
    private boolean isLetter(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return true;
        }
        return false;
    }
    
    private boolean isSpace(char c) {
        return (c == ' ');
    }
    
    private boolean atEnd() {
        return (this.pos >= this.text.length());
    }
    
    // attributes
    
    private String text = null;
    private MessageParser handler = null;
    /**
     * Index of the next unread character in text; it only moves forward.
     */
    private int pos = 0;
}
