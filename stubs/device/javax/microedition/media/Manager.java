// Stand-in for the JSR-135 (MMAPI) class javax.microedition.media.Manager and for the phone's
// camera and audio player, which MicroEmulator lacks: its own Manager makes no capture player and
// no player for audio/amr. It replaces the host's class (device-stubs.jar comes before
// microemulator.jar on the emulator's classpath) with the members the program and the host call.
// - createPlayer("capture://video" or "capture://image"): a camera. Its VideoControl keeps the
//   display mode, location, size and visibility it is given (no picture is drawn on the canvas);
//   getSnapshot draws a picture (sky, field and a sun that moves on with each shot) and encodes it
//   as asked: "encoding=png|jpeg|bmp|gif[&width=W&height=H]", PNG at 320x240 by default. The phone's
//   properties supports.video.capture and video.snapshot.encodings name what it can do (README).
// - createPlayer(stream, "audio/..."): reads the stream, goes through realize, prefetch and start and
//   tells its listeners STARTED, then END_OF_MEDIA when the media's time is over (AMR: 20 ms a
//   frame; WAV: the data over its byte rate; other types: at once). Its VolumeControl keeps the
//   level it is set to. No sound comes out: each start and end is written to standard output,
//   "media: TYPE started at volume N" and "media: TYPE ended after N ms".
// - playTone (called by the host's tone player): a sine wave of the note through Java Sound.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class Manager {

	private static final String[] AUDIO_TYPES = { "audio/x-wav", "audio/midi", "audio/amr" };
	private static final String[] IMAGE_TYPES = { "image/png", "image/jpeg", "image/bmp", "image/gif" };

	/** Bytes of an AMR-NB frame (20 ms) by its frame type. */
	private static final int[] AMR_FRAME = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	private static int shots;

	private Manager() {
	}

	/** The audio types it plays from a stream (protocol null) and the snapshot types of its camera. */
	public static String[] getSupportedContentTypes(String protocol) {
		if (protocol == null) {
			String[] all = new String[AUDIO_TYPES.length + IMAGE_TYPES.length];
			System.arraycopy(AUDIO_TYPES, 0, all, 0, AUDIO_TYPES.length);
			System.arraycopy(IMAGE_TYPES, 0, all, AUDIO_TYPES.length, IMAGE_TYPES.length);
			return all;
		}
		return protocol.equals("capture") ? IMAGE_TYPES : new String[0];
	}

	/** Audio comes only from streams; pictures only from the camera. */
	public static String[] getSupportedProtocols(String contentType) {
		if (contentType == null || contentType.startsWith("image/")) {
			return new String[] { "capture" };
		}
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException();
		}
		if (!locator.equals("capture://video") && !locator.equals("capture://image")) {
			throw new MediaException("Unsupported locator: " + locator);
		}
		return new DevicePlayer("video", Player.TIME_UNKNOWN);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException();
		}
		if (type == null || !type.startsWith("audio/")) {
			throw new MediaException("Unsupported type: " + type);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
			data.write(buffer, 0, n);
		}
		return new DevicePlayer(type, duration(type, data.toByteArray()));
	}

	/** The length of the media in microseconds, read from its data. */
	private static long duration(String type, byte[] data) {
		if (type.equals("audio/amr") && new String(data, 0, Math.min(6, data.length)).equals("#!AMR\n")) {
			long frames = 0;
			for (int i = 6; i < data.length; i += AMR_FRAME[(data[i] >> 3) & 15]) {
				frames++;
			}
			return frames * 20000;
		}
		if (type.equals("audio/x-wav") && data.length >= 44) {
			long byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (long) (data[31] & 0xff) << 24;
			return byteRate > 0 ? (data.length - 44) * 1000000L / byteRate : 0;
		}
		return 0;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		try {
			AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
			byte[] wave = new byte[duration * 8];
			double step = 2 * Math.PI * 440 * Math.pow(2, (note - 69) / 12.0) / 8000;
			for (int i = 0; i < wave.length; i++) {
				wave[i] = (byte) (Math.sin(i * step) * volume * 127 / 100);
			}
			SourceDataLine line = AudioSystem.getSourceDataLine(format);
			line.open(format);
			line.start();
			line.write(wave, 0, wave.length);
			line.drain();
			line.close();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}

	/** The picture the camera sees, drawn and encoded as the snapshot's type asks. */
	static byte[] snapshot(String imageType, int sourceWidth, int sourceHeight) throws MediaException {
		String encoding = "png";
		int width = sourceWidth;
		int height = sourceHeight;
		String[] params = (imageType == null ? "" : imageType).split("&");
		for (int i = 0; i < params.length; i++) {
			String value = params[i].substring(params[i].indexOf('=') + 1);
			if (params[i].startsWith("encoding=")) {
				encoding = value.startsWith("image/") ? value.substring(6) : value;
			} else if (params[i].startsWith("width=")) {
				width = Integer.parseInt(value);
			} else if (params[i].startsWith("height=")) {
				height = Integer.parseInt(value);
			}
		}
		if (encoding.equals("jpg")) {
			encoding = "jpeg";
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int y = 0; y < height / 2; y++) {
			g.setColor(new Color(60, 120, 200 + 55 * y / Math.max(1, height / 2)));
			g.drawLine(0, y, width, y);
		}
		g.setColor(new Color(70, 150, 60));
		g.fillRect(0, height / 2, width, height - height / 2);
		g.setColor(Color.YELLOW);
		int sun = height / 5;
		g.fillOval((shots++ * width / 7) % Math.max(1, width - sun), height / 8, sun, sun);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(image, encoding, out)) {
				throw new MediaException("Unsupported encoding: " + encoding);
			}
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	/** A player of the camera (type "video", no end) or of audio data. */
	private static final class DevicePlayer implements Player, VolumeControl, VideoControl, Runnable {

		private final String type;
		private final long duration;
		private final Vector listeners = new Vector();
		private int state = UNREALIZED;
		private long mediaTime;
		private long startedAt;
		private int run;
		private int level = 100;
		private boolean muted;
		private int displayX, displayY, displayWidth = 320, displayHeight = 240;
		private boolean visible;

		DevicePlayer(String type, long duration) {
			this.type = type;
			this.duration = duration;
		}

		private void check() {
			if (state == CLOSED) {
				throw new IllegalStateException();
			}
		}

		public synchronized void realize() throws MediaException {
			check();
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public synchronized void prefetch() throws MediaException {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public void start() throws MediaException {
			synchronized (this) {
				prefetch();
				if (state == STARTED) {
					return;
				}
				state = STARTED;
				startedAt = System.currentTimeMillis() - mediaTime / 1000;
				run++;
			}
			if (duration != TIME_UNKNOWN) {
				System.out.println("media: " + type + " started at volume " + (muted ? 0 : level));
			}
			new Thread(this).start();
		}

		public void run() {
			int thisRun;
			synchronized (this) {
				thisRun = run;
			}
			update(PlayerListener.STARTED, new Long(getMediaTime()));
			if (duration == TIME_UNKNOWN) {
				return;
			}
			synchronized (this) {
				try {
					for (long left = duration / 1000 - (System.currentTimeMillis() - startedAt); state == STARTED && run == thisRun
							&& left > 0; left = duration / 1000 - (System.currentTimeMillis() - startedAt)) {
						wait(left);
					}
				} catch (InterruptedException e) {
				}
				if (state != STARTED || run != thisRun) {
					return;
				}
				state = PREFETCHED;
				mediaTime = 0;
			}
			System.out.println("media: " + type + " ended after " + duration / 1000 + " ms");
			update(PlayerListener.END_OF_MEDIA, new Long(duration));
		}

		public void stop() throws MediaException {
			synchronized (this) {
				check();
				if (state != STARTED) {
					return;
				}
				mediaTime = getMediaTime();
				state = PREFETCHED;
				notifyAll();
			}
			update(PlayerListener.STOPPED, new Long(mediaTime));
		}

		public synchronized void deallocate() {
			check();
			if (state == STARTED) {
				state = PREFETCHED;
				notifyAll();
			}
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}

		public void close() {
			synchronized (this) {
				if (state == CLOSED) {
					return;
				}
				state = CLOSED;
				notifyAll();
			}
			update(PlayerListener.CLOSED, null);
		}

		private void update(String event, Object data) {
			Vector copy;
			synchronized (this) {
				copy = (Vector) listeners.clone();
			}
			for (int i = 0; i < copy.size(); i++) {
				((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
			}
		}

		public synchronized long setMediaTime(long now) throws MediaException {
			check();
			if (duration == TIME_UNKNOWN) {
				throw new MediaException("Not seekable");
			}
			mediaTime = Math.max(0, Math.min(now, duration));
			startedAt = System.currentTimeMillis() - mediaTime / 1000;
			notifyAll();
			return mediaTime;
		}

		public synchronized long getMediaTime() {
			if (state == STARTED && duration != TIME_UNKNOWN) {
				return Math.min(duration, (System.currentTimeMillis() - startedAt) * 1000);
			}
			return mediaTime;
		}

		public synchronized int getState() {
			return state;
		}

		public long getDuration() {
			return duration;
		}

		public String getContentType() {
			return type;
		}

		public void setLoopCount(int count) {
		}

		public synchronized void addPlayerListener(PlayerListener listener) {
			check();
			if (listener != null) {
				listeners.addElement(listener);
			}
		}

		public synchronized void removePlayerListener(PlayerListener listener) {
			check();
			listeners.removeElement(listener);
		}

		public Control[] getControls() {
			return new Control[] { duration == TIME_UNKNOWN ? (Control) (VideoControl) this : (Control) (VolumeControl) this };
		}

		/** "VideoControl" for the camera, "VolumeControl" for audio (with or without the package name). */
		public Control getControl(String name) {
			String control = name.indexOf('.') < 0 ? "javax.microedition.media.control." + name : name;
			if (duration == TIME_UNKNOWN ? control.equals(VideoControl.class.getName()) : control.equals(VolumeControl.class.getName())) {
				return getControls()[0];
			}
			return null;
		}

		// VolumeControl

		public synchronized void setMute(boolean mute) {
			muted = mute;
		}

		public synchronized boolean isMuted() {
			return muted;
		}

		public synchronized int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public synchronized int getLevel() {
			return level;
		}

		// VideoControl

		public Object initDisplayMode(int mode, Object arg) {
			if (mode != USE_DIRECT_VIDEO) {
				throw new IllegalArgumentException("Only USE_DIRECT_VIDEO");
			}
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			displayX = x;
			displayY = y;
		}

		public int getDisplayX() {
			return displayX;
		}

		public int getDisplayY() {
			return displayY;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public void setDisplaySize(int width, int height) throws MediaException {
			displayWidth = width;
			displayHeight = height;
		}

		public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
		}

		public int getSourceWidth() {
			return 320;
		}

		public int getSourceHeight() {
			return 240;
		}

		public int getDisplayWidth() {
			return displayWidth;
		}

		public int getDisplayHeight() {
			return displayHeight;
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			check();
			return snapshot(imageType, getSourceWidth(), getSourceHeight());
		}
	}
}
