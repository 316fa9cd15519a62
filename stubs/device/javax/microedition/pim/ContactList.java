// Stand-in for the JSR-75 PIM interface javax.microedition.pim.ContactList,
// which the JSR-75 API jar (file connection part only) lacks.
package javax.microedition.pim;

public interface ContactList extends PIMList {

	Contact createContact();
}
