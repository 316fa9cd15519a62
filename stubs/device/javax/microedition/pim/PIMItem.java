// Stand-in for the JSR-75 PIM interface javax.microedition.pim.PIMItem,
// which the JSR-75 API jar (file connection part only) lacks. Declares the
// members the program uses.
package javax.microedition.pim;

public interface PIMItem {

	int ATTR_NONE = 0;

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	void commit() throws PIMException;
}
