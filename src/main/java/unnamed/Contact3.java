package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Profile data of a user: nickname, status text, birthday, gender,
 * phone, web address and email.
 */
public class Contact3 {

	/** Address of the user the profile belongs to */
	public String jid;
	public String nickname;
	public String statusText;
	/** Birthday */
	public String day;
	public String month;
	public String year;
	/** "male", "female" or empty */
	public String gender;
	public String phone;
	public String url;
	public String email;
	/** The contact whose profile is shown */
	public RosterItem account;

	public Contact3() {
	}

	public Contact3(String day, String month, String year, String gender,
			String phone, String url, String email, String nickname,
			String statusText) {
		this.day = day;
		this.month = month;
		this.year = year;
		this.gender = gender;
		this.phone = phone;
		this.url = url;
		this.email = email;
		this.nickname = nickname;
		this.statusText = statusText;
	}

	/**
	 * Returns true when no field of the profile is filled in.
	 */
	public boolean isEmpty() {
		return isBlank(nickname) && isBlank(statusText) && isBlank(day)
				&& isBlank(month) && isBlank(year) && isBlank(gender)
				&& isBlank(phone) && isBlank(url) && isBlank(email);
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Returns the text shown for a gender value.
	 */
	public static String genderLabel(String gender) {
		if (isGender(gender, true)) {
			return StringTable.getString((short) 415);
		}
		if (isGender(gender, false)) {
			return StringTable.getString((short) 412);
		}
		return StringTable.getString((short) 411);
	}

	/**
	 * Returns true when the gender is not given.
	 */
	public static boolean isGender(String gender) {
		return !isGender(gender, true) && !isGender(gender, false);
	}

	/**
	 * Returns true when the gender is male (<code>male</code> true) or
	 * female (<code>male</code> false).
	 */
	public static boolean isGender(String gender, boolean male) {
		return gender != null && gender.equalsIgnoreCase(male ? "male" : "female");
	}

	/**
	 * Returns the gender value for the checked boxes.
	 */
	public static String fromChecks(boolean male, boolean female) {
		if (male) {
			return "male";
		}
		if (female) {
			return "female";
		}
		return "";
	}
}
