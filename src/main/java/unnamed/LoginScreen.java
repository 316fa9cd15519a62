package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * The login form: the user's ID and password. Left soft key logs in with them, right soft key exits.
 */
public class LoginScreen extends BaseScreen
{
	private TextInputItem userField;
	private TextInputItem passwordField;

	public void initContent()
	{
		String service = Resources.getServiceDisplayName("nimbuzz");
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 0)));
		addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getStringWithArg((short) 450, service), font));
		Account account = SessionController.loadPresence();
		userField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 100, StringTable.getString((short) 680), smallFont);
		passwordField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, TextField.PASSWORD, 50, StringTable.getString((short) 794), smallFont);
		if (account != null) {
			userField.setText(account.getUsername());
			passwordField.setText(account.getPassword());
		}
		addItem(userField);
		addItem(passwordField);
		selectItem(1);
		onPopupClosed();
	}

	public void paintContent(MirrorGraphics g)
	{
	}

	public void onPopupClosed()
	{
		setLeftSoftText(StringTable.getString((short) 42));
		setRightSoftText(StringTable.getString((short) 22));
	}

	public boolean onKey(int keyCode, int keyState)
	{
		return false;
	}

	public void onCommand(ListRow2 command)
	{
	}

	/** Saves the account entered and logs in with it. */
	public void onLeftSoftKey()
	{
		String user = userField.getText().trim();
		String password = passwordField.getText();
		if (user.length() == 0 || password.length() == 0) {
			game.showDialog(40, null, StringTable.getStringWithArg((short) 107, StringTable.getString((short) (user.length() == 0 ? 680 : 794))), this);
			return;
		}
		Account account = new Account();
		account.setUsername(user);
		account.setPassword(password);
		account.setRememberPassword(true);
		Database.saveAccount(account);
		SessionController.setPresence(account);
		game.showState((short) 3, false);
		SessionController.restartAccount();
	}

	public void onRightSoftKey()
	{
		com.nimbuzz.Nimbuzz.exitApp();
	}

	public void onFireKey()
	{
	}

	/** The notice of an empty field: its OK leaves the user on the form. */
	public void onCompleted(int type)
	{
		game.closeDialog();
	}

	public boolean onPointerPressed(int x, int y)
	{
		return false;
	}

	public boolean onPointerDragged(int x, int y)
	{
		return false;
	}

	public boolean onPointerReleased(int x, int y)
	{
		return false;
	}
}
