/*
 * Reads characters from a reader and reports start tags, end tags and text to an XmlHandler
 * without building a tree. parse steps through the input with current and previous, calling
 * readTag after '<' and readText for character data, skipping comments and, when lenient, other
 * "<!" constructs. The helper readers advance the same fields, so each must leave current on the
 * next unprocessed character or tell parse not to read again. Character counts go to
 * SessionController in batches, and stop ends every loop through running.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class XmlParser {    
    
    private static final char[] CDATA_START = {'[', 'C', 'D', 'A', 'T', 'A', '['};
    
    private static final char[] CDATA_END = {']', '>'};
    
    private static final char[] COMMENT_START = {'-', '-'};
    
    private static final char[] COMMENT_END = {'-', '>'};
    
    private InputStreamReader reader = null;
    
    private XmlHandler handler = null;
    
    private boolean running;
    
    private int current = -1;
    
    private int previous = -1;
    
    /**
     * Characters counted since the last report; passed to SessionController once the count reaches
     * 512, and again when parse ends.
     */
    private int charCount = 0;
    
    public XmlParser(XmlHandler handler) {
        this.handler = handler;
    }
    
    public void parse(InputStreamReader reader) throws IOException {
        this.parse(reader, false);
    }
    
    /**
     * With forceLenient, unknown "<!" constructs such as a DOCTYPE are skipped up to the next '>'
     * instead of throwing. XmlParseException becomes handler.onParseError() and ends the parse,
     * and OutOfMemoryError is logged and also ends it; other exceptions, such as an IOException
     * from the reader, propagate.
     */
    public void parse(InputStreamReader reader, boolean forceLenient) 
        throws IOException
    {
        boolean inTag = false;
        boolean cdata = false;
        boolean comment = false;
        boolean unknown = false;
        
        this.reader = reader;
        
        running = true;
        
        previous = -1;
        
        try {
            charCount = 1;
            current = this.reader.read();
            while (running && current != -1) {                
                boolean read = true;
                if (current == '<' && !inTag && !cdata && !comment) {
                    inTag = true;
                    unknown = false;
                } else if (current == '!' && previous == '<' ) {
                    inTag = false;
                    if (matchSequence(CDATA_START, false)) {
                        cdata = true;
                    } else if (matchSequence(COMMENT_START, true)) {
                        comment = true;
                    } else {
                        if (!forceLenient) throw new XmlParseException();
                        unknown = true;
                    }
                } else if (comment && current == '-' && matchSequence(COMMENT_END, false)) {
                    comment = false;
                } else if (current == '>' && unknown) {
                    unknown = false;
                } else if (!unknown) {                  
                    if (inTag) {
                        readTag();
                        inTag = false;
                    } else if (!comment) {
                        readText(cdata);
                        read = false;
                        cdata = false;
                    }
                }
                
                if (read) {
                    previous = current;
                    current = this.reader.read();
                    ++charCount;
                }
                
                if (charCount >= 512) {
                    reportProgress();
                }
            }
            
            reportProgress();
         } catch (OutOfMemoryError x) {
            AppController.logOutOfMemory(x, "XMLParser.parse()");
        } catch (XmlParseException x) {          
            handler.onParseError();
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Only clears running; every loop tests it, so parsing returns after the current step.
     */
    public void stop() {
        running = false;
    }
    
    private void reportProgress() {
        SessionController.getInstance().addBytesReceived(charCount);
        charCount = 0;
    }
    
    /**
     * Reads from the character after '<' up to, but not including, the closing '>', which stays in
     * current for parse to step past. Only double quotes switch the quoted state.
     */
    private void readTag() throws IOException {
        StringBuffer buffer = new StringBuffer();
        // inside a quoted attribute value '>' does not end the tag
        boolean unlimited = false;
        
        while (running && (current != '>' || unlimited) && current != -1 ) {
            if ('"' == current) {
                unlimited = !unlimited;
            }
            buffer.append((char )current);
            
            current = reader.read();
        }
        
        charCount = charCount + buffer.length();
        
        String sBuffer = buffer.toString();
        buffer = null;
        
        // processing instruction, ignored
        if (sBuffer.startsWith("?")) {
            sBuffer = null;
            return;
        }
        
        int start = 0;
        int end = sBuffer.length();
        
        String name = "";
        int type = 0;
        
        // A leading '/' marks an end tag (0), a trailing '/' a self-closing tag (1), otherwise a
        // start tag (2). The name runs to the first space character, so "presence to='a'/" gives
        // presence with type 1 and "/iq" gives iq with type 0.
        if (sBuffer.startsWith("/")) {
            type = 0;
            ++start;
        } else if (sBuffer.endsWith("/")) {
            type = 1;
            --end;
        } else {
            type = 2;
        }
        
        int spacePos = sBuffer.indexOf(" ");
        if (spacePos != -1) {
            end = spacePos;
        }
        name = sBuffer.substring(start, end);
        
        Hashtable attributes = null;
        
        // The rest of the tag is scanned for attributes. Outside a value, the first non-space
        // character starts a name and '=' ends it. The first quote opens a value that only the
        // same quote closes, and the pair is stored with TextUtil.decodeValue applied to the
        // value. "id='1' type=\"get\"" yields id=1 and type=get; a trailing '/' only starts a name
        // that is never stored.
        if (end + 1 < sBuffer.length()) {
            String attributesText = sBuffer.substring(end + 1, sBuffer.length());
            attributes = new Hashtable();
                
            boolean attribute = false;
            int attributeNameStart = 0;
            int attributeNameEnd = -1;
            int attributeValueStart = -1;
            int attributeValueDelim = -1;
                
            char ch = 0;
            for (int i = 0; i < attributesText.length(); ++i) {
                ch = attributesText.charAt(i);
                switch (ch) {
                    case '=':
                        if (!attribute) {
                            attributeNameEnd = i;
                        }
                        break;
                    case '"':
                    case '\'':
                        if (attributeValueDelim == ch && attribute) {
                            attribute = false;
                            attributeValueDelim = -1;
                                
                            String key = attributesText.substring(
                                    attributeNameStart, 
                                    attributeNameEnd
                                );
                            String value = TextUtil.decodeValue(attributesText
                                    .substring(attributeValueStart, i));
                            attributes.put(key, value);
                            attributeNameStart = -1;
                        } else if (attributeValueDelim == -1) {
                            attribute = true;
                            attributeValueDelim = ch;
                            attributeValueStart = i + 1;
                        }
                        break;
                    case ' ':
                        break;
                    default:
                        if (!attribute && attributeNameStart == -1) {
                            attributeNameStart = i;
                        }
                        break;
                }
                ch = 0;
            }
        }
        
        // A self-closing tag fires onStartTag and then onEndTag, just like an empty element pair.
        switch (type) {
            case 0:
                handler.onEndTag(name);
                break;
            case 1:
                handler.onStartTag(name, attributes);
                handler.onEndTag(name);
                break;
            case 2:
                handler.onStartTag(name, attributes);
                break;
        }
        
        attributes = null;
        name = null;
    }
    
    /**
     * Collects characters up to the next '<' (past it while in CDATA) and leaves current on it. A
     * ']' triggers a lookahead for "]]>": inside CDATA it ends the section, and the text after it
     * joins the same run; outside CDATA it throws XmlParseException. Runs made only of whitespace
     * are dropped; the rest are unescaped before onText.
     */
    private void readText(boolean cdata) throws IOException, XmlParseException {
        boolean read = true;
        StringBuffer buffer = new StringBuffer();
        
        while (running && 
                current != -1 && (cdata || current != '<')) {
            read = true;
            
            if (current == ']') {
                StringBuffer tmp = new StringBuffer();
                tmp.append((char )current);
                if (!readCdataEnd(tmp)) {
                    buffer.append(tmp.toString());
                    read = false;
                } else {
                    if (!cdata) throw new XmlParseException();
                    cdata = false;
                }
                
                tmp = null;
            } else {
                buffer.append((char )current);
            }
            
            if (read) {
                previous = current;
                current = reader.read();
                ++charCount;
            }
        }
        
        if (buffer.toString().trim().compareTo("") != 0) {
            handler.onText(unescape(buffer.toString()));
        }
        
        buffer = null;
    }
    
    /**
     * Named entities are replaced first, then numeric ones, and &amp; last, so "&amp;lt;" decodes
     * once, to "&lt;" and not '<'.
     */
    private String unescape(String text) {
        if (text.indexOf("&quot;") != -1) {
            text = replace(text, "&quot;", '"');
        }
        if (text.indexOf("&apos;") != -1) {
            text = replace(text, "&apos;", '\'');
        }
        if (text.indexOf("&lt;") != -1) {
            text = replace(text, "&lt;", '<');
        }
        if (text.indexOf("&lsaquo;") != -1) {
            text = replace(text, "&lsaquo;", '<');
        }
        if (text.indexOf("&gt;") != -1) {
            text = replace(text, "&gt;", '>');
        }
        if (text.indexOf("&rsaquo;") != -1) {
            text = replace(text, "&rsaquo;", '>');
        }
        if (text.indexOf("&nbsp;") != -1) {
            text = replace(text, "&nbsp;", ' ');
        }
        text = unescapeNumeric(text);
        if (text.indexOf("&amp;") != -1) {
            text = replace(text, "&amp;", '&');
        }
        return text;
    }
    
    /**
     * Decodes decimal "&#N;" references by casting N to char and replacing every copy of that
     * exact entity; digits that Integer.parseInt rejects, such as a hexadecimal form, are left in
     * place and the search moves on to the next "&#".
     */
    private String unescapeNumeric(String text) {
        int start = text.indexOf("&#");
        int end = text.indexOf(";", start);
        if (start != -1 && end != -1 && 
                text.length() > 2) {
            while (start != -1 && end != -1 && 
                    start < end) {
                String sCode = text.substring(start + 2, end);
                try {
                    char code = (char )Integer.parseInt(sCode);
                    String entity = new StringBuffer().append("&#")
                        .append(sCode).append(";")
                        .toString();
                    sCode = null;
                    text = replace(text, entity, code);
                    start = text.indexOf("&#", start + 1);
                    if (start != -1) {
                        end = text.indexOf(";", start);
                    }
                } catch (Exception e) {    
                    if (start + 1 < text.length()) {
                        start = text.indexOf("&#", start + 1);
                        end = text.indexOf(";", start);
                    } else {
                        break;
                    }
                }
            }
        }
        return text;
    }
    
    /**
     * Each match is cut at the first copy of find's last character at or after it, which for these
     * ';'-ending entities is the match's own end: "a&lt;b" gives "a<b". The search resumes after
     * the inserted character, which is not scanned again.
     */
    private String replace(
            String text, 
            String find,
            char repl) {
            
        int index = text.indexOf(find);
        while (index != -1) {
            text = new StringBuffer()
                .append(text.substring(0, index))
                .append(repl)
                .append(text.substring(text.indexOf(
                    find.substring(find.length() - 1, find.length()), 
                    index) + 1)).toString();
            index = text.indexOf(find, index + 1);
        }
        return text;
    }
    
    /**
     * In read mode each step reads a character and then checks it; in compare mode it checks
     * current and reads the next character only on success. On a mismatch it returns false with
     * the mismatched character in current.
     */
    private boolean matchSequence(char[] sequence, boolean compare) 
        throws IOException
    {
        for (int i = 0; i < sequence.length && running && previous != -1; ++i) {            
            previous = current;
            if (!compare) {
                current = reader.read(); 
            }
            charCount++;
            if (compare) {
                if (previous != sequence[i]) {
                    return false;
                }
            } else if (current != sequence[i]) {
                return false;
            }
            if (compare) {
                current = reader.read();
            }
        }
        
        return true;
    }
    
    /**
     * Reads up to two characters after a ']' and succeeds only on "]>", appending each matching
     * one to buffer; "]x" stops at 'x', returns false and leaves 'x' in current for the caller.
     */
    private boolean readCdataEnd(StringBuffer buffer) throws IOException {
        boolean end = true;
        int i = 0;
        do {
            previous = current;
            current = reader.read();
            charCount++;
            if (current != CDATA_END[i]) {
                end = false;
            } else {
                buffer.append((char )current);
            }
            i++;
        } while(running && previous != -1 && end && i < CDATA_END.length);
        return end;
    }
}
