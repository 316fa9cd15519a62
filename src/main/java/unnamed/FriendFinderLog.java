/*
 * Keeps a persistent list of service names in an RMS record store and reports whether a name is
 * being seen for the first time. recordIfNew reads the list from the first record and checks for
 * the name. When the name is absent, it calls saveLog, which rewrites the store with the old names
 * plus the new one. A record holds an int count followed by that many UTF strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FriendFinderLog {
	private static final String FRIEND_FINDER_DB_NAME = "NFriendFinderLogList";

	/**
	 * Returns true, and appends the name, when the name is not already listed. A missing store or
	 * a failure before the list is built is swallowed and leaves list null, so the name counts as
	 * new and a fresh list is written.
	 */
	public static boolean recordIfNew(String serviceName) {
		boolean lIsNew = true;
		RecordStore store = null;
		String[] list = null;
		int size = -1;
		RecordEnumeration recordEnum = null;
		ByteArrayInputStream bytesIn = null;
		DataInputStream dataIn = null;
		byte[] record = null;
		try {
			store = RecordStore.openRecordStore(FRIEND_FINDER_DB_NAME, false);
			recordEnum = store.enumerateRecords(null, null, false);
			if (recordEnum.hasNextElement()) {
				record = recordEnum.nextRecord();
				bytesIn = new ByteArrayInputStream(record);
				dataIn = new DataInputStream(bytesIn);
				size = dataIn.readInt();
				list = new String[size];
				for (int i = 0; i < size; i++) {
					list[i] = dataIn.readUTF();
				}
				record = null;
			}
		} catch (Exception e) {
		} finally {
			// Each resource is closed in its own try, so one failing close does not skip the
			// others.
			if (recordEnum != null) {
				recordEnum.destroy();
			}
			try {
				if (dataIn != null) {
					dataIn.close();
				}
			} catch (Exception e) {
			}

			try {
				if (bytesIn != null) {
					bytesIn.close();
				}
			} catch (Exception e) {
			}
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
			store = null;
			recordEnum = null;
			bytesIn = null;
			dataIn = null;
			record = null;
		}
		// size stays -1 unless the count was actually read.
		if (list != null && size != -1) {
			for (int i = 0; i < size; i++) {
				if (list[i].equals(serviceName)) {
					lIsNew = false;
					break;
				}
			}
		}
		if (lIsNew) {
			saveLog(list, size, serviceName);
		}
		return lIsNew;
	}

	/**
	 * Clears the store before reopening it with create set, so only the newly added record is
	 * present afterwards. With a null list the record is count 1 plus the name. Otherwise it is
	 * size + 1 followed by the old names, with the new one last; for example, two stored names
	 * become a count of 3. Failures are swallowed.
	 */
	private static void saveLog(String[] list, int size, String serviceName) {
		RecordStore store = null;
		ByteArrayOutputStream bytesOut = null;
		DataOutputStream dataOut = null;
		byte[] record = null;
		try {
			Database.clearRecordStore(FRIEND_FINDER_DB_NAME);
			store = RecordStore.openRecordStore(FRIEND_FINDER_DB_NAME, true);
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(bytesOut);
			if (list == null) {
				dataOut.writeInt(1);
				dataOut.writeUTF(serviceName);
			} else {
				dataOut.writeInt(size + 1);
				for (int i = 0; i < size; i++) {
					dataOut.writeUTF(list[i]);
				}
				dataOut.writeUTF(serviceName);
			}
			dataOut.flush();
			record = bytesOut.toByteArray();
			store.addRecord(record, 0, record.length);
		} catch (Exception ex) {
		} finally {
			try {
				if (dataOut != null) {
					dataOut.close();
				}
			} catch (Exception e) {
			}

			try {
				if (bytesOut != null) {
					bytesOut.close();
				}
			} catch (Exception e) {
			}
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
			store = null;
			bytesOut = null;
			dataOut = null;
			record = null;
		}
	}
}
