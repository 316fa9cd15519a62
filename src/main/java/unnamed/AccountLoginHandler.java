package unnamed;

public class AccountLoginHandler implements DialogListener
{
	String name;
	String countryCode;
	String phoneNumber;
	AccountListener view;
	
	private String normalizedNumber;
	private String normalizedName;
	private String rawName;
	private String[] savedSettings;
	private boolean autoLogin;
	private boolean notifyChanged;
	private boolean fallbackUsed;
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
		AppSession.getAccount().setListener(this);
		AlertDialogs.sendQuadQuery("get", null, null, null);
	}
	
	public void startSet(AccountListener view)
	{
		registerPending = true;
		this.view = view;
		AppSession.getAccount().setListener(this);
		AlertDialogs.sendQuadQuery("set", "", null, "");
	}
	
	public void connect(String phoneNumber, String name, AccountListener view, boolean autoLogin)
	{
		this.autoLogin = autoLogin;
		this.view = view;
		this.name = name;
		this.phoneNumber = phoneNumber;
		if(this.phoneNumber == null || this.phoneNumber.trim().equals("") || this.phoneNumber.trim().equals(StringResources.get((short)753)))
			return;
		
		normalizedNumber = this.phoneNumber.trim();
		normalizedName = this.name.trim();
		rawName = name;
		this.view.showWaiting();
		AppSession.getAccount().setListener(this);
		AlertDialogs.sendPairIdQuery(rawName, normalizedNumber);
	}
	
	private void backupSettings()
	{
		savedSettings = new String[5];
		savedSettings[0] = AppSession.getConfig().phoneNumber;
		savedSettings[1] = (new StringBuffer()).append("").append(AppSession.getConfig().verified).toString();
		savedSettings[2] = (new StringBuffer()).append("").append(AppSession.getConfig().hasNumber).toString();
		savedSettings[3] = AppSession.getConfig().countryCode;
		savedSettings[4] = AppSession.getConfig().countryName;
	}
	
	private void restoreSettings()
	{
		if(savedSettings != null)
		{
			AppSession.getConfig().phoneNumber = savedSettings[0];
			AppSession.getConfig().verified = savedSettings[1].equals("true");
			AppSession.getConfig().hasNumber = savedSettings[2].equals("true");
			AppSession.getConfig().countryCode = savedSettings[3];
			AppSession.getConfig().countryName = savedSettings[4];
		}
	}
	
	private void handleError(Response response)
	{
		String temp = MessageUtils.getNormalizedNumber(response);
		if(temp != null && temp.length() > 0)
		{
			AppSession.getAccount().setListener(this);
			backupSettings();
			AlertDialogs.sendQuadQuery("set", temp, null, name);
		} else
		{
			view.onRequestFailed();
		}
	}
	
	private void handleSuccess(Response response)
	{
		String temp = MessageUtils.getValidatedNumber(response);
		if(temp != null && temp.length() > 0)
		{
			AppSession.getConfig().phoneNumber = temp;
			AppSession.getConfig().hasNumber = true;
			ActionEvent actionevent = MessageUtils.getValidateCodeElement(response);
			if(actionevent != null)
			{
				countryCode = actionevent.getAttribute("cc");
				name = actionevent.getText();
				if(countryCode != null && !countryCode.equals("") && name != null && !name.equals(""))
				{
					AppSession.getConfig().countryCode = countryCode;
					AppSession.getConfig().countryName = name;
					view.onCountryDetected();
				}
			} else
			{
				restoreSettings();
				fallbackUsed = true;
				if(AppSession.getConfig().phoneNumber != null && !AppSession.getConfig().phoneNumber.equals("") && AppSession.getConfig().countryCode != null && !AppSession.getConfig().countryCode.equals(""))
					AlertDialogs.sendQuadQuery("set", AppSession.getConfig().phoneNumber, null, AppSession.getConfig().countryCode);
				else
					AlertDialogs.sendQuadQuery("set", "", null, "");
			}
			actionevent = null;
			temp = null;
		}
		AppSession.persistConfig();
	}
	
	private void handleResponse(Response response)
	{
		String temp = MessageUtils.getValidatedNumber(response);
		if(MessageUtils.isPhoneVerified(response))
		{
			AppSession.getConfig().verified = true;
		} else
		{
			AppSession.getConfig().verified = false;
			if(AppSession.getConfig().pendingSave)
			{
				AppSession.getConfig().pendingSave = false;
				AppSession.persistConfig();
			}
		}
		if(fallbackUsed)
		{
			view.onRequestFailed();
			fallbackUsed = false;
			return;
		}
		if(temp == null || temp.length() == 0)
		{
			AppSession.getConfig().hasNumber = false;
			AppSession.getConfig().phoneNumber = "";
			normalizedNumber = "";
			normalizedName = "";
			rawName = "";
			if(AppSession.getConfig().notifiableMode == 1 && AppSession.getConfig().verified)
			{
				notifyChanged = true;
				AppSession.getConfig().notifiableMode = 0;
				AppSession.getAccount().setListener((DialogListener) null);
				AlertDialogs.sendBoolQuery(false);
				ChatScreen.removeFeature("notifiable-on");
				ChatScreen.addFeature("notifiable-off");
				AppSession.setStatusCode(0);
			}
			AppSession.getConfig().verified = false;
			AppSession.persistConfig();
		}
		if(temp != null && temp.length() > 0)
		{
			AppSession.getConfig().hasNumber = true;
			AppSession.getConfig().phoneNumber = temp;
			AppSession.persistConfig();
			normalizedNumber = "";
			normalizedName = "";
			rawName = "";
			if(AppSession.getConfig().notifiableMode == 1 && AppSession.getConfig().verified)
			{
				AppSession.getConfig().notifiableMode = 0;
				AppSession.getAccount().setListener((DialogListener) null);
				AlertDialogs.sendBoolQuery(false);
				ChatScreen.removeFeature("notifiable-on");
				ChatScreen.addFeature("notifiable-off");
				AppSession.setStatusCode(0);
			}
			AppSession.getConfig().verified = false;
			AppSession.persistConfig();
			AlertDialogs.sendTripleQuery(temp, null, countryCode);
		}
		if(registerPending)
		{
			AppSession.getAccount().setScreen((AccountScreen)view);
			ChatScreen.getInstance().refresh((short)2);
			registerPending = false;
		}
		temp = null;
	}
	
	private void handlePrivacyResponse(Response response)
	{
		if(MessageUtils.isPhoneVerified(response))
			AppSession.getConfig().verified = true;
		else
		{
			AppSession.getConfig().verified = false;
			if(AppSession.getConfig().pendingSave)
			{
				AppSession.getConfig().pendingSave = false;
				AppSession.persistConfig();
			}
		}
		handleSuccess(response);
	}

	public void onResult(Response response, int type)
    {
        switch(type)
        {
        case 3: 
    		if(MessageUtils.isIpLocationResult(response) || MessageUtils.isNormalizeResult(response))
    		{
    			handleError(response);
    			break;
    		}
    		if(MessageUtils.isPhoneValidationResult(response))
    		{
    			handleResponse(response);
    			break;
    		}
    		if(MessageUtils.isCodeValidationResult(response))
    		{
    			handlePrivacyResponse(response);
    			break;
    		}
    		if(MessageUtils.isSmsPushConfigResult(response) && notifyChanged)
    		{
    			AppSession.getConfig().notifiableMode = 0;
    			notifyChanged = false;
    		}
    		break;
    		
    	case 4:
    		int conditionCode = MessageUtils.getErrorConditionCode((ActionEvent)response);
    		if(MessageUtils.isSmsPushConfigResult(response) && conditionCode == 406)
    			AppSession.getConfig().notifiableMode = 0;
    		if(conditionCode == 14 || conditionCode == 17 || MessageUtils.isPhoneValidationResult(response))
    			view.onRequestFailed();
    		else
    			view.onError();
    		break;
        }
    }
	
	public void onData(ActionEvent event)
	{
	}

}
