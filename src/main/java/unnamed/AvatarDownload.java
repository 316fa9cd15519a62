package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds a chunked download in progress. The manager also reuses it, with an empty url, as the
 * cache entry for a jid's image and version.
 */
class AvatarDownload {
	private int pieceSize = 0;
	private int totalSize = 0;
	private int pieceCount = 0;
	private int receivedCount = 0;
	
	private ByteArrayOutputStream dataBuffer = null;
	
	private Image image = null;
	
	private String jid = null;
	private String url = null;
	private String version = null;

	public AvatarDownload(String url, String jid) {
		this.url = url;
		this.jid = jid;
	}
	
	public void setTotalSize(int size) {
		totalSize = size;
	}
	
	public void setPieceSize(int size) {
		pieceSize = size;
		// Only the piece size triggers the count, so the total size must be set first or the count
		// stays 1.
		computePieceCount();
	}
	
	/**
	 * Computes how many pieces are expected from the total size and the piece size.
	 */
	private void computePieceCount() {
		// without valid sizes we expect a single piece
		pieceCount = 1;
		
		// A total no larger than one piece stays a single piece. Example: total 1000 and piece 300
		// give 3 whole pieces plus a remainder of 100, so 4.
		if (pieceSize > 0 && totalSize > 0 && totalSize > pieceSize) {
			// start with the integer wholes
			pieceCount = totalSize / pieceSize;
			
			// a remainder after the integer division means there's a
			// remaining partial piece
			if ((totalSize % pieceSize) > 0) {
				pieceCount++;
			}
		}
	}
	
	/**
	 * Decodes a base64 piece and appends it to the received data.
	 * @param data
	 */
	public void addData(String data) {
		if (dataBuffer == null) {
			dataBuffer = new ByteArrayOutputStream();
		}
		
		if (dataBuffer != null && data != null) {
			try {
				// A piece that fails to decode is logged and not counted, so the expected count is
				// never reached.
				dataBuffer.write(Base64.decode(data));
				receivedCount += 1;
			} catch (Throwable e) {
				ErrorHandler.logThrowable(e, "AvatarDownload.addData()");
			}
		}
	}
	
	public Image getImage() {
		return image;
	}
	
	public void setImage(Image img) {
		image = img;
	}
	
	/**
	 * Creates the avatar image from the received data and releases the buffer.
	 */
	public void createAvatar() {
		if (dataBuffer != null) {
			byte[] imgData = null;
			
			try {
				imgData = dataBuffer.toByteArray();
				image = Image.createImage(imgData, 0, imgData.length);
			} catch (Throwable e) {
				ErrorHandler.logThrowable(e, "AvatarDownload.createAvatarFromDataReceived()");
			} finally {
				try {
					dataBuffer.close();
				} catch (Exception e) {}
				
				// The buffer is dropped even when image creation fails; the image then keeps its
				// previous value.
				dataBuffer = null;
				
				imgData = null;
			}
		}
	}
	
	public boolean isComplete() {
		boolean complete = false;
		
		// With no sizes set, one received piece completes the download.
		if (receivedCount > 0 && receivedCount == pieceCount) {
			complete = true;
		}
		
		return complete;
	}
	
	public String getJid() {
		return jid;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String ver) {
		version = ver;
	}
}
