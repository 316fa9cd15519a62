// Stand-in for the JSR-75 PIM class javax.microedition.pim.PIM and for the
// device's address book, which the JSR-75 API jar (file connection part only)
// and the emulator lack. The address book is kept in a local file (the system
// property pim.file, else .microemulator/pim/contacts.txt in the user's home),
// one contact a line: given name, family name, then attributes:number for each
// phone number, separated by tabs. Contacts written to it are saved there.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

	/** The address book, read from its file when first opened. */
	private static class MemoryPIM extends PIM {
		private Vector committed;

		public synchronized PIMList openPIMList(int pimListType, int mode) throws PIMException {
			if (pimListType != CONTACT_LIST) {
				throw new PIMException("List type not supported: " + pimListType);
			}
			if (committed == null) {
				committed = load();
			}
			return new MemoryContactList(committed);
		}
	}

	static File bookFile() {
		String name = System.getProperty("pim.file");
		return name != null ? new File(name) : new File(System.getProperty("user.home"), ".microemulator/pim/contacts.txt");
	}

	private static Vector load() throws PIMException {
		Vector contacts = new Vector();
		File file = bookFile();
		if (!file.exists()) {
			return contacts;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] parts = line.split("\t", -1);
					MemoryContact c = new MemoryContact(contacts);
					String[] name = new String[5];
					name[Contact.NAME_GIVEN] = parts[0];
					name[Contact.NAME_FAMILY] = parts.length > 1 ? parts[1] : "";
					c.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, name);
					for (int i = 2; i < parts.length; i++) {
						int colon = parts[i].indexOf(':');
						int attributes = colon > 0 ? Integer.parseInt(parts[i].substring(0, colon)) : PIMItem.ATTR_NONE;
						c.addString(Contact.TEL, attributes, parts[i].substring(colon + 1));
					}
					contacts.addElement(c);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException("Cannot read " + file + ": " + e);
		}
		return contacts;
	}

	private static void save(Vector contacts) throws PIMException {
		File file = bookFile();
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				for (int k = 0; k < contacts.size(); k++) {
					MemoryContact c = (MemoryContact) contacts.elementAt(k);
					String given = "";
					String family = "";
					if (c.countValues(Contact.NAME) > 0) {
						String[] name = c.getStringArray(Contact.NAME, 0);
						given = name[Contact.NAME_GIVEN] != null ? name[Contact.NAME_GIVEN] : "";
						family = name[Contact.NAME_FAMILY] != null ? name[Contact.NAME_FAMILY] : "";
					} else if (c.countValues(Contact.FORMATTED_NAME) > 0) {
						given = c.getString(Contact.FORMATTED_NAME, 0);
					}
					out.write(given + "\t" + family);
					for (int i = 0; i < c.countValues(Contact.TEL); i++) {
						out.write("\t" + c.getAttributes(Contact.TEL, i) + ":" + c.getString(Contact.TEL, i));
					}
					out.write("\n");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PIMException("Cannot write " + file + ": " + e);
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
				save(committed);
			}
		}
	}
}
