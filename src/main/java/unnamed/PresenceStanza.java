/*
 * Builds and reads XMPP presence elements on top of XmlElement. Setters turn integer codes into
 * the type attribute or a show child, or append children for priority, status, nick, caps and a
 * ghost x child. Each setter that adds a child appends a new one on every call. Getters decode the
 * type back to a code and read text or attributes from the first matching child.
 */
package unnamed;

import java.util.Hashtable;

public class PresenceStanza extends XmlElement {

    public PresenceStanza(Hashtable attributes) {
        super("presence", attributes);
    }
    
    public PresenceStanza() {
        this(null);
    }
    
    /**
     * Only codes 3 to 8 are written; any other code, 2 included, leaves type unset, and getType
     * reads an absent type as 2 (available).
     */
    public void setType(int type) {
        String sType = null;
        switch (type) {
            case 3:
                sType = "unavailable";
                break;
            case 4:
                sType = "probe";
                break;
            case 5:
                sType = "subscribe";
                break;
            case 6:
                sType = "unsubscribe";
                break;
            case 7:
                sType = "subscribed";
                break;
            case 8:
                sType = "unsubscribed";
                break;
        }
        if (sType != null) {
            setAttribute("type", sType);
        }
    }
    
    public void setPriority(String priority) {
        XmlElement priorityElement = new XmlElement("priority");
        priorityElement.setText(priority);
        addChild(priorityElement);
    }
    
    /**
     * Codes 1 to 4 become chat, away, xa and dnd inside a show child; any other code adds nothing.
     */
    public void setShow(int show) {
        String stateText = null;
        switch (show) {
            case 1:
                stateText = "chat";
                break;
            case 2:
                stateText = "away";
                break;
            case 3:
                stateText = "xa";
                break;
            case 4:
                stateText = "dnd";
                break;
        }
        if (stateText != null) {
            XmlElement state = new XmlElement("show");
            state.setText(stateText);
            addChild(state);
        }
    }
    
    public void setFrom(String from) {
        setAttribute("from", from);
    }
    
    public void setTo(String to) {
        setAttribute("to", to);
    }
    
    /**
     * hash goes into ver and features into ext under a fixed node; setAttribute ignores nulls, so
     * a null argument leaves that attribute out.
     */
    public void setCaps(String hash, String features) {
        XmlElement c = new XmlElement("c");
        c.setAttribute("xmlns", "http://jabber.org/protocol/caps");
        c.setAttribute("node", "nimbuzz:caps");
        c.setAttribute("ver", hash);
        c.setAttribute("ext", features);
        addChild(c);
    }
    
    public void setNick(String nick) {
        XmlElement nickElement = new XmlElement("nick");
        nickElement.setAttribute("xmlns", "http://jabber.org/protocol/nick");
        nickElement.setText(nick);
        addChild(nickElement);
    }
    
    public void setStatus(String status) {
        XmlElement statusElement = new XmlElement("status");
        statusElement.setText(status);
        addChild(statusElement); 
    }
    
    /**
     * A missing type or available gives 2 and error gives 1; unavailable through unsubscribed give
     * 3 to 8, matching setType. Unknown strings also give 2.
     */
    public int getType() {
        int type = 2;
        String sType = getAttribute("type");
        if (sType != null) {
            if (sType.equals("available")) {
                type = 2;
            } else if (sType.equals("unavailable")) {
                type = 3;
            } else if (sType.equals("probe")) {
                type = 4;
            } else if (sType.equals("subscribe")) {
                type = 5;
            } else if (sType.equals("unsubscribe")) {
                type = 6;
            } else if (sType.equals("subscribed")) {
                type = 7;
            } else if (sType.equals("unsubscribed")) {
                type = 8;
            } else if (sType.equals("error")) {
                type = 1;
            }
        }
        sType = null;
        return type;
    }
    
    public String getFrom() {
        return getAttribute("from");
    }
    
    public String getShow() {
        return getChildText("show");
    }
    
    /**
     * Parses the first priority child's text as a decimal int, so "5" gives 5; missing, empty or
     * non-numeric text such as "high" gives 0.
     */
    public int getPriority() {
        int priority = 0;
        String text = getChildText("priority");
        if (text != null && text.length() > 0) {
            try {
                priority = Integer.valueOf(text).intValue();
            } catch (Exception exception) {
            }
        }
        text = null;
        return priority;
    }
    
    
    /**
     * Returns "" when no child has this name; a matching child with no text gives null.
     */
    private String getChildText(String name) {
        if (children == null) {
            return "";
        }
        int i = 0;
        XmlElement child = null;
        for (; i < children.size(); ++i) {
            child = (XmlElement ) children.elementAt(i);
            if (child.getName().equals(name)) {
                return child.getText();
            }
            child = null;
        }
        return "";
    }
    
    /**
     * Null when there is no c child or it has no ext attribute.
     */
    public String getCapsExt() {
        String ext = null;
        XmlElement c = getChild("c");
        if (c != null) {
            ext = c.getAttribute("ext");
            c = null;
        }
        return ext;
    }
    
    /**
     * Null means there is no nick child and "" means the child is present but empty, so callers
     * can tell the two apart.
     */
    public String getNick() {
        String nick = null;
        XmlElement nickElement = getChild("nick");
        if (nickElement != null) {
            nick = nickElement.getText();
            // element without text
            if (nick == null) {
                nick = "";
            }
            nickElement = null;
        }

        return nick;
    }
    
    /**
     * Follows the same null-versus-empty rule as getNick, for the status child.
     */
    public String getStatus() {
        String status = null;
        XmlElement s = getChild("status");
        if (s != null) {
            status = s.getText();
            // element without text
            if (status == null) {
                status = "";
            }
            s = null;
        }
        return status;
    }
    
    public void setGhost(String ghost) {
        XmlElement x = new XmlElement("x");
        x.setAttribute("xmlns", "nimbuzz:ghost");
        x.setText(ghost);
        addChild(x);
        x = null;
    }
}
