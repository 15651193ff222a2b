/*
 * A chat contact identified by a transport character and an id, with a changeable display label
 * and a presence status. Status is a byte from 1 to 6. statusName turns it into a display word and
 * statusCode into a short code that parseStatus maps back to the byte; unknown values fall back to
 * offline in all three. Example: statusCode(NA) gives "N/A", and parseStatus("N/A") gives 4.
 */
package unnamed;

public class Contact {

	// attributes	
	private char transport;
	private String id;
	private byte status;
	private String label;

	public Contact(char transport, String id) {
		// The two-argument form uses the id as the label and starts the contact offline.
		this(transport, id, id, OFL);
	}

	public Contact(char transport, String id, String label, byte status) {
		this.transport = transport;
		this.id = id;
		this.label = label;
		this.status = status;
	}

	public byte getStatus() {
		return this.status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getId() {
		return this.id;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public char getTransport() {
		return this.transport;
	}

	/**
	 * Map key used by ContactMap and ContactListScreen; for example, transport 'S' with id "abc"
	 * gives "tr=S;id=abc".
	 */
	public String getKey() {
		return new StringBuffer().append("tr=").append(this.transport).append(
				";id=").append(this.id).toString();
	}

	/**
	 * Takes an int, and any value other than 1 to 5 yields "Offline".
	 */
	public static String statusName(int status) {
		String statusName = "Offline";
		switch (status) {
		case ONL:
			statusName = "Online";
			break;
		case AWY:
			statusName = "Away";
			break;
		case DND:
			statusName = "DND";
			break;
		case NA:
			statusName = "NA";
			break;
		case INV:
			statusName = "Invisible";
			break;

		default:
			statusName = "Offline";
		}
		return statusName;
	}

	public static String statusCode(byte status) {
		String statusCode = "OFL";
		switch (status) {
		case ONL:
			statusCode = "ONL";
			break;
		case AWY:
			statusCode = "AWY";
			break;
		case DND:
			statusCode = "DND";
			break;
		case NA:
			statusCode = "N/A";
			break;
		case INV:
			statusCode = "INV";
			break;
		case OFL:
			statusCode = "OFL";
			break;

		default:
			statusCode = "OFL";
		}
		return statusCode;
	}

	public static byte parseStatus(String code) {
		if ("ONL".equals(code)) {
			return ONL;
		}
		if ("AWY".equals(code)) {
			return AWY;
		}
		if ("DND".equals(code)) {
			return DND;
		}
		if ("N/A".equals(code)) {
			return NA;
		}
		if ("INV".equals(code)) {
			return INV;
		}
		if ("OFL".equals(code)) {
			return OFL;
		}
		// Unknown codes, including null, parse as offline.
		return OFL;
	}

	public boolean isService() {
		// The transport character 'S' marks a service entry.
		return 'S' == this.transport;
	}	

	// statics
	public final static byte ONL = 1; // Online
	public final static byte AWY = 2; // Away
	public final static byte DND = 3; // DND
	public final static byte NA = 4; // N/A
	public final static byte INV = 5; // Invisible
	public final static byte OFL = 6; // Offline

}
