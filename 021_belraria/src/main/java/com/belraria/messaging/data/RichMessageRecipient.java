package com.belraria.messaging.data;

import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.Message;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.Recipient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An address of an SMS, MMS or IM message with the names and picture of the person it belongs to,
 * and the send state of the message to it: errorCode is "Pending" until a send was tried, then the
 * transport's result ("success" or an error), with the network's cause code and error class and
 * the number of retries made.
 */
public class RichMessageRecipient extends Recipient {

	static final long serialVersionUID = 1L;

	protected static final DebugLogger logger = DebugLogger.getLogger(RichMessageRecipient.class.getName());

	/** Separators between the addresses of one address string. */
	private static final String ADDRESS_SEPARATORS = ",;";

	protected String firstName;
	protected String lastName;
	protected String label;
	protected String pictureLocation;
	/**
	 * A new recipient starts as "Pending". A row read from the database keeps its stored value,
	 * which can be null.
	 */
	protected String errorCode = "Pending";
	protected int causeCode;
	protected int networkErrorClass;
	protected int currentRetry;

	public RichMessageRecipient() {
		super();
	}

	public RichMessageRecipient(ResultSet rs) throws SQLException {
		super(rs);
		firstName = rs.getString("firstName");
		lastName = rs.getString("lastName");
		label = rs.getString("label");
		pictureLocation = rs.getString("pictureLocation");
		// getString gives null for a NULL column.
		errorCode = rs.getString("errorCode");
		causeCode = rs.getInt("causeCode");
		networkErrorClass = rs.getInt("networkErrorClass");
		currentRetry = rs.getInt("currentRetry");
	}

	/**
	 * The constructors chain so that setFirstName and setLastName keep displayName up to date.
	 */
	public RichMessageRecipient(int role, String address) {
		this();
		setRole(role);
		setAddress(address);
	}

	public RichMessageRecipient(int role, String firstName, String lastName, String address) {
		this(role, address);
		setFirstName(firstName);
		setLastName(lastName);
	}

	public RichMessageRecipient(int role, String firstName, String lastName, String label, String address) {
		this(role, firstName, lastName, address);
		// The label is stored directly and does not enter displayName.
		this.label = label;
	}

	/** One "to" recipient per address. */
	public static List<RichMessageRecipient> parseAddresses(List<String> addresses) {
		List<RichMessageRecipient> recipients = new ArrayList<RichMessageRecipient>();
		if (addresses != null) {
			for (String address : addresses) {
				// A null address becomes empty; blank addresses are kept, unlike with the string
				// form.
				recipients.add(new RichMessageRecipient(Message.ROLE_TO, address == null ? "" : address.trim()));
			}
		}
		return recipients;
	}

	/**
	 * "To" recipients for the addresses of a string separated by commas or semicolons, at most
	 * limit of them (no limit when limit is 0 or less).
	 */
	public static List<RichMessageRecipient> parseAddresses(String addresses, int limit) {
		List<RichMessageRecipient> recipients = new ArrayList<RichMessageRecipient>();
		if (addresses == null)
			return recipients;
		StringTokenizer tokens = new StringTokenizer(addresses, ADDRESS_SEPARATORS);
		// limit counts recipients kept, not tokens. For example, "a; ,b,c" with limit 2 gives a
		// and b.
		while (tokens.hasMoreTokens() && (limit <= 0 || recipients.size() < limit)) {
			String address = tokens.nextToken().trim();
			if (address.length() > 0)
				recipients.add(new RichMessageRecipient(Message.ROLE_TO, address));
		}
		return recipients;
	}

	/**
	 * Finds the person whose phone number or email address this address is and takes their names
	 * and picture. Returns the person, or null when none matches.
	 */
	public Person lookupInContacts() {
		try {
			Contact match = null;
			// Phone is tried first, so an address valid as both is matched only as a phone number.
			if (PhoneNumber.isValid(address))
				match = PhoneNumber.findContactMatch(address);
			else if (EmailAddress.isValid(address))
				match = EmailAddress.findContactMatch(address);
			// With no match, the names and picture keep their current values.
			return takePerson(match);
		} catch (ActiveRecordException e) {
			// A lookup error is logged and treated as no match.
			logger.warning("", e);
			return null;
		}
	}

	/** As lookupInContacts, for an IM address of the given service. */
	public Person lookupInContacts(String serviceName) {
		try {
			return takePerson(IMAddress.findContactMatch(serviceName, address));
		} catch (ActiveRecordException e) {
			logger.warning("", e);
			return null;
		}
	}

	private Person takePerson(Contact match) throws ActiveRecordException {
		Person p = (match != null) ? match.getPerson() : null;
		if (p != null) {
			setFirstName(p.getFirstName());
			setLastName(p.getLastName());
			setPictureLocation(p.getPictureLoc());
			// Records which person matched, alongside the names copied above.
			setPersonMatch(p);
		}
		return p;
	}

	public boolean hasError() {
		return SMSMessageError.isError(errorCode);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
		updateDisplayName();
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
		updateDisplayName();
	}

	public void setPictureLocation(String pictureLocation) {
		this.pictureLocation = pictureLocation;
	}

	private void updateDisplayName() {
		// For example, first "Ann" and no last name gives "Ann"; neither name gives null, not an
		// empty string.
		String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		displayName = name.length() > 0 ? name : null;
	}
}
