/*
 * Holds one parsed message: a type name checked against a fixed list, and a table of values whose
 * Java type is chosen by the key name. The constructor hands the source text and this instance to
 * CommandParser and runs its parse. Callers then read the type and use the typed getters, which
 * throw IllegalArgumentException when a key is absent. The static helpers hex-encode, XOR and
 * escape strings independently of any instance.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Parses a message into its type and typed key values.
 */
public class MessageParser {
	/**
	 * Type names accepted by setType. Matching is exact and case sensitive, so "id" is rejected
	 * while "Id" is accepted. These names are separate from the lowercase value keys used by
	 * setValue.
	 */
	private String[] knownKeys = new String[] {
			"Id",	// id
			"Transp",	// transport
			"Auth", 	// authentication
			"Cle",
			"St", // status
			"Msg", // message
			"Err", // error
			"Fail", // failure
			"Nop" // nop
	};
	
	private String type = null;
	/**
	 * Maps each value key to a Byte, Integer, String, Character or Boolean. The key fixes which
	 * one, so each typed getter's cast matches what setValue stored.
	 */
	private Hashtable values = new Hashtable();
	private static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }; 
	
	
	/**
	 * Constructor.
	 * Parses string into message parser
	 */
	public MessageParser(String source) throws RuntimeException {
		new CommandParser(source, this).parse();
	}
	
	/**
	 * Setter for type name.
	 * String must be one of 
	 * the known keys.
	 * Case sensitive.
	 */
	public void setType(String t) {
		if(isKnownKey(t)) {
			type = t;
		} else {
			throw new IllegalArgumentException(Strings.instance.get("pMs1") + t);
		}
	}
	
	/**
	 * Getter for message type.
	 * Null if not set yet.
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Converts simple string to ASCII hex string
	 * in sense that each character converted to 4 hex digits.
	 */
	public static String toHex(String source) {
		StringBuffer sb = new StringBuffer("");
		char c;
		for (int i = 0; i < source.length(); i++) {
			c = source.charAt(i);
			// Each char gives exactly four digits, so the result is four times the input length.
			// An empty source gives an empty string.
			sb.append(hexQuad(c));
		}
		return sb.toString();
	}
	

	/**
	 * Internal function to convert character to
	 * HEX subset of ASCII.
	 */
	private static String hexQuad(int val) {
		StringBuffer result = new StringBuffer("");
		int temp;
		// A char is at most 65535, so val / 4096 is at most 15 and every index stays inside the
		// table. For 'A' (65) the four steps give 0, 0, 65 / 16 = 4 and 65 % 16 = 1, producing
		// "0041".
		char digit = HEX_DIGITS[val / 4096];
	    result.append(digit);
	    val = val % 4096;
	    temp = val / 256;
	    digit = HEX_DIGITS[temp];
	    result.append(digit);
	    val = val % 256;
	    temp = val / 16;
	    digit = HEX_DIGITS[temp];
	    result.append(digit);
	    val = val % 16;
	    digit = HEX_DIGITS[val];
	    result.append(digit);
	    return result.toString();
	} 
	
	/**
	 * Performs simple XOR with plain text
	 * using key content given.
	 * If key is shorter than text, it will be 
	 * cyclically repeated through the encryption.  
	 */
	public static String xorWith(String buf, String key) {
		int t = 0, k = 0, v = 0;
		StringBuffer xored = new StringBuffer();
        for (t = 0; t < buf.length(); t++) {
            v = buf.charAt(t);
            // k walks the key cyclically: with a two-char key and a three-char buffer, the key
            // positions used are 0, 1, 0. The key must be non-empty, because both charAt and the
            // modulo fail on length zero. Applying the same key a second time restores the input.
            xored.append((char) (v ^ key.charAt(k)));
            k = (k + 1) % key.length();
        }
        return xored.toString();
	}
	
	
	/**
	 * Escapes special characters in string
	 * Transforms "escape sequence" into an "escaped sequence"
	 * (as Java language programmer would write it).
	 * Escapes only a small set of special characters.
	 */
	public static String escapeSpecial(String source) {
		String result;
		StringBuffer sb = new StringBuffer("");
		char c;
		for(int i = 0; i < source.length(); i++) {
			c = source.charAt(i);
			// Only newline, carriage return, backslash and the two parentheses get a leading
			// backslash, so a(b becomes a\(b. Every other character, tabs included, passes through
			// unchanged.
			switch(c) {
			case '\n':
				result = "\\n";
				break;
			case '\r':
				result = "\\r";
				break;
			case '\\':
				result = "\\\\";
				break;
			case '(':
				result = "\\(";
				break;
			case ')':
				result = "\\)";
				break;
			default:
				result = "" + c;
			}
			sb.append(result);
		}
		return sb.toString();
	}
	

	/**
	 * Performs check if given key is numeric (integer 32) type.
	 */
	private boolean isIntegerKey(String s) {
		return ("prt".equals(s) || "cnwdt".equals(s) || "cnhgt".equals(s) || "clrs".equals(s));
	}
	

	/**
	 * Performs check if given key is boolean type.
	 */
	private boolean isBooleanKey(String s) {
		return ("emu".equals(s) || "plug".equals(s));
	}
	

	/**
	 * Performs check if given key is byte type.
	 */
	private boolean isCodeKey(String s) {
		return ("code".equals(s));
	}
	

	/**
	 * Performs check if given key is character type.
	 */
	private boolean isCharKey(String s) {
		return ("tr".equals(s));
	}

	/**
	 * Performs check if given key is string type.
	 */
	private boolean isStringKey(String s) {
		return ("id".equals(s) || "nick".equals(s) || "lgn".equals(s) || 
				"ver".equals(s) || "text".equals(s) || "pwd".equals(s) ||
				"prop".equals(s) || "trlst".equals(s) || "hst".equals(s) ||
				"desc".equals(s) || "msg".equals(s) || "plt".equals(s) ||
				"prf".equals(s) || "enc".equals(s) || "loc".equals(s) ||
				"conf".equals(s) || "cmd".equals(s) || "st".equals(s) ||
				"rsn".equals(s) || "inst".equals(s) || "sid".equals(s));
	}
	
	
	/**
	 * Ensures type checking and puts
	 * the object d with key k into 
	 * internal values map. 
	 */
	public void setValue(String k, String d) throws RuntimeException {
		try {
			// The type tests run in this order and their key sets do not overlap, so each key gets
			// exactly one conversion.
			if(isCodeKey(k)) {
				// Byte.parseByte accepts only -128 to 127. Input such as "200" raises
				// NumberFormatException, which the catch below turns into a RuntimeException
				// carrying the text.
				values.put(k, new Byte(Byte.parseByte(d)));
			} else if(isIntegerKey(k)) {
				values.put(k, Integer.valueOf(d));
			} else if(isStringKey(k)) {
				values.put(k, d);
			} else if(isCharKey(k)) {
				// Only the first character is kept. An empty d throws
				// StringIndexOutOfBoundsException, which is not caught here.
				values.put(k, new Character(d.charAt(0)));
			} else if(isBooleanKey(k)) {
				// Only the exact lowercase "true" yields true; "TRUE", "1" or anything else stores
				// false.
				values.put(k, (d.equals("true") ? new Boolean(true) : new Boolean(false)));
			} else {
				// IllegalArgumentException is not a NumberFormatException, so it passes through
				// the catch below unchanged.
				throw new IllegalArgumentException(Strings.instance.get("pMs2") + k);
			}
		} catch(NumberFormatException nfe) {
			throw new RuntimeException(d+"; n=" + 0);			
		}
	}
	
	
	/**
	 * Returns the object associated with given key.
	 */
	public Object getValue(String k) {
		return values.get(k);
	}

	
	/**
	 * Determines if given name is one of the known keys (message words).
	 */
	private boolean isKnownKey(String t) {
		for(int i = 0; i < knownKeys.length; i++) {
			if(knownKeys[i].equals(t)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines if current message instance contains given key.
	 */
	public boolean hasValue(String key) {
		return (values.containsKey(key) && values.get(key) != null);
	}	
	
	
	/**
	 * Returns message Id stored.
	 */
	public String getId() throws IllegalArgumentException {
		return getStringValue("id");
	}	
	
	
	/**
	 * Returns transport character stored.
	 */
	public char getTransport() throws IllegalArgumentException {
		return getCharValue("tr");
	}		
	

	/**
	 * Returns user status stored.
	 */
	public String getStatus() throws IllegalArgumentException {
		return getStringValue("st");
	}	
	

	/**
	 * Returns user nick stored.
	 */
	public String getNick() throws IllegalArgumentException {
		return getStringValue("nick");
	}	

	/**
	 * Returns message code.
	 */
	public byte getCode() throws IllegalArgumentException {
		return getByteValue("code");
	}
	

	/**
	 * Returns message text stored.
	 */
	public String getText() throws IllegalArgumentException {
		return getStringValue("text");
	}	

	
	/**
	 * Returns message description stored.
	 */
	public String getDesc() throws IllegalArgumentException {
		return getStringValue("desc");
	}	

	
	/**
	 * Returns message reason stored.
	 */
	public String getReason() throws IllegalArgumentException {
		return getStringValue("rsn");
	}	

	
	/**
	 * Returns message instruction stored.
	 */
	public String getInstruction() throws IllegalArgumentException {
		return getStringValue("inst");
	}		
	
	
	/**
	 * Returns message Sid stored.
	 */
	public String getSid() throws IllegalArgumentException {
		return getStringValue("sid");
	}		
	
	/**
	 * Returns string value by key.
	 */
	private String getStringValue(String key) throws IllegalArgumentException {
		// Checking presence first makes a missing key throw IllegalArgumentException instead of
		// returning null. In getByteValue and getCharValue the same check also prevents a
		// NullPointerException on unboxing.
		if(hasValue(key)) {
			return (String)getValue(key);
		} else {
			throw new IllegalArgumentException(Strings.instance.get("pMs3") + key);
		}
	}
	
	/**
	 * Returns byte value by key.
	 */
	private byte getByteValue(String key) throws IllegalArgumentException {
		if(hasValue(key)) {
			return ((Byte)getValue(key)).byteValue();
		} else {
			throw new IllegalArgumentException(Strings.instance.get("pMs3") + key);
		}
	}

	/**
	 * Returns char value by key.
	 */
	private char getCharValue(String key) throws IllegalArgumentException {
		if(hasValue(key)) {
			return ((Character)getValue(key)).charValue();
		} else {
			throw new IllegalArgumentException(Strings.instance.get("pMs3") + key);
		}
	}
}
