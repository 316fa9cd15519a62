package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The user's own account: the login data kept in the store "N_Accnt"
 * and the own presence (nickname, status code, status text, avatar).
 */
public class Account {

	private String username = "";
	private String password = "";
	private boolean rememberPassword;
	private int accountType;
	private String server = "";
	private boolean enabled = true;

	private Image avatar;
	/** Own nickname */
	private String show = "";
	private String statusText = "";
	/** The e-mail address the server keeps for the account (jabber:iq:register) */
	private String email = "";
	/** 0 online, 2 away, 4 busy, 5 invisible */
	private int statusCode;
	private String privacyList;

	public Account() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = (username != null) ? username : "";
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = (password != null) ? password : "";
	}

	public boolean isRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = (server != null) ? server : "";
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Image getAvatar() {
		return avatar;
	}

	public void setAvatar(Image avatar) {
		this.avatar = avatar;
	}

	/**
	 * Returns the own nickname.
	 */
	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = (show != null) ? show : "";
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = (statusText != null) ? statusText : "";
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = (email != null) ? email : "";
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setPrivacyList(String privacyList) {
		this.privacyList = privacyList;
	}

	/**
	 * Returns the own bare address.
	 */
	public String getJid() {
		if (username.indexOf('@') != -1) {
			return username;
		}
		return username + "@" + SessionController.getDomain();
	}
}
