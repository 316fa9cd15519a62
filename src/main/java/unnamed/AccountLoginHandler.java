/*
 * Drives phone-number registration with the server: connect, startGet and startSet make this
 * handler the account's packet listener and send a query, and onIq routes each reply to a private
 * handler by its result kind. The handlers write the outcome into the shared SessionController
 * config, save it, and report back through the AccountListener view. A normalize or IP-location
 * reply can snapshot the config and send a set query. A code-validation reply without the
 * validate-code element restores that snapshot and sets fallbackUsed, which the next
 * phone-validation reply consumes by reporting failure.
 */
package unnamed;

public class AccountLoginHandler implements ScreenListener
{
	String name;
	String countryCode;
	String phoneNumber;
	/**
	 * Receives every outcome; handleResponse casts it to AccountScreen when registerPending is
	 * set, so a view passed to startGet or startSet must be one.
	 */
	AccountListener view;
	
	private String normalizedNumber;
	private String normalizedName;
	private String rawName;
	/**
	 * Config snapshot from backupSettings in the order phone number, verified flag, entered flag,
	 * country code, country name; the two flags are held as the strings "true" or "false".
	 */
	private String[] savedSettings;
	private boolean autoLogin;
	/**
	 * Set only when an empty number switches off an active notifiable mode; the next SMS push
	 * config result resets notifiableMode again and clears it.
	 */
	private boolean notifyChanged;
	/**
	 * Set by handleSuccess after rolling back to the snapshot; the next phone-validation reply
	 * then reports failure and clears it instead of storing a number.
	 */
	private boolean fallbackUsed;
	/**
	 * Consumed at the end of handleResponse whichever number branch ran, unless the fallbackUsed
	 * path returned first.
	 */
	private boolean registerPending;
	
	public AccountLoginHandler()
	{
		name = "";
		countryCode = "";
		phoneNumber = "";
		view = null;
		normalizedNumber = null;
		normalizedName = null;
		rawName = null;
		fallbackUsed = false;
		registerPending = false;
	}
	
	public void startGet(AccountListener view)
	{
		registerPending = true;
		this.view = view;
		SessionController.getAccount().setPacketListener(this);
		StanzaSender.sendQuadQuery("get", null, null, null);
	}
	
	public void startSet(AccountListener view)
	{
		registerPending = true;
		this.view = view;
		SessionController.getAccount().setPacketListener(this);
		StanzaSender.sendQuadQuery("set", "", null, "");
	}
	
	public void connect(String phoneNumber, String name, AccountListener view, boolean autoLogin)
	{
		this.autoLogin = autoLogin;
		this.view = view;
		this.name = name;
		this.phoneNumber = phoneNumber;
		// Blank input, or input equal to string-table entry 753, returns before anything is shown
		// or sent; past this check name must be non-null because it is trimmed.
		if(this.phoneNumber == null || this.phoneNumber.trim().equals("") || this.phoneNumber.trim().equals(StringTable.getString((short)753)))
			return;
		
		normalizedNumber = this.phoneNumber.trim();
		normalizedName = this.name.trim();
		rawName = name;
		this.view.showWaiting();
		// The listener is set before the query goes out so that the reply reaches onIq.
		SessionController.getAccount().setPacketListener(this);
		StanzaSender.sendPairIdQuery(rawName, normalizedNumber);
	}
	
	private void backupSettings()
	{
		savedSettings = new String[5];
		savedSettings[0] = SessionController.getConfig().phoneNumber;
		// Appending the boolean to an empty string yields "true" or "false", which restoreSettings
		// compares back with equals.
		savedSettings[1] = (new StringBuffer()).append("").append(SessionController.getConfig().numberVerified).toString();
		savedSettings[2] = (new StringBuffer()).append("").append(SessionController.getConfig().numberEntered).toString();
		savedSettings[3] = SessionController.getConfig().countryCode;
		savedSettings[4] = SessionController.getConfig().countryName;
	}
	
