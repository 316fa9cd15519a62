package unnamed;

/**
 * An entry of the messenger phone list: a name with its phone numbers.
 */
public class PhoneEntry {

	/** Record id in the phone list store */
	public int id = -1;

	private String firstName;
	private String lastName;
	private String[] numbers;
	private int[] numberTypes;

	public PhoneEntry(String firstName, String lastName, String[] numbers, int[] numberTypes) {
		this.firstName = (firstName != null) ? firstName : "";
		this.lastName = (lastName != null) ? lastName : "";
		this.numbers = (numbers != null) ? numbers : new String[0];
		this.numberTypes = (numberTypes != null) ? numberTypes : new int[this.numbers.length];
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

	public String[] getNumbers() {
		return numbers;
	}

	public int[] getNumberTypes() {
		return numberTypes;
	}

	/**
	 * Entries are equal when their names and numbers are equal.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof PhoneEntry)) {
			return false;
		}
		PhoneEntry e = (PhoneEntry) o;
		if (!firstName.equals(e.firstName) || !lastName.equals(e.lastName)
				|| numbers.length != e.numbers.length) {
			return false;
		}
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i] == null ? e.numbers[i] != null : !numbers[i].equals(e.numbers[i])) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		int h = firstName.hashCode() * 31 + lastName.hashCode();
		for (int i = 0; i < numbers.length; i++) {
			h = h * 31 + ((numbers[i] != null) ? numbers[i].hashCode() : 0);
		}
		return h;
	}
}
