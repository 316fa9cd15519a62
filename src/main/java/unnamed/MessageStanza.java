/*
 * Builds and reads XMPP message elements on top of XmlElement. Setters add attributes or children
 * such as body and chat-state markers, and getters search the children by name and take the first
 * match. Message types and chat states travel as small integer codes, which setType/getType and
 * setChatState/getChatState translate to and from protocol strings. Error details are read only
 * when the type says error.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageStanza extends XmlElement {
    
    /**
     * Null arguments are skipped, so MessageStanza(null, null) gives a bare message with neither a
     * to attribute nor a body.
     */
    public MessageStanza(String to, String body) {
        super("message");
        if (to != null) {
            setAttribute("to", to);
        }
        if (body != null) {
            setBody(body);
        }
    }
    
    public MessageStanza(String to) {
        this(to, null);
    }
    
    public MessageStanza() {
        super("message");
    }
    
    public MessageStanza(Hashtable attributes) {
        super("message", attributes);
    }
    
    /**
     * Each call appends another body child rather than replacing one; getBody returns the text of
     * the first.
     */
    public void setBody(String body) {
        XmlElement bodyElement = new XmlElement("body");
        bodyElement.setText(body);
        addChild(bodyElement);
    }
    
    /**
     * Returns "" only when there are no children or none has this name; a matching child with no
     * text gives null.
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
    
    public String getBody() {
        return getChildText("body");
    }
    
    public String getFrom() {
        return getAttribute("from");
    }
    
    /**
     * Codes are normal 1, chat 2, groupchat 3, headline 4 and error 5; a missing or unrecognised
     * type counts as normal (1).
     */
    public int getType() {
        int type = 1;
        String value = getAttribute("type");
        if (value != null) {
            if (value.equals("normal")) {
                type = 1;
            } else if (value.equals("chat")) {
                type = 2;
            } else if (value.equals("groupchat")) {
                type = 3;
            }  else if (value.equals("headline")) {
                type = 4;
            } else if (value.equals("error")) {
                type = 5;
            }
        }
        value = null;
        return type;
    }
    
    /**
     * Gives null unless getType returns 5 and an error child exists; the first such child is used.
     */
    public XmlElement getErrorElement() {
        XmlElement errorElement = null;
        if (getType() == 5) {
            Vector elements = getChildren();
            if (elements != null) {
                XmlElement child = null;
                int size = elements.size();
                for (int i = 0; i < size; ++i) {
                    child = (XmlElement) elements.elementAt(i);
                    if (child.getName().equals("error")) {
                        errorElement = child;
                        break;
                    }
                    child = null;
                }
            }
        }
        return errorElement;
    }
    
    /**
     * Returns 0 when there is no error element; otherwise XmppBuilder works out the code from the
     * whole stanza, not from the element found here.
     */
    public int getErrorCode() {
        int errorCode = 0;
        XmlElement e = getErrorElement();
        if (e != null) {
            errorCode = XmppBuilder.getErrorNumericCode(this);
        }
        e = null;
        return errorCode;
    }
    
    /**
     * Returns the stamp of the first x child whose xmlns is jabber:x:delay, skipping x children in
     * other namespaces; null when there is no such child or it has no stamp.
     */
    public String getDelayStamp() {
        String delayStamp = null;
        Vector children = getChildren();
        
        if (children != null) {
            XmlElement child = null;
            int size = children.size();
            for (int i = 0; i < size; ++i) {
                child = (XmlElement) children.elementAt(i);
                if (child.getName().equals("x")) {
                    String xmlns = child.getAttribute("xmlns");
                    if (xmlns != null && xmlns.equals("jabber:x:delay")) {
                        delayStamp = child.getAttribute("stamp");
                        break;
                    }
                    xmlns = null;
                }
                child = null;
            }
        }
        children = null;
        return delayStamp;
    }
    
    public XmlElement getChild(String name) {
        if (children == null) {
            return null;
        }
        int i = 0;
        XmlElement child = null;
        for (; i < children.size(); ++i) {
            child = (XmlElement ) children.elementAt(i);
            if (child.getName().equals(name)) {
                return child;
            }
            child = null;
        }
        return null;
    }
    
    /**
     * Inverse of getType for codes 1 to 5; any other code leaves the existing type attribute as it
     * is.
     */
    public void setType(int type) {
        String value = null;
        switch (type) {
            case 1:
                value = "normal";
                break;
            case 2:
                value = "chat";
                break;
            case 3:
                value = "groupchat";
                break;
            case 4:
                value = "headline";
                break;
            case 5:
                value = "error";
                break;
        }
        if (value != null) {
            setAttribute("type", value);
        }
        value = null;
    }
    
    /**
     * Codes 11 to 15 become active, composing, paused, inactive and gone, each added as an empty
     * child in the chatstates namespace; other codes add nothing, and repeated calls add more
     * children.
     */
    public void setChatState(int state) {
        String value = null;
        switch (state) {
            case 11:
                value = "active";
                break;
            case 12:
                value = "composing";
                break;
            case 13:
                value = "paused";
                break;
            case 14:
                value = "inactive";
                break;
            case 15:
                value = "gone";
                break;
        }
        if (value != null) {
            XmlElement chatState = new XmlElement(value);
            chatState.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(chatState);
        }
        value = null;
    }
    
    /**
     * Checks in the fixed order active, composing, paused, inactive, gone and returns the first
     * code found, so when several markers are present the earliest in that order wins; -1 when
     * none is present. The namespace is not checked.
     */
    public int getChatState() {
        if (getChild("active") != null) {
            return 11;
        }
        if (getChild("composing") != null) {
            return 12;
        }
        if (getChild("paused") != null) {
            return 13;
        }
        if (getChild("inactive") != null) {
            return 14;
        }
        if (getChild("gone") != null) {
            return 15;
        }
        return -1;
    }
}