	private void restoreSettings()
	{
		// Without an earlier backupSettings call this does nothing, leaving the config as the
		// reply set it.
		if(savedSettings != null)
		{
			SessionController.getConfig().phoneNumber = savedSettings[0];
			SessionController.getConfig().numberVerified = savedSettings[1].equals("true");
			SessionController.getConfig().numberEntered = savedSettings[2].equals("true");
			SessionController.getConfig().countryCode = savedSettings[3];
			SessionController.getConfig().countryName = savedSettings[4];
		}
	}
	
	private void handleError(IqStanza response)
	{
		// A non-empty normalized number triggers a set query with it and the current name, after
		// snapshotting the config so handleSuccess can roll back; otherwise the view is told the
		// request failed.
		String temp = XmppBuilder.getNormalizedNumber(response);
		if(temp != null && temp.length() > 0)
		{
			SessionController.getAccount().setPacketListener(this);
			backupSettings();
			StanzaSender.sendQuadQuery("set", temp, null, name);
		} else
		{
			view.onRequestFailed();
		}
	}
	
	private void handleSuccess(IqStanza response)
	{
		String temp = XmppBuilder.getValidatedNumber(response);
		// The validated number is stored first; a cc attribute and country text that are both
		// non-empty also overwrite the countryCode and name fields and the config country, while
		// an empty one leaves the country unchanged and the view unnotified.
		if(temp != null && temp.length() > 0)
		{
			SessionController.getConfig().phoneNumber = temp;
			SessionController.getConfig().numberEntered = true;
			XmlElement actionevent = XmppBuilder.getValidateCodeElement(response);
			if(actionevent != null)
			{
				countryCode = actionevent.getAttribute("cc");
				name = actionevent.getText();
				if(countryCode != null && !countryCode.equals("") && name != null && !name.equals(""))
				{
					SessionController.getConfig().countryCode = countryCode;
					SessionController.getConfig().countryName = name;
					view.onCountryDetected();
				}
			} else
			{
				// No validate-code element: roll back to the snapshot and retry a set with the
				// restored number and country code, or with empty strings if either is missing.
				restoreSettings();
				fallbackUsed = true;
				if(SessionController.getConfig().phoneNumber != null && !SessionController.getConfig().phoneNumber.equals("") && SessionController.getConfig().countryCode != null && !SessionController.getConfig().countryCode.equals(""))
					StanzaSender.sendQuadQuery("set", SessionController.getConfig().phoneNumber, null, SessionController.getConfig().countryCode);
				else
					StanzaSender.sendQuadQuery("set", "", null, "");
			}
			actionevent = null;
			temp = null;
		}
		// Saved even when the reply carried no validated number.
		SessionController.saveConfig();
	}
	
