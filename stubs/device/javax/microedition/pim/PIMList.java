// Stand-in for the JSR-75 PIM interface javax.microedition.pim.PIMList,
// which the JSR-75 API jar (file connection part only) lacks. Declares the
// members the program uses.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	void close() throws PIMException;

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	int stringArraySize(int stringArrayField);
}
