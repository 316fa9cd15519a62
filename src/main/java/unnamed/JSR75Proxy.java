package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.control.VideoControl;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

/**
 * Runs the requests to the optional device APIs in a background thread and
 * reports the results to a ProxyListener: JSR-75 FileConnection (listing
 * directories, reading a file into upload chunks), JSR-75 PIM (reading and
 * writing phone book contacts) and MMAPI snapshots.
 */
public class JSR75Proxy implements Runnable {

	private static final int TASK_ROOTS = 1;
	private static final int TASK_OPEN = 2;
	private static final int TASK_READ_FILE = 3;
	private static final int TASK_READ_DATA = 4;
	private static final int TASK_SNAPSHOT = 5;
	private static final int TASK_LOAD_CONTACTS = 6;
	private static final int TASK_SAVE_CONTACTS = 7;

	/** Raw bytes per upload chunk. */
	private static final int CHUNK_SIZE = 8192;

	/** Chunks waiting in the upload queue before reading pauses. */
	private static final int MAX_QUEUED = 2;

	private static final String FILE_PREFIX = "file:///";

	/** The file system roots, read once. */
	private static Vector roots;

	private final ProxyListener listener;
	private AppController controller;

	/** URL of the directory listed last. */
	private String currentPath;

	/** URL of the entry to open next. */
	private String path;

	/** URL of the file opened last. */
	private String selectedFile;

	private FileConnection connection;
	private InputStream input;
	private volatile boolean keepReading = true;

	private int task;
	private byte[] data;
	private VideoControl videoControl;
	private Contact2[] contacts;

	public JSR75Proxy(ProxyListener listener) {
		this.listener = listener;
	}

	/**
	 * Forgets the file system roots so that they are read again.
	 */
	public static void resetRoots() {
		roots = null;
	}

	/**
	 * Sets the controller whose upload queue receives the chunks.
	 */
	public void setController(AppController controller) {
		this.controller = controller;
	}

	private void start(int task) {
		this.task = task;
		new Thread(this).start();
	}

	public void requestRootDirs() {
		start(TASK_ROOTS);
	}

	/**
	 * Sets the entry to open: a URL, or ".." for the parent directory.
	 */
	public void setPath(String path) {
		if ("..".equals(path)) {
			String dir = currentPath;
			int cut = dir.lastIndexOf('/', dir.length() - 2);
			this.path = dir.substring(0, cut + 1);
		} else {
			this.path = path;
		}
	}

	/**
	 * Opens the entry set with setPath: a directory is listed, a file is
	 * reported with onFileInfo.
	 */
	public void requestOpenPath() {
		start(TASK_OPEN);
	}

	/**
	 * True when the directory listed last is a file system root.
	 */
	public boolean isAtRoot() {
		if (currentPath == null || !currentPath.startsWith(FILE_PREFIX)) {
			return true;
		}
		String rest = currentPath.substring(FILE_PREFIX.length());
		return rest.indexOf('/') >= rest.length() - 1;
	}

	/**
	 * Reads the file opened last into the upload queue.
	 */
	public void requestReadBytes() {
		keepReading = true;
		start(TASK_READ_FILE);
	}

	/**
	 * Puts the given data into the upload queue.
	 */
	public void requestReadData(byte[] data) {
		this.data = data;
		keepReading = true;
		start(TASK_READ_DATA);
	}

	public void setKeepReading(boolean keepReading) {
		this.keepReading = keepReading;
	}

	public void requestSnapshot(VideoControl videoControl) {
		this.videoControl = videoControl;
		start(TASK_SNAPSHOT);
	}

	public void requestContactList() {
		start(TASK_LOAD_CONTACTS);
	}

	/**
	 * Creates a contact to be saved with saveContacts.
	 */
	public Contact2 createContact(String firstName, String lastName) {
		return new Contact2(firstName, lastName);
	}

	public void saveContacts(Contact2[] contacts) {
		this.contacts = contacts;
		start(TASK_SAVE_CONTACTS);
	}

	/**
	 * Closes the file being read.
	 */
	public synchronized void closeStreams() {
		keepReading = false;
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
		input = null;
		connection = null;
	}