	private void handleResponse(IqStanza response)
	{
		String temp = XmppBuilder.getValidatedNumber(response);
		// The verified flag from the reply is applied before the fallback check, so it is kept
		// even when the reply then counts as a failure.
		if(XmppBuilder.isPhoneVerified(response))
		{
			SessionController.getConfig().numberVerified = true;
		} else
		{
			SessionController.getConfig().numberVerified = false;
			// A pending save is flushed only on the unverified path.
			if(SessionController.getConfig().pendingSave)
			{
				SessionController.getConfig().pendingSave = false;
				SessionController.saveConfig();
			}
		}
		if(fallbackUsed)
		{
			view.onRequestFailed();
			fallbackUsed = false;
			return;
		}
		// Empty number: forget the stored number and the working fields.
		if(temp == null || temp.length() == 0)
		{
			SessionController.getConfig().numberEntered = false;
			SessionController.getConfig().phoneNumber = "";
			normalizedNumber = "";
			normalizedName = "";
			rawName = "";
			// Tested against the verified flag just taken from this reply; for example
			// notifiableMode 1 with a verified reply switches notifications off, sends the false
			// boolean query, swaps notifiable-on for notifiable-off and sets status 0.
			if(SessionController.getConfig().notifiableMode == 1 && SessionController.getConfig().numberVerified)
			{
				notifyChanged = true;
				SessionController.getConfig().notifiableMode = 0;
				SessionController.getAccount().setPacketListener((ScreenListener) null);
				StanzaSender.sendBoolQuery(false);
				AppController.removeCapability("notifiable-on");
				AppController.addCapability("notifiable-off");
				SessionController.setStatusCode(0);
			}
			// Forced false after the notifiable check, so a newly cleared or stored number starts
			// unverified whenever this point is reached.
			SessionController.getConfig().numberVerified = false;
			SessionController.saveConfig();
		}
		if(temp != null && temp.length() > 0)
		{
			SessionController.getConfig().numberEntered = true;
			SessionController.getConfig().phoneNumber = temp;
			SessionController.saveConfig();
			normalizedNumber = "";
			normalizedName = "";
			rawName = "";
			// Same switch-off as the empty branch, but without setting notifyChanged.
			if(SessionController.getConfig().notifiableMode == 1 && SessionController.getConfig().numberVerified)
			{
				SessionController.getConfig().notifiableMode = 0;
				SessionController.getAccount().setPacketListener((ScreenListener) null);
				StanzaSender.sendBoolQuery(false);
				AppController.removeCapability("notifiable-on");
				AppController.addCapability("notifiable-off");
				SessionController.setStatusCode(0);
			}
			SessionController.getConfig().numberVerified = false;
			SessionController.saveConfig();
			// The triple query carries the number and the countryCode field, which handleSuccess
			// may have filled from an earlier reply.
			StanzaSender.sendTripleQuery(temp, null, countryCode);
		}
		if(registerPending)
		{
			// Hand listening over to the view and show screen 2, once per startGet or startSet.
			SessionController.getAccount().setPacketListener((AccountScreen)view);
			AppController.getInstance().showScreen((short)2);
			registerPending = false;
		}
		temp = null;
	}
	
	private void handlePrivacyResponse(IqStanza response)
	{
		if(XmppBuilder.isPhoneVerified(response))
			SessionController.getConfig().numberVerified = true;
		else
		{
			SessionController.getConfig().numberVerified = false;
			if(SessionController.getConfig().pendingSave)
			{
				SessionController.getConfig().pendingSave = false;
				SessionController.saveConfig();
			}
		}
		handleSuccess(response);
	}

	public void onIq(IqStanza response, int type)
    {
        switch(type)
        {
        case 3: 
    		// Type 3 replies are tested in this order and only the first match is handled.
    		if(XmppBuilder.isIpLocationListResult(response) || XmppBuilder.isNormalizeResult(response))
    		{
    			handleError(response);
    			break;
    		}
    		if(XmppBuilder.isPhoneValidationResult(response))
    		{
    			handleResponse(response);
    			break;
    		}
    		if(XmppBuilder.isCodeValidationResult(response))
    		{
    			handlePrivacyResponse(response);
    			break;
    		}
    		if(XmppBuilder.isSmsPushConfigResult(response) && notifyChanged)
    		{
    			SessionController.getConfig().notifiableMode = 0;
    			notifyChanged = false;
    		}
    		break;
    		
    	case 4:
    		int conditionCode = XmppBuilder.getErrorConditionCode((XmlElement)response);
    		// Code 406 on an SMS push config reply resets notifiableMode before the view is told.
    		if(XmppBuilder.isSmsPushConfigResult(response) && conditionCode == 406)
    			SessionController.getConfig().notifiableMode = 0;
    		// Codes 14 and 17, and any error on a phone-validation reply, count as a failed
    		// request; every other error goes to onError.
    		if(conditionCode == 14 || conditionCode == 17 || XmppBuilder.isPhoneValidationResult(response))
    			view.onRequestFailed();
    		else
    			view.onError();
    		break;
        }
    }
	
	/**
	 * Raw elements are ignored; this handler acts only through onIq.
	 */
	public void onElement(XmlElement event)
	{
	}

}
