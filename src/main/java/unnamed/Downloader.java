package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Saves a response body to a file under a download folder and reports the outcome in a dialog.
 */
public class Downloader implements ResponseHandler {

	private FileConnection fileConn = null;

	public Downloader() {
	}

	private String saveDir = null;

	/**
	 * The file is created before the body is read. When no usable name is left or the file can't
	 * be created, a dialog is shown and the page is returned without the error flag set.
	 */
	public Page handleResponse(HttpResponse response, Browser browser) throws IOException {
		Page page = new Page(response.getUrl());
		String contentDisposition = response
				.getHeader("Content-Disposition");
		String fileName = "";
		if (contentDisposition != null) {
			// Keeps the text after the first '='. Without an '=' the index is -1, so the whole
			// header value is kept.
			fileName = contentDisposition.substring(contentDisposition
					.indexOf("=") + 1, contentDisposition.length());
			if (fileName.indexOf("\"") != -1) {
				// Drops the first and last character, taking the name to be wrapped in quotes:
				// "a.txt" in quotes becomes a.txt.
				fileName = fileName.substring(1, fileName.length() - 1);
			}
		} else {
			fileName = response.getFileName() + " time: "
					+ System.currentTimeMillis();
		}
		// Only the last path segment is kept, so "a/../b.txt" becomes "b.txt".
		fileName = baseName(fileName);
		if (fileName == null || !createFile(fileName)) {
			AppController.getInstance().getBrowserScreen().showDialog(
					StringTable.getString((short) 787),
					StringTable.getString((short) 249));
			return page;
		}
		if (response.isError()) {
			page.setError(true);
			return page;
		}
		try {
			response.prepare();
			// A length of -1 means unknown, and copyStream then reads until the stream ends.
			int contentLength = -1;
			String contentLengthString = response
					.getHeader("Content-Length");
			if (contentLengthString != null) {
				// strip off any additional characters, e.g. like
				// "     2390     ".
				try {
					// The value is trimmed to allow padding. A value that isn't a number is
					// logged, and the length stays -1.
					contentLength = Integer.parseInt(contentLengthString
							.trim());
				} catch (NumberFormatException e) {
					ErrorHandler.logThrowable(e,
							"Downloader.handleResponse");
				}
			}
			InputStream is = response.getInputStream();
			OutputStream os = fileConn.openDataOutputStream();
			copyStream(is, contentLength, os);
			os.flush();
			os.close();
			// The finally block closes the file again and clears the field. A failure on that
			// second close is ignored.
			fileConn.close();
			try {
				response.close();
			} catch (Throwable e) {
				ErrorHandler.logThrowable(e,
						"Downloader.handleResponse()");
			}
		} finally {

			try {
				// This also runs when the copy throws. If close throws, the field keeps the old
				// reference.
				fileConn.close();
				fileConn = null;
			} catch (Throwable e) {
				// just close silently if not yet closed
			}
		}
		AppController.getInstance().getBrowserScreen().showDialog(
				StringTable.getString((short) 786),
				StringTable.getString((short) 788) + "\n" + saveDir
						+ fileName);
		return page;
	}

	/**
	 * The connection stays open on success so that handleResponse can write through it.
	 */
	public boolean createFile(String fileName) {

		try {
			// prepareSaveDir runs before this assignment. It uses the same field and closes and
			// clears it first. With no save folder, the concatenation gives a URL that starts with
			// "null". Any exception makes this method return false.
			this.fileConn = (FileConnection) Connector
					.open(prepareSaveDir() + fileName,
							Connector.READ_WRITE);

			pause();
			pause();
			// create file.
			if (!this.fileConn.exists()) {
				pause();
				this.fileConn.create();
				pause();
				pause();
			}
		} catch (IOException ioe) {
			String info = "Downloader.createFile() \n " + saveDir + "["
					+ fileName + "]";
			ErrorHandler.logThrowable(ioe, info);
			return false;
		} catch (Throwable ex) {
			String info = "Downloader.createFile() \n " + saveDir + "["
					+ fileName + "]";
			ErrorHandler.logThrowable(ex, info);
			return false;
		}

		return true;

	}

	/**
	 * The result is cached after the first call, even if creating the folder failed, so later
	 * calls don't retry. Returns null only when no property and no root is found.
	 */
	private synchronized String prepareSaveDir() {
		if (this.saveDir != null) {
			return this.saveDir;
		}
		try {
			// first try to get key to memory card
			this.saveDir = System.getProperty("fileconn.dir.memorycard");
			if (this.saveDir == null) {
				// second try to get key to music
				this.saveDir = System.getProperty("fileconn.dir.music");
			}
			if (this.saveDir == null) {
				// third try to get key to videos
				this.saveDir = System.getProperty("fileconn.dir.videos");
			}
			if (this.saveDir == null) {
				// fourth try to get key to photos
				this.saveDir = System.getProperty("fileconn.dir.photos");
			}
			// as last opportunity try to get first filesystem root
			if (this.saveDir == null) {
				Enumeration roots = FileSystemRegistry.listRoots();
				if (roots != null && roots.hasMoreElements()) {
					this.saveDir = "file:///" + (String) roots.nextElement();
				}
			}
			if (this.saveDir == null) {
				return this.saveDir;
			}
			// This is appended directly, so the base value must end with '/'.
			this.saveDir = this.saveDir + "AppDownloads/";

			this.fileConn = (FileConnection) Connector.open(this.saveDir,
					Connector.READ_WRITE);
			pause();
			pause();
			pause();
			// create the folder
			if (!this.fileConn.exists()) {
				pause();
				this.fileConn.mkdir();
				pause();
				pause();
			}
		} catch (Throwable ex) {
			String info = "Downloader.prepareSaveDir()";
			ErrorHandler.logThrowable(ex, info);
		} finally {
			// release reference as soon as possible
			if (this.fileConn != null) {
				try {
					this.fileConn.close();
					pause();
					pause();
					this.fileConn = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return this.saveDir;
	}

	/**
	 * Reduces the given name to its last path segment.
	 * 
	 * @param name
	 *            the file name as given by the response
	 * @return the last segment, or <code>null</code> if no usable name is left
	 */
	private static String baseName(String name) {
		// Handles both separators. When neither is present, the cut is -1 and the whole name is
		// kept: "dir\sub/f.bin" gives "f.bin".
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(cut + 1);
		// An empty result comes from a trailing separator. It is rejected along with "." and "..".
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}

	/**
	 * Sleeps 5 ms. An interrupt is ignored and may end the pause early.
	 */
	private static void pause() {

		try {
			Thread.sleep(5);
		} catch (Exception e1) {
			// do nothing
		}
	}

	/**
	 * Copies the data of the given InputStream to the given OutputStream.
	 * 
	 * @param source
	 *            the stream from which the data should be retrieved
	 * @param contentLength
	 *            the length of the content, -1 when it is unknown
	 * @param target
	 *            the stream to which the data should be written
	 * @throws IOException
	 *             when the stream can't be read
	 */
	private void copyStream(InputStream source, int contentLength,
			OutputStream target) throws IOException {
		byte[] buffer = new byte[2048];
		int read;
		int totalRead = 0;
		// Each chunk is written whole, so the file can grow past contentLength. With a length of
		// 3000, 2048 bytes are written and then up to 2048 more. Once the total reaches the
		// length, the chunk just read is dropped.
		while (((read = source.read(buffer)) > -1)
				&& (contentLength == -1 || totalRead < contentLength)) {
			target.write(buffer, 0, read);
			totalRead += read;
		}
	}

}
