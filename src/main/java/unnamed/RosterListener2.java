package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

public interface RosterListener2 {

	public void onPresenceChanged(RosterItem item, PresenceStanza presence, int presenceType);

}
