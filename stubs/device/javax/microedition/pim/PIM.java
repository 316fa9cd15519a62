// Stand-in for the JSR-75 PIM class javax.microedition.pim.PIM and for the
// device's address book, which the JSR-75 API jar (file connection part only)
// and the emulator lack. The address book is kept in memory for the run of the
// program: contacts written to it can be read back.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new MemoryPIM();
		}
		return instance;
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

	/** The in-memory address book. */
	private static class MemoryPIM extends PIM {
		private final Vector committed = new Vector();

		public PIMList openPIMList(int pimListType, int mode) throws PIMException {
			if (pimListType != CONTACT_LIST) {
				throw new PIMException("List type not supported: " + pimListType);
			}
			return new MemoryContactList(committed);
		}
	}

	private static class MemoryContactList implements ContactList {
		private final Vector committed;
		private boolean closed;

		MemoryContactList(Vector committed) {
			this.committed = committed;
		}

		public Contact createContact() {
			return new MemoryContact(committed);
		}

		public void close() throws PIMException {
			if (closed) {
				throw new PIMException("List already closed");
			}
			closed = true;
		}

		public Enumeration items() throws PIMException {
			if (closed) {
				throw new PIMException("List closed");
			}
			synchronized (committed) {
				Vector copy = new Vector();
				for (int i = 0; i < committed.size(); i++) {
					copy.addElement(committed.elementAt(i));
				}
				return copy.elements();
			}
		}

		public boolean isSupportedField(int field) {
			return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
		}

		public int stringArraySize(int stringArrayField) {
			if (stringArrayField != Contact.NAME) {
				throw new IllegalArgumentException("Not a string array field: " + stringArrayField);
			}
			return 5;
		}
	}

	private static class MemoryContact implements Contact {
		private final Vector committed;
		/** Values by field: a Vector of { Integer attributes, value } pairs. */
		private final Hashtable fields = new Hashtable();

		MemoryContact(Vector committed) {
			this.committed = committed;
		}

		private Vector values(int field) {
			Vector v = (Vector) fields.get(new Integer(field));
			if (v == null) {
				v = new Vector();
				fields.put(new Integer(field), v);
			}
			return v;
		}

		private Object[] entry(int field, int index) {
			return (Object[]) values(field).elementAt(index);
		}

		public int countValues(int field) {
			return values(field).size();
		}

		public String getString(int field, int index) {
			return (String) entry(field, index)[1];
		}

		public String[] getStringArray(int field, int index) {
			return (String[]) entry(field, index)[1];
		}

		public int getAttributes(int field, int index) {
			return ((Integer) entry(field, index)[0]).intValue();
		}

		public void addString(int field, int attributes, String value) {
			values(field).addElement(new Object[] { new Integer(attributes), value });
		}

		public void addStringArray(int field, int attributes, String[] value) {
			values(field).addElement(new Object[] { new Integer(attributes), value });
		}

		public void commit() throws PIMException {
			synchronized (committed) {
				if (!committed.contains(this)) {
					committed.addElement(this);
				}
			}
		}
	}
}
