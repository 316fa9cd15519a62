/*
 * XML node used both for parsed stanzas and for stanzas being built. It holds a name, an attribute
 * Hashtable, text and a Vector of children; the table and the Vector are created on first use.
 * Lookups return the first child with a name or all of them. When AppController asks for it, text
 * and attribute reads are decoded again as UTF-8. toString writes the tree recursively, with
 * attributes in single quotes and empty elements as self-closing tags.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement {
    /**
     * Decides whether appendTo writes a closing tag; appendOpenTag clears it whenever the element
     * is written with no children and no text, and nothing in this class sets it back to true.
     */
    public boolean needsEndTag = true;
    
    private String name = null;
    
    protected Vector children = null;
    
    protected String text = null;
    
    protected Hashtable attributes = null;
    
    public XmlElement(String name, Hashtable attributes) {
        this.name = name;
        this.attributes = attributes;
    }
    
    public XmlElement(String name, boolean needsEndTag) {
        this(name, null);
        this.needsEndTag = needsEndTag;
    }
    
    public XmlElement(String name) {
        this(name, null);
    }
    
    public void addChild(XmlElement child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }
     
    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }
    
    public Vector getChildren() {
        return children;
    }
    
    /**
     * When AppController.needsUtf8() is true, the stored string's bytes in the default charset are
     * decoded again as UTF-8; if UTF-8 is unsupported the stored text is returned unchanged.
     */
    public String getText() {
        String text = null;
        String t = this.text;
        if(t != null){
            text = t;
            if (AppController.needsUtf8()) {
                try {
                    text = new String(t.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException exception) {
                   
                }
            }
        }
        
        return text;
    }
    
    /**
     * Gives null when the table is absent, empty or lacks the key; otherwise the value's toString,
     * decoded again as UTF-8 under the same rule as getText.
     */
    public String getAttribute(String name) {
        String value = null;
        if (attributes != null && !attributes.isEmpty()) {
            Object object = attributes.get(name);
            if (object != null) {
                value = object.toString();
                if (AppController.needsUtf8()) {
                    try {
                        value = new String(value.getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException exception) {
                   
                    }
                }
            }
        }
        return value;
    }
    
    /**
     * Ignores a null key or value, since Hashtable cannot hold null; an existing key is
     * overwritten.
     */
    public void setAttribute(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        
        if (attributes == null) {
            attributes = new Hashtable();
        }
        attributes.put(key, value);
    }
    
    /**
     * A first pass counts matches to size the result. Returns null when there are no children, and
     * an empty Vector when none match.
     */
    public Vector getChildrenByName(String name) {
        Vector matchingChildren = null;
        if (children != null && !children.isEmpty()) {
            int size = children.size();
            int count = 0;
            int i;
            XmlElement element = null;
            for (i = 0; i < size; ++i) {
                element = (XmlElement) children.elementAt(i);
                if (element.getName().equals(name)) {
                    ++count;
                }
                element = null;
            }
            
            matchingChildren = new Vector(count);
            
            for (i = 0; i < size; ++i) {
                element = (XmlElement) children.elementAt(i);
                if (element.getName().equals(name)) {
                    matchingChildren.addElement(element);
                }
                element = null;
            }
        }
        return matchingChildren;
    }
    
    /**
     * element is cleared after each miss, so the loop ends holding the first match or null.
     */
    public XmlElement getChild(String name) {
        XmlElement element = null;
        if (children != null && !children.isEmpty()) {
            int size = children.size();
            for (int i = 0; i < size; ++i) {
                element = (XmlElement) children.elementAt(i);
                
                if (element.getName().equals(name)) {
                    
                    break;
                }
                element = null;
            }
        }
        return element;
    }
    
    /**
     * Order follows Hashtable enumeration, not insertion. Values are cast to String, so a table
     * from the constructor holding other types throws ClassCastException here.
     */
    private void appendAttributes(StringBuffer buffer) {
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) attributes.get(key);
            buffer.append(' ');
            buffer.append(key);
            buffer.append("='");
            buffer.append(value);
            buffer.append('\'');
            key = null;
            value = null;
        }
        keys = null;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        appendTo(buffer);
        return buffer.toString();
    }
    
    /**
     * An element with no children and null text is closed inline, e.g. <presence/>; stream:stream
     * is instead left open as <stream:stream ...> and, with needsEndTag now false, gets no closing
     * tag.
     */
    private void appendOpenTag(StringBuffer buffer) {
        buffer.append("<");
        buffer.append(getName());
        if (attributes != null) {
            appendAttributes(buffer);
        }
        
        if ((children == null || children.isEmpty()) && 
                (text == null)) {
            needsEndTag = false;
            buffer.append(name.equals("stream:stream") ? ">" : "/>");
        } else {
            buffer.append(">");
        }
    }
    
    /**
     * Text is written before all children.
     */
    private void appendTo(StringBuffer buffer) {
        XmlElement element = null;
        appendOpenTag(buffer);
        if (text != null) { buffer.append(text); }
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; ++i) {
                element = (XmlElement)children.elementAt(i);
                
                element.appendTo(buffer);
                element = null;
            }
        }
        if (needsEndTag) {
            appendCloseTag(buffer);
        }
    }
    
    private void appendCloseTag(StringBuffer buffer) {
        buffer.append("</");
        buffer.append(getName());
        buffer.append(">");
    }
}
