package unnamed;

import java.util.Vector;

/**
 * A contact of the phone's address book, as read from or written to the
 * device PIM list, and as uploaded to the friend finder service.
 */
public class Contact2 {

	private String firstName;
	private String lastName;
	private Vector numbers = new Vector();
	private Vector numberTypes = new Vector();
	/** Id given by the friend finder service */
	private int guid;
	/** Group given by the friend finder service */
	private int group;

	public Contact2(String firstName, String lastName) {
		this.firstName = (firstName != null) ? firstName : "";
		this.lastName = (lastName != null) ? lastName : "";
	}

	public String getDisplayName() {
		if (firstName.length() == 0) {
			return lastName;
		}
		if (lastName.length() == 0) {
			return firstName;
		}
		return firstName + " " + lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void addNumber(String number, int type) {
		if (number != null) {
			numbers.addElement(number);
			numberTypes.addElement(new Integer(type));
		}
	}

	public String[] getNumbers() {
		String[] result = new String[numbers.size()];
		numbers.copyInto(result);
		return result;
	}

	public int[] getNumberTypes() {
		int[] result = new int[numberTypes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) numberTypes.elementAt(i)).intValue();
		}
		return result;
	}

	public int getGuid() {
		return guid;
	}

	public void setGuid(int guid) {
		this.guid = guid;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	/**
	 * Computed from the names and numbers only, so that a contact read again
	 * from the phone matches the value stored with its GUID.
	 */
	public int hashCode() {
		int h = firstName.hashCode() * 31 + lastName.hashCode();
		for (int i = 0; i < numbers.size(); i++) {
			h = h * 31 + numbers.elementAt(i).hashCode();
		}
		return h;
	}
}
