/*
 * SAX-style callbacks that XmlParser calls for tags, text and parse failures.
 */
package unnamed;

import java.util.Hashtable;

public interface XmlHandler {
    void onStartTag(String name, Hashtable attributes);
    
    void onText(String text);
    
    void onEndTag(String name);
    
    void onParseError();
}
