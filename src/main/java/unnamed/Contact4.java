/*
 * Builds a contact from roster data: the jid is lower-cased and can lose its resource part, and
 * the status, display name, pending action and network are derived through RosterItem static
 * helpers. Once a RosterItem is attached, rank and display name are read from it instead of the
 * stored fields. The network predicates combine with rank, and in places with SessionController,
 * to decide whether the contact can chat, be requested, be selected or is external.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

public class Contact4
{
    private String myJid = "";
    private String myName = "";
    private byte myStatus = 0;
    private String[] myGroups = null;
    private byte pendingAction = 0;
    private String network = "nimbuzz";
	private RosterItem rosterItem = null;

    public Contact4(String kJid, String kDisplayName, String[] kGroups)
    {
        // Passes null for subscription, ask and roster item, so pendingAction stays 0 and the
        // status is whatever parseSubscription returns for null.
        this(kJid, kDisplayName, null, null, kGroups, null, true);
    }

    public Contact4(String kJid, String kDisplayName, String kSubscription, String kAsk, String[] kGroups,RosterItem rosterItem)
    {
        this(kJid, kDisplayName, kSubscription, kAsk, kGroups,rosterItem, true);
    }

    public Contact4(String bareJid, String kDisplayName, String kSubscription, String kAsk, String[] kGroups,RosterItem rosterItem, boolean resourceCheck)
    {

	
    	// With resourceCheck, everything from the first "/" is dropped, so "Bob@Host/Phone"
    	// becomes "bob@host". Without it, the whole string is lower-cased and the resource is
    	// kept. A null jid leaves myJid as "".
    	if(bareJid != null && resourceCheck)
		{
			int resourcePosition = bareJid.indexOf("/");
		
			if(resourcePosition != -1)//resource exists
			{
				myJid = bareJid.substring(0,resourcePosition).toLowerCase();//strip off resource
			}
			else//resource doesn't exist
			{
				myJid = bareJid.toLowerCase();
			}
		}
        else if(bareJid != null) {
        	myJid = bareJid.toLowerCase();

        }

        /** Saving the subscription information on this object for later reference **/

        myStatus = (byte)RosterItem.parseSubscription(kSubscription);



        // The fallback name comes from the jid as passed in, not from the stripped, lower-cased
        // form.
        if(kDisplayName != null && kDisplayName.length() > 0)
		{
			myName = kDisplayName;
		}
		else
		{
			myName = RosterItem.getNameFromJid(bareJid);
		}
        

        // Null groups leave myGroups null, so callers of getGroups must handle null.
        if(kGroups != null)
        {
            myGroups = kGroups;
        }
		
		this.rosterItem = rosterItem;
		

        /** 1: pending subscribe, 2: pending unsubscribe **/
        if (kAsk != null)
        {
            // Only the exact strings "subscribe" (1) and "unsubscribe" (2) set a pending action;
            // any other value leaves it 0.
            if (kAsk.equals("subscribe"))
            {
                pendingAction = 1;
            }

            else if(kAsk.equals("unsubscribe"))
            {
                pendingAction = 2;
            }
        }

        // Replaces the "nimbuzz" default with the network derived from the raw jid.
        network = RosterItem.getNetworkFromJid(bareJid);

    }


    public String getBareJid()
    {
        return myJid;
    }

    public int getStatus()
    {
        return myStatus;
    }

    public void setStatus(int kStatus)
    {
        myStatus = (byte)kStatus;
    }

    public String[] getGroups()
    {
        return myGroups;
    }

    public String getName()
    {

       return myName;
    }

    public void setName(String kName)
    {
        this.myName = kName;
    }

    public byte getPendingAction()
    {
        return pendingAction;
    }

    public void setPendingAction(short kPendingAction)
    {
        this.pendingAction = (byte)kPendingAction;
    }

    public void setGroups(String[] kGroups)
    {
        this.myGroups = kGroups;
    }

	public RosterItem getRosterItem() {
		return rosterItem;
	}

	public void setRosterItem(RosterItem rosterItem) {
		this.rosterItem = rosterItem;
	}

    public boolean isSameJid(String kJid)
	{
		// kJid must be non-null. Both sides are compared case-insensitively after stripping the
		// resource, so "Bob@X/home" matches a stored "bob@x".
		int resourcePosition = kJid.indexOf("/");
		String strippedJid;
		if(resourcePosition != -1)//resource exists
		{
			strippedJid = kJid.substring(0,resourcePosition);//strip off resource
		}
		else//resource doesn't exist
		{
			strippedJid = kJid;
		}
		return (getBareJid().toLowerCase().equals(strippedJid.toLowerCase()));
	}
	
	public int getRank()
	{
		// Uses the roster item's presence when one is attached; otherwise rank is computed from
		// status, pending action and network with the fixed arguments 3 and 0.
		if(rosterItem != null)
		{
			return rosterItem.getPresence();
		}
		else
		{
			return RosterItem.computeRank(getStatus(), getPendingAction(), 3, 0, getNetwork());
		}
	}
	
	public String getDisplayName()
	{
		if(rosterItem != null)
		{
			return rosterItem.getDisplayName();
		}
		else
		{
			return myName;
		}
	}
    
    public boolean isRequestable() {
        // Because && binds tighter than ||, this is true either for "nimbuzz" with a nonzero rank,
        // or for a network that is neither "nimbuzz" nor "widget", has rankExtension 2 (3 is used
        // when there is no roster item), and is neither an external domain nor a bot.
        return ((getNetwork().equals("nimbuzz") && getRank() != 0)
                || (!getNetwork().equals("nimbuzz") && !getNetwork().equals("widget"))
                && ((rosterItem != null ? rosterItem.rankExtension : 3) == 2)
                && !isExternalDomain() && !isBotNetwork());

	}
    

    public boolean isChatEnabled() {
        return isNativeNetwork() && getRank() != 0 && !isBotNetwork();
	}
    
    public String getNetwork() {
        return network;
    }
    
    public boolean isNativeNetwork() {
        return (network.equals("nimbuzz") || network.equals("buzzaa") || network.equals("voipnim") || network.equals("bot"));
	}

    public boolean isBotNetwork() {
        return getNetwork().equals("bot");
    }
    
    public boolean isExternalDomain() {
        String domain = RosterItem.getDomainFromJid(getBareJid());
        // A null domain gives false. Otherwise the contact is external only when its network is
        // not native and its domain does not end with the session domain.
        return domain != null ? !isNativeNetwork()
                && !domain.endsWith(SessionController.getDomain()) : false;
    }
    
    public boolean isSelectable() {
        // True for a non-null network that is non-native, has rank 0, or is the bot network.
        return ((getNetwork() != null) &&
                ((!isNativeNetwork() || getRank() == 0 || isBotNetwork() )));
    }
    
    /** Returns true while a subscription change asked for is not answered. */
    public boolean isPending() {
        return pendingAction != 0;
    }

    public boolean isBlocked() {
        return SessionController.isIgnored(myJid);
    }

    /** Returns true when files can be sent to the contact. */
    public boolean isCapable() {
        return isNativeNetwork() && !isBotNetwork();
    }

    /** Returns true when the contact has a profile that can be viewed. */
    public boolean hasProfile() {
        return isNativeNetwork() && !isBotNetwork();
    }

    public boolean isExternalContact() {
        // Non-native contacts count as external contacts only when isExternalDomain is false.
        return ((getNetwork() != null) && (!isNativeNetwork() && !isExternalDomain()));
    }
}