	public void run() {
		try {
			switch (task) {
			case TASK_ROOTS:
				listRoots();
				break;
			case TASK_OPEN:
				openPath();
				break;
			case TASK_READ_FILE:
				readFile();
				break;
			case TASK_READ_DATA:
				readData();
				break;
			case TASK_SNAPSHOT:
				// in the format the settings chose, which names the file (FileManagerScreen)
				String format = SessionController.getConfig().mediaFormat;
				listener.onSnapshot(videoControl.getSnapshot(TextUtil.isEmpty(format) ? Resources.getSnapshotEncoding() : format));
				break;
			case TASK_LOAD_CONTACTS:
				loadContacts();
				break;
			case TASK_SAVE_CONTACTS:
				storeContacts();
				break;
			default:
				break;
			}
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "JSR75Proxy.run()");
		} catch (SecurityException e) {
			listener.onError(e);
		} catch (Exception e) {
			ErrorHandler.logThrowable(e, "JSR75Proxy.run()");
			listener.onError(e);
		}
	}

	private void listRoots() {
		if (roots == null) {
			Vector found = new Vector();
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				found.addElement(e.nextElement());
			}
			roots = found;
		}
		Vector entries = new Vector();
		for (int i = 0; i < roots.size(); i++) {
			String root = (String) roots.elementAt(i);
			entries.addElement(new MessageRecord(root, false, FILE_PREFIX + root, 0, null));
		}
		currentPath = null;
		listener.onDirectoryList(3, entries);
	}

	private void openPath() throws IOException {
		FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
		try {
			if (fc.isDirectory()) {
				Vector entries = new Vector();
				String dir = path.endsWith("/") ? path : path + "/";
				Enumeration e = fc.list();
				while (e.hasMoreElements()) {
					entries.addElement(new MessageRecord((String) e.nextElement(), false, dir, 0, null));
				}
				currentPath = dir;
				listener.onDirectoryList(0, entries);
			} else {
				selectedFile = path;
				String name = fc.getName();
				String dir = path.substring(0, path.length() - name.length());
				listener.onFileInfo(0, new MessageRecord(name, false, dir, fc.fileSize(), null));
			}
		} finally {
			fc.close();
		}
	}

	private void readFile() throws IOException {
		synchronized (this) {
			connection = (FileConnection) Connector.open(selectedFile, Connector.READ);
			input = connection.openInputStream();
		}
		try {
			byte[] buffer = new byte[CHUNK_SIZE];
			while (keepReading) {
				int n = 0;
				int r = 0;
				while (n < CHUNK_SIZE && (r = input.read(buffer, n, CHUNK_SIZE - n)) > -1) {
					n += r;
				}
				if (n > 0) {
					byte[] chunk = new byte[n];
					System.arraycopy(buffer, 0, chunk, 0, n);
					enqueue(chunk);
				}
				if (r == -1) {
					break;
				}
			}
		} finally {
			closeStreams();
		}
		listener.onEndOfData();
	}

	private void readData() {
		for (int off = 0; keepReading && data != null && off < data.length; off += CHUNK_SIZE) {
			int n = Math.min(CHUNK_SIZE, data.length - off);
			byte[] chunk = new byte[n];
			System.arraycopy(data, off, chunk, 0, n);
			enqueue(chunk);
		}
		listener.onEndOfData();
	}

	/**
	 * Adds a Base64 encoded chunk to the controller's upload queue, waiting
	 * while the queue is full.
	 */
	private void enqueue(byte[] chunk) {
		Vector queue = AppController.getTransferQueue(controller);
		if (queue == null) {
			return;
		}
		String encoded = Base64.encode(chunk);
		synchronized (queue) {
			while (keepReading && queue.size() >= MAX_QUEUED) {
				try {
					queue.wait(500L);
				} catch (InterruptedException e) {
				}
			}
			queue.addElement(encoded);
			queue.notifyAll();
		}
	}

	private void loadContacts() throws Exception {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		Vector loaded = new Vector();
		try {
			Enumeration items = list.items();
			while (items.hasMoreElements()) {
				Contact c = (Contact) items.nextElement();
				String first = "";
				String last = "";
				if (list.isSupportedField(Contact.NAME) && c.countValues(Contact.NAME) > 0) {
					String[] name = c.getStringArray(Contact.NAME, 0);
					if (name.length > Contact.NAME_GIVEN && name[Contact.NAME_GIVEN] != null) {
						first = name[Contact.NAME_GIVEN];
					}
					if (name.length > Contact.NAME_FAMILY && name[Contact.NAME_FAMILY] != null) {
						last = name[Contact.NAME_FAMILY];
					}
				} else if (list.isSupportedField(Contact.FORMATTED_NAME)
						&& c.countValues(Contact.FORMATTED_NAME) > 0) {
					first = c.getString(Contact.FORMATTED_NAME, 0);
				}
				Contact2 contact = new Contact2(first, last);
				int n = list.isSupportedField(Contact.TEL) ? c.countValues(Contact.TEL) : 0;
				for (int i = 0; i < n; i++) {
					contact.addNumber(c.getString(Contact.TEL, i), c.getAttributes(Contact.TEL, i));
				}
				if (n > 0) {
					loaded.addElement(contact);
				}
			}
		} finally {
			list.close();
		}
		Contact2[] result = new Contact2[loaded.size()];
		loaded.copyInto(result);
		listener.onContactsLoaded(result);
	}

	private void storeContacts() throws Exception {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		try {
			for (int k = 0; k < contacts.length; k++) {
				Contact2 contact = contacts[k];
				if (contact == null) {
					continue;
				}
				Contact c = list.createContact();
				if (list.isSupportedField(Contact.NAME)) {
					String[] name = new String[list.stringArraySize(Contact.NAME)];
					if (name.length > Contact.NAME_GIVEN) {
						name[Contact.NAME_GIVEN] = contact.getFirstName();
					}
					if (name.length > Contact.NAME_FAMILY) {
						name[Contact.NAME_FAMILY] = contact.getLastName();
					}
					c.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, name);
				} else if (list.isSupportedField(Contact.FORMATTED_NAME)) {
					c.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, contact.getDisplayName());
				}
				String[] numbers = contact.getNumbers();
				int[] types = contact.getNumberTypes();
				for (int i = 0; i < numbers.length; i++) {
					c.addString(Contact.TEL, types[i], numbers[i]);
				}
				c.commit();
			}
		} finally {
			list.close();
		}
		listener.onContactsSaved();
	}
}
