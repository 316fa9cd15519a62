package unnamed;

import java.util.Vector;

/**
 * Receives the results of the requests made through JSR75Proxy: file
 * system listings and reads, phone book contacts, camera snapshots and
 * audio recordings.
 */
public interface ProxyListener {

	/**
	 * A directory listing: MessageRecords with the entry name in name and
	 * the URL of the directory (of the root itself at the root level) in
	 * path.
	 *
	 * @param type 3 for the list of file system roots
	 */
	public void onDirectoryList(int type, Vector entries);

	/**
	 * The file that was opened: its name, the URL of its directory in path
	 * and its size in timestamp.
	 */
	public void onFileInfo(int type, MessageRecord file);

	public void onContactsLoaded(Contact2[] contacts);

	public void onContactsSaved();

	public void onSnapshot(byte[] imageData);

	/**
	 * All data of a read request has been handed over.
	 */
	public void onEndOfData();

	public void onError(Exception e);

	public void onAudioRecorded(byte[] data, long duration);

	public void onRecordError(Exception e, boolean recording);
}
