/*
 * Wraps an XMPP iq element and reads its from, id and type attributes and its query child through
 * the XmlElement base. getType turns the type string into a small code. isFromService compares the
 * sender with the bare address and domain held by SessionController.
 */
package unnamed;

import java.util.Hashtable;

public class IqStanza extends XmlElement{

    public IqStanza(Hashtable attributes) {
        super("iq", attributes);
    }
    
    public IqStanza() {
        super("iq");
    }
    
    public String getFrom() {
        return getAttribute("from");
    }
    
    public String getId() {
        return getAttribute("id");
    }
    
    public void setAttribute(String key, String value) {
        super.setAttribute(key, value);
    }

    public String getAttribute(String key) {
        return super.getAttribute(key);
    }
    
    /**
     * Codes are get 1, set 2, result 3 and error 4; a missing or unrecognised type gives -1.
     */
    public int getType() {
        int type = -1; // unknown stanza
        String value = getAttribute("type");
        if (value != null) {
            if (value.equals("get")) {
                type = 1;
            } else if (value.equals("set")) {
                type = 2;
            } else if (value.equals("result")) {
                type = 3;
            } else if (value.equals("error")) {
                type = 4;
            }
        }
        value = null;
        return type;
    }
    
    public XmlElement getQuery() {
        return getChild("query");
    }
    
    public boolean isFromService() {
        String from = this.getFrom();
        if (from == null) {
            return true;
        }
        if (from.equals("")) {
            return true;
        } else if (from.startsWith(SessionController.getBareAddress())) {
            return true;
        } else {
            int i = from.indexOf("@");
            i++;
            if (i != -1) {
                String host = from.substring(i);
                if (host.indexOf('/') != -1) {
                    host = host.substring(0, host.indexOf('/'));
                }
                if (host.equals(SessionController.getDomain()) || host.endsWith("." + SessionController.getDomain())) {
                    return true;
                }
            } else if (from.endsWith(SessionController.getDomain())) {
                return true;
            }
        }
        return false;
    }
    
    public boolean canSend() {
        return true;
    }
}
