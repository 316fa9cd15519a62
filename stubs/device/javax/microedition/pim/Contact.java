// Stand-in for the JSR-75 PIM interface javax.microedition.pim.Contact,
// which the JSR-75 API jar (file connection part only) lacks. Field and
// attribute values are those of the JSR-75 specification.
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;

	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
	int NAME_OTHER = 2;
	int NAME_PREFIX = 3;
	int NAME_SUFFIX = 4;

	int ATTR_FAX = 4;
	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_OTHER = 32;
	int ATTR_WORK = 512;
}
