/*
 * Signals markup XmlParser rejects; parse catches it and calls onParseError.
 */
package unnamed;

public class XmlParseException extends Exception {    
}
