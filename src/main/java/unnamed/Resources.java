/*
 * Holds the program's shared UI and device resources as mostly static state that is filled lazily
 * on first use. It loads PNG images through a two-slot cache, keeps the system fonts and their
 * baselines, builds fixed-point color gradients and draws them as rows or columns, and caches one
 * icon per service key. It also probes the media API for AMR and MIDI support and for camera
 * snapshot formats. An instance is needed mainly for sound: playSoundAtVolume runs loadSound,
 * setVolume and startSound in turn, and every instance shares one static Player. Camera options
 * come from the video.snapshot.encodings system property, are filtered by resolution and are
 * stored as a semicolon-separated list in the session config's password field; the current
 * language is a code/direction pair saved through Database.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Static members are shared by the whole program; only soundName and the pending-sound flag belong
 * to an instance.
 */
public class Resources {
	
	public static final String STRING_0 = null;
	
	/**
	 * Edge length in pixels chosen by the constructor from the screen size: 16, 20 or 32, and 32
	 * until an instance is built.
	 */
	public static int iconSize = 32;
	
	private static final Font defaultFont = Font.getDefaultFont();
	private static final Font defaultBoldFont = Resources
			.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Resources.defaultFont.getSize());
	private static final Font smallFont = Resources.createFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font smallBoldFont = Resources.createFont(
			Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * The "tiny" pair uses Font.SIZE_MEDIUM, so it is larger than the "small" pair.
	 */
	private static final Font tinyFont = Resources.createFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font tinyBoldFont = Resources.createFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static final Font largeFont = Resources.createFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private static final Font largeBoldFont = Resources.createFont(
			Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Shared by drawOrangeGradient and drawOrangeGradientAlt; it is rebuilt whenever a call asks
	 * for a different height.
	 */
	private static int[] orangeGradient = null;
	private static int[] gradientCache = null;
	private static int[] grayGradient = null;
	private static int[] lightGradient = null;
	private static int[] darkGradient = null;
	/**
	 * Vector of String[] entries: index 1 is the language code, 2 the text direction and 3 the
	 * display name, as read by applyLanguage and getSelectedLanguageName.
	 */
	public static Vector languages = null;
	/**
	 * -1 means no language has been applied yet; applyLanguage copies selectedLanguageIndex here.
	 */
	public static short savedLanguageIndex = -1;
	public static short selectedLanguageIndex = -1;
	public static String languageCode = "en";
	public static final String[] languageCodes = { "ar", "nl", "en", "fr", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"de", "it", "pt", "es", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"ru", "tr", "id", "po", "th", "hi", "vi", "be", "jv", "mt", "pu", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"tg", "wu", "zh_CN", "zh_TW", "ro", "ms" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	/**
	 * Built on the first getKeyName call and then kept for later calls.
	 */
	private static String[] keyNames;
	/**
	 * Baseline offsets of the matching fonts, read through getBaseline; the static block fills
	 * them and the constructor may overwrite some of them.
	 */
	public static int defaultBaseline;
	public static int boldBaseline;
	public static int smallBaseline;
	public static int smallBoldBaseline;
	public static int largeBaseline;
	public static int largeBoldBaseline;
	public static int tinyBaseline;
	public static int tinyBoldBaseline;
	
	static {
		// Runs once the font fields above exist, because static initializers run in source order.
		Resources.defaultBaseline = Resources.defaultFont.getBaselinePosition();
		Resources.boldBaseline = Resources.defaultBoldFont.getBaselinePosition();
		Resources.smallBaseline = Resources.smallFont.getBaselinePosition();
		Resources.smallBoldBaseline = Resources.smallBoldFont
				.getBaselinePosition();
		Resources.largeBaseline = Resources.largeFont.getBaselinePosition();
		Resources.largeBoldBaseline = Resources.largeBoldFont
				.getBaselinePosition();
		Resources.tinyBaseline =  Resources.tinyFont
				.getBaselinePosition();
		Resources.tinyBoldBaseline =  Resources.tinyBoldFont
				.getBaselinePosition();
	}
	
	/**
	 * One player for the whole program, so loading a sound on any instance releases the sound
	 * loaded by any other.
	 */
	private static Player player;
	/**
	 * Set by startSound and cleared by releaseSound; startSound will not start again while it is
	 * true.
	 */
	private static boolean soundPlaying;
	/** music has to know which song it is playing */
	private String soundName;
	/** there is sound started which has to be played. */
	private boolean bThereIsSoundStartedWhichHasToBePlayed = false;
	/**
	 * Loaded on demand by getWaitImage and kept after that.
	 */
	private static Image waitDialogImage;
	
	/**
	 * Both tables are keyed by service display name, not by raw service key, and stay null until
	 * the constructor runs.
	 */
	private static Hashtable serviceKeys = null;
	
	private static Hashtable defaultAccounts = null;
	
	private static Vector enabledServices = null;
	
	/**
	 * Two slots: [0] language code, [1] text direction, either "LTR" or anything else.
	 */
	private static String[] currentLocale = null;
	
	/**
	 * When non-null, getScaledImage returns it in place of any new result.
	 */
	private static Image cachedScaledImage;
	
	public static String languageName = "English"; //$NON-NLS-1$
	
	/**
	 * Per-service-key image caches filled by the three icon getters.
	 */
	private static Hashtable onlineIconCache = null;
	private static Hashtable gatewayIconCache = null;
	private static Hashtable statusIconCache = null;
	
	public static int mode = 0;
	/**
	 * Set true by applyLanguage and never cleared here.
	 */
	public static boolean languageChanged = false;
	/**
	 * When true, getFontVariant returns plain fonts instead of bold ones.
	 */
	public static boolean compactFonts = false;
	
	/** number of phone book upload parts still waiting for the server's merge result */
	public static int unusedCounter = 0;
	
	/** creates a new instance of the resource class */
	public Resources() {
		Resources.languageCode = "en";  //$NON-NLS-1$
		Resources.languageName = "English"; //$NON-NLS-1$
		// Picks the icon size. A width above 320 gives 32. Otherwise 20 is used when either side
		// is in 129..320, and 16 when both sides are 128 or less. Example: 240x320 gives 20,
		// 128x128 gives 16 and 360x640 gives 32.
		if (AppController.getInstance().getScreenWidth() <= 320
				&& AppController.getInstance().getScreenWidth() <= 320) {
			if ((320 >= AppController.getInstance().getScreenWidth() && AppController
					.getInstance().getScreenWidth() > 128)
					|| (320 >= AppController.getInstance().getScreenHeight() && AppController
							.getInstance().getScreenHeight() > 128)) {
				Resources.iconSize = 20;
			} else
				Resources.iconSize = 16;
		} else
			Resources.iconSize = 32;
		
		// On one platform-name prefix the reported baselines are replaced by three quarters of the
		// font height, with the small plain font one pixel less. Example: a font 16 high gets
		// baseline 12. The tiny fonts keep their reported baselines.
		if (AppController.getInstance().getPlatformName()!=null && AppController.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i")) {
			Resources.defaultBaseline=Resources.defaultFont.getHeight()*3/4;
			Resources.boldBaseline=Resources.defaultBoldFont.getHeight()*3/4;
			Resources.smallBaseline=Resources.smallFont.getHeight()*3/4-1;
			Resources.smallBoldBaseline=Resources.smallBoldFont.getHeight()*3/4;
			Resources.largeBaseline=Resources.largeFont.getHeight()*3/4;
			Resources.largeBoldBaseline=Resources.largeBoldFont.getHeight()*3/4;
		}
		
		// Both tables are built here, so getServiceKey and getDefaultAccount need an instance to
		// exist first, or they hit a null table.
		initDefaultAccounts();
		Resources.initServiceKeys();
	}
	
	/**
	 * Loads "/<s>.png" from the application's resources; an IOException is logged and null is
	 * returned.
	 */
	public static Image loadImage(String s) {
		
		Image image = null;
		
		try {
			image = Image.createImage("/" + s + ".png");  //$NON-NLS-1$  //$NON-NLS-2$
		} catch (IOException e) {
			ErrorHandler.logThrowable(e,"Resources.getImage()");
		}
		return image;
	}
	
	/*
	 * Small cache with two image slots
	 */
	
	private static Image[] cachedImages=new Image[2];
	/**
	 * A slot is free when its name is null; a slot is taken for good once a name is written,
	 * because no code here clears one.
	 */
	private static String[]  cachedImageNames=new String[2];
	
	/**
	 * Returns the slot whose name equals s. If none matches, it returns the highest free slot, and
	 * -1 when both slots hold other names. Example: with slots {"a", null}, looking up "b" returns
	 * 1 and looking up "a" returns 0.
	 */
	private static final int findCachedImageIndex(String s)
	{
		int avail=-1;
		for(int i=0;i<Resources.cachedImageNames.length;i++)
		{
			if (Resources.cachedImageNames[i]!=null)
			{
				if (Resources.cachedImageNames[i].equals(s))
					return i;
			}
			else
			{
				avail=i;
			}
		}
		return avail;
	}
	
	/**
	 * Returns null only when both slots belong to other names; getImage then loads the image
	 * without caching it.
	 */
	public static final Image getCachedImage(String s)
	{
		int index=Resources.findCachedImageIndex(s);
		if (index!=-1)
		{
			if (Resources.cachedImages[index]==null)
			{
				// The name is stored even if loading gives null, so a later call finds the slot
				// and tries loading again.
				Resources.cachedImages[index] = Resources.loadImage(s);
				Resources.cachedImageNames[index]=s;
			}
			return Resources.cachedImages[index];
		}
		return null;
	}
	
	/**
	 * Goes through the cache first and falls back to a plain load when no slot is free.
	 */
	public static Image getImage(String s)
	{
		Image image=Resources.getCachedImage(s);
		if (image==null)
		{
			image=Resources.loadImage(s);
		}
		return image;
	}
	
	/** Plays the given sound */
	public void playSoundAtVolume(String soundName, int i) {
		
		// Loading is skipped when the device reports no media extension; startSound then plays the
		// INFO alert sound in its place.
		bThereIsSoundStartedWhichHasToBePlayed = true;
		if (AppController.getInstance().getMediaExtension() != null)
			loadSound(soundName);
		setVolume(i);
		startSound();
	}
	
	/**
	 * Builds the resource path "/<soundName>.<extension>" and creates the player with the device's
	 * media type. It then realizes the player and tries to prefetch it, in that order.
	 */
	public void loadSound(String soundName) {
		// Only one sound is held at a time, so the previous player is stopped and closed first.
		if (Resources.player != null)
			releaseSound();
		
		String s1 = AppController.getInstance().getMediaType();
		String s2 = AppController.getInstance().getMediaExtension();
		s2 = "/" + soundName + "." + s2;  //$NON-NLS-1$  //$NON-NLS-2$
		
		try {
			if (s2 != null) {
				Resources.player = Manager.createPlayer(getClass()
						.getResourceAsStream(s2), s1);
				Resources.player
						.addPlayerListener(new PlayerStateListener(this));
				Resources.player.realize();
				
				try {
					// A failed prefetch is ignored; the player stays realized and start can still
					// prefetch it.
					Resources.player.prefetch();
				} catch (Exception e) {
				}
				
				this.soundName = soundName;
			}
		}
		catch (Throwable e) {
			ErrorHandler.logThrowable(e,"Resources.loadSound()");//$NON-NLS-1$
		}
	}
	
	/** Releases the sound from the memory */
	public void releaseSound() {
		// Stop, deallocate and close each run in their own try so one failing step does not keep
		// the rest from running; the static player and flags are cleared in every case.
		if (Resources.player != null) {
			try {
				Resources.player.stop();
			} catch (Exception e) {
			}
			try {
				Resources.player.deallocate();
			} catch (Exception e) {
			}
			try {
				Resources.player.close();
			} catch (Exception e) {
			}
			Resources.player = null;
		}
		soundName = null;
		Resources.soundPlaying = false;
		player = null;
	}
	
	/** Sets the volume of the sound to the given level */
	public void setVolume(int vol) {
		// Level is passed straight to VolumeControl.setLevel, which takes 0..100; nothing happens
		// if no player is loaded or it has no volume control.
		if (player != null) {
			VolumeControl vcon = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl"); //$NON-NLS-1$
			if (vcon != null)
				vcon.setLevel(vol);
			vcon = null;
		}
	}
	
	/** Checks whether the sound is being played or not. Returns true is the sound is being played. */
	public boolean isSoundPlaying() {
		return Resources.soundPlaying;
	}
	
	/** Plays the Sound */
	public void startSound() {
		
		// Does nothing while sound is muted; any error while starting is logged and not thrown.
		if (!AppController.getInstance().isSoundMuted()) {
			try {
				
				if (AppController.getInstance().getMediaExtension() != null) {
					// Starts only a loaded player that is neither flagged as playing nor already
					// in the STARTED state, so repeated calls do not restart it.
					if (Resources.player != null && !Resources.soundPlaying
							&& Resources.player.getState() != Player.STARTED) {
						Resources.player.start();
						Resources.soundPlaying = true;
					}
					
				}
				else {
					// With no media extension there is no sound file to play, so the system's INFO
					// alert sound is played on the app's display.
					AlertType.INFO.playSound(AppController.getInstance().getDisplay());
				}
				
			}
			catch (Throwable e) {
				ErrorHandler.logThrowable(e,"Resources.playSound()");
			}
		}
	}
	
	public String getSoundName() {
		return soundName;
	}
	
	/**
	 * A step count of zero or less is raised to 2, so the result always has at least one entry.
	 * Example: steps 0 gives {topColor, bottomColor}.
	 */
	public static final int[] createGradient(int topColor, int bottomColor,
			int steps) {
		if (steps <= 0)
			steps = 2;
		int ret[] = new int[steps];
		Resources.fillGradient(topColor, bottomColor, ret);
		return ret;
	}
	
	/** The ">>" operator truncates rest of the precision, so needs to upscale first, divide and then downscale. */
	private static void fillGradient(int topColor, int bottomColor,
			int[] dest) {
		
		// Each ARGB channel is split out and stepped in 8.8 fixed point, which keeps fractional
		// increments that would be lost in plain integer steps. The first entry is exactly
		// topColor; the last lands on bottomColor only when the 8.8 division has no remainder.
		int steps = dest.length;
		// A single step has no interval to divide by (steps - 1 would be 0), so it takes the top
		// color alone.
		if (steps == 1) {
			dest[0] = topColor;
			return;
		}
		
		int a1 = topColor >>> 24, r1 = (topColor >>> 16) & 0xFF, g1 = (topColor >>> 8) & 0xFF, b1 = (topColor) & 0xFF;
		int a2 = bottomColor >>> 24, r2 = (bottomColor >>> 16) & 0xFF, g2 = (bottomColor >>> 8) & 0xFF, b2 = (bottomColor) & 0xFF;
		
		// per-step increments in 8.8 fixed point
		int aIncr = ((a2 - a1) << 8) / (steps - 1);
		int rIncr = ((r2 - r1) << 8) / (steps - 1);
		int gIncr = ((g2 - g1) << 8) / (steps - 1);
		
		int bIncr = ((b2 - b1) << 8) / (steps - 1);
		
		int a = a1 << 8, r = r1 << 8, g = g1 << 8, b = b1 << 8, i;
		
		dest[0] = topColor;
		
		// Example: 0xFF9900 to 0xFF6600 over 4 steps gives green 0x99 = 153, then increment (-51
		// << 8) / 3 = -4352 = -17 * 256, so green runs 153, 136, 119, 102 and red stays 0xFF.
		// While packing, the shifts place each channel's integer part in its byte: a << 16 moves
		// alpha from bits 8..15 to 24..31, and b >>> 8 drops blue's fraction.
		for (i = 1; i < steps; i++) {
			a += aIncr;
			r += rIncr;
			g += gIncr;
			b += bIncr;
			// drop the 8 fraction bits of each channel while packing
			dest[i] = ((a << 16) & 0xFF << 24) | ((r << 8) & 0xFF << 16)
					| ((g) & 0xFF << 8) | (b >>> 8);
		}
	}
	
	/** Draws one horizontal line per color, after a separator line in lastCol unless it is -1. */
	public static void drawColorRows(MirrorGraphics g, int x1, int y1,
			int width, int noCols, int lastCol, int[] cols) {
		// With a separator the block is cols.length + 1 rows high: the separator at y1 and the
		// colors from y1 + 1. With lastCol -1 the colors start at y1. Each line runs from x1 to x1
		// + width, so it covers width + 1 pixels.
		if (lastCol != -1) {
			g.setColor(lastCol);
			g.drawLine(x1, y1, x1 + width, y1);
		}
		for (int i = 0; i < cols.length; i++) {
			g.setColor(cols[i]);
			if (lastCol != -1)
				g.drawLine(x1, y1 + i + 1, x1 + width, y1 + i + 1);
			
			else
				g.drawLine(x1, y1 + i, x1 + width, y1 + i);
		}
	}
	
	/** Draws one horizontal line per color, followed by a closing line in lastCol. */
	public static void drawColorRowsWithEnd(MirrorGraphics g, int x1, int y1,
			int width, int noCols, int lastCol, int[] cols) {
		// The closing line is drawn at y1 + cols.length, just below the last color row, so the
		// block is cols.length + 1 rows high.
		int i = 0;
		for (i = 0; i < cols.length; i++) {
			g.setColor(cols[i]);
			
			g.drawLine(x1, y1 + i, x1 + width, y1 + i);
		}
		g.setColor(lastCol);
		g.drawLine(x1, y1 + i, x1 + width, y1 + i);
	}
	
	/** create a gradient from 0xff9900 to 0xff6600, and draw it below a 0xcd3400 line */
	public static void drawOrangeGradient(MirrorGraphics g, int x, int y,
			int width, int height) {
		// Makes height - 1 colors so that, with the separator row added by drawColorRows, the
		// block fills exactly height rows. Example: height 20 gives 19 gradient rows under one
		// dark line.
		if (Resources.orangeGradient == null
				|| Resources.orangeGradient.length != height - 1) {
			// Cache it then...
			if (Resources.orangeGradient != null)
				Resources.orangeGradient = null;
			Resources.orangeGradient = createGradient(0xFF9900, 0xFF6600,
					height - 1);
		}
		drawColorRows(g, x, y, width, height, 0xCD3400, Resources.orangeGradient);
		
	}

	/** create a gradient from 0xff9900 to 0xff6600, and draw it above a 0xcd3400 line */
	public static void drawOrangeGradientAlt(MirrorGraphics g, int x, int y,
			int width, int height) {
		// Same cached gradient as drawOrangeGradient, but the dark line closes the block at the
		// bottom instead of opening it.
		if (Resources.orangeGradient == null
				|| Resources.orangeGradient.length != height - 1) {
			// Cache it then...
			if (Resources.orangeGradient != null)
				Resources.orangeGradient = null;
			Resources.orangeGradient = createGradient(0xFF9900, 0xFF6600,
					height - 1);
		}
		drawColorRowsWithEnd(g, x, y, width, height, 0xCD3400, Resources.orangeGradient);
	}

	
	/** create a gradient from 0x6699cc to 0x336699, and draw it below a 0x336699 line */
	public static void drawGrayGradient(MirrorGraphics g, int x, int y,
			int width, int height) {
		// Reuses the cached gray gradient while the height is unchanged; the separator line uses
		// the gradient's end color.
		if (Resources.grayGradient == null
				|| Resources.grayGradient.length != height - 1) {
			// Cache it then...
			if (Resources.grayGradient != null)
				Resources.grayGradient = null;
			Resources.grayGradient = createGradient(0x6699CC, 0x336699,
					height - 1);
		}
		// Caps the width at the screen height minus BaseScreen.getScreenState().
		if (width > AppController.getInstance().getScreenHeight() - BaseScreen.getScreenState())
			width = AppController.getInstance().getScreenHeight() - BaseScreen.getScreenState();
		drawColorRows(g, x, y, width, height, 0x336699, Resources.grayGradient);
	}
	
	/**
	 * Builds a new gradient on every call. With a separator it makes height - 1 colors plus the
	 * separator line in the end color; without one it makes height colors. Either way the block is
	 * height rows tall.
	 */
	public static void drawGradientOptional(MirrorGraphics g, int x, int y,
			int width, int height, final int from, final int to,
			final boolean withSeparator) {
		if (withSeparator) {
			drawColorRows(g, x, y, width, height, to, createGradient(from, to, height-1));
		} else
			drawColorRows(g, x, y, width, height, -1, createGradient(from, to, height));
	}
	
	/**
	 * Maps a scale index to a font: 1 small, 2 the medium-size "tiny" font, 3 large. Any other
	 * index gives null, and callers that read the height of the result then fail.
	 */
	public static Font getFontBySize(int index) {
		if (1 == index)
			return smallFont;
		else if(2 == index)
			return tinyFont;
		else if (3 == index)
			return largeFont;
		else
			return null;
	}
	
	public static Font getDefaultFont() {
		return defaultFont;
	}

	
	/**
	 * If the device rejects the request with an exception, it retries with the same face and style
	 * at SIZE_SMALL; an exception from that second call is not caught.
	 */
	public static Font createFont(int fontFace, int fontStyle, int fontSize) {
		try {
			return Font.getFont(fontFace, fontStyle, fontSize);
		} catch (Exception e) {
			return Font.getFont(fontFace, fontStyle, Font.SIZE_SMALL);
		}
	}
	
	/**
	 * Uses the same index mapping as getFontBySize, but returns the bold font unless compactFonts
	 * is set.
	 */
	public static Font getFontVariant(int index) {
		if (1 == index)
			return Resources.compactFonts ? smallFont : smallBoldFont;
		else if(2 == index)
			return Resources.compactFonts ? tinyFont : tinyBoldFont;
		else if (3 == index)
			return Resources.compactFonts ? largeFont : largeBoldFont;
		else
			return null;
	}
	
	/**
	 * Matches by object identity against the cached fonts, so only fonts obtained from this class
	 * get their own baseline. Any other font, including null, gets the small bold baseline.
	 */
	public static int getBaseline(final Font font) {
		int baseline = Resources.defaultBaseline;
		if (font == Resources.defaultFont)
			baseline = Resources.defaultBaseline;
		else if (font == Resources.defaultBoldFont)
			baseline = Resources.boldBaseline;
		else if (font == Resources.largeFont)
			baseline = Resources.largeBaseline;
		else if (font == Resources.largeBoldFont)
			baseline = Resources.largeBoldBaseline;
		else if (font == Resources.smallFont)
			baseline = Resources.smallBaseline;
		else if (font == Resources.smallBoldFont)
			baseline = Resources.smallBoldBaseline;
		else if (font == Resources.tinyFont)
			baseline = Resources.tinyBaseline;
		else if (font == Resources.tinyBoldFont)
			baseline = Resources.tinyBoldBaseline;
		else
			baseline = Resources.smallBoldBaseline;
		return baseline;
	}
	
	/**
	 * -1 means the layout setting has not been read yet; getPrimaryScale fills it once and then
	 * reuses it.
	 */
	public static int cachedDisplayMode = -1;
	
	/** Font size index of the screen, else the saved layout setting (cached, never 0). */
	public static int getPrimaryScale() {
		// Once the base screen is initialized, its font size always wins over the cached value.
		if (BaseScreen.isInitialized())
			return BaseScreen.getFontSize();
		else {
			// The layout is read only on the first call, so a later change to config.layout is not
			// seen until this field is set back to -1.
			if (Resources.cachedDisplayMode == -1) {
				final Settings config = SessionController.getConfig();
				Resources.cachedDisplayMode = 1;
				if (config != null)
					Resources.cachedDisplayMode = config.layout;
				// A stored 0 is mapped to 1, so the result can always be passed to getFontBySize
				// as the smallest size.
				if (Resources.cachedDisplayMode==0)
					Resources.cachedDisplayMode=1;
			}
			return Resources.cachedDisplayMode;
		}
		
	}
	
	/**
	 * Unlike getPrimaryScale, nothing is cached: the config is read on every call until the
	 * selection list is loaded. A missing config or a stored version of 0 gives 1.
	 */
	public static int getSecondaryScale() {
		if (SelectionList2.isLoaded()) {
			int index= SelectionList2.getLastIndex();
			
			return index;
		} else {
			final Settings config = SessionController.getConfig();
			int topIndex = 1;
			if (config != null)
				topIndex = config.version;
			if (topIndex==0)
				topIndex=1;
			return topIndex;
		}
	}
	
	/**
	 * @param g MirrorGraphics object of current screen
	 * @param sx Start x co-ordinate
	 * @param sy Start y co-ordinate
	 * @param width Gradient width
	 * @param height Gradient height
	 * @param cols colors, one per line
	 * 
	 * Draw vertical lines of gradient background, one per color
	 */
	public static void drawVerticalLines(MirrorGraphics g, int sx, int sy, int width, int height, int [] cols)
	{
		// Line i is drawn at x = sx + i from sy to sy + height - 1, so the block is cols.length
		// columns wide and exactly height rows tall.
		for (int i = 0; i < cols.length; i++) {
			g.setColor(cols[i]);
			g.drawLine(sx+i, sy, sx+i, sy+height-1);
		}		
	}
	
	/*
	 *  Draw cache based gradients
	 */
	public static void drawGradientBarsColor(MirrorGraphics g, int x, int y,
			int width, int height, int theme) {
		
		// Theme 0 fades 0x777777 to 0x999999 and any other theme fades 0xCCCCCC to 0xAAAAAA, each
		// kept in its own static slot. The gradient has one color per column, so the bar is width
		// columns wide.
		int[] grad;
		int color1, color2;
		if (theme == 0) {
			grad = Resources.lightGradient;
			color1 = 0x777777;
			color2 = 0x999999;
		} else {
			grad = Resources.darkGradient;
			color1 = 0xCCCCCC;
			color2 = 0xAAAAAA;
		}
		if (grad == null || grad.length != width - 1) {
			// Cache it then...
			if (grad != null) {
				grad = null;
				
				if (theme == 0) {
					Resources.lightGradient = null;
				} else {
					Resources.darkGradient = null;
				}
			}
			grad = createGradient(color1, color2, width);
		}
		// Save it back..
		
		if (theme == 0) {
			// Whichever array was chosen or built is written back to the theme's slot, so the
			// other theme's cache is left alone.
			Resources.lightGradient = grad;
		} else {
			Resources.darkGradient = grad;
		}
		
		// draw colors..
		drawVerticalLines(g, x, y, width, height, grad);
	}
	
	/**
	 * Index must be 0..11; the twelve names come from fixed StringTable ids and are read in
	 * whatever language is loaded at the first call.
	 */
	public static String getKeyName(int index) {
		if (Resources.keyNames == null) {
			Resources.keyNames = new String[12];
			
			Resources.keyNames[0] = StringTable.getString((short) 86);
			Resources.keyNames[1] = StringTable.getString((short) 85);
			Resources.keyNames[2] = StringTable.getString((short) 89);
			Resources.keyNames[3] = StringTable.getString((short) 82);
			Resources.keyNames[4] = StringTable.getString((short) 90);
			Resources.keyNames[5] = StringTable.getString((short) 88);
			Resources.keyNames[6] = StringTable.getString((short) 87);
			Resources.keyNames[7] = StringTable.getString((short) 83);
			Resources.keyNames[8] = StringTable.getString((short) 93);
			Resources.keyNames[9] = StringTable.getString((short) 92);
			Resources.keyNames[10] = StringTable.getString((short) 91);
			Resources.keyNames[11] = StringTable.getString((short) 84);
		}
		return Resources.keyNames[index];
	}
	
	/**
	 * A set cachedScaledImage is returned for any input. Otherwise the result is w / scaleFactor
	 * wide and as tall as the source, and the source is drawn unscaled at its top-left corner, so
	 * it holds the leftmost w / scaleFactor columns. Example: a 64x32 source with factor 2 gives
	 * its left 32x32 part. A factor of 0 throws ArithmeticException.
	 */
	public static Image getScaledImage(Image image, int scaleFactor) {
		if (Resources.cachedScaledImage != null)
			return Resources.cachedScaledImage;
		if (image != null) {
			final int h = image.getHeight(), w = image.getWidth();
			Image ret = Image.createImage(w / scaleFactor, h);
			ret.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			return ret;
		} else
			return null;
	}

	/**
	 * The property is non-null only when the device can take camera snapshots.
	 */
	public static boolean isSnapshotSupported()
	{
		return ((System.getProperty("video.snapshot.encodings") != null)? (true): (false));
	}

	/**
	 * Preference order is jpg, then png, then jpeg, and within each the bare form before the MIME
	 * form. Example: "encoding=png encoding=image/jpeg" gives "encoding=png". The result is null
	 * when none of these forms appears.
	 */
	public static String getSnapshotEncoding()
	{
		String encoding="";
		String snapshotEncoding=null;
		// The property is used without a null check, so callers should first check
		// isSnapshotSupported.
		String prop = System.getProperty("video.snapshot.encodings");
		if (prop.indexOf("encoding=")!=-1)
			
		{
		}
		
		/*
		 * Jpeg encoding comes first.
		 */
		if (prop.indexOf("jpg")!=-1)
		{
			// "jpeg" does not contain "jpg", so jpeg-only devices fall through to the png and jpeg
			// checks below.
			int i=prop.indexOf("encoding=jpg");
			if (i==-1)
			{
				i=prop.indexOf("encoding=image/jpg");
				encoding="encoding=image/jpg";
			}
			else
			{
				encoding="encoding=jpg";
			}
			
			if (i!=-1)
			{
				snapshotEncoding=encoding;
				return snapshotEncoding;
			}
		}
		// Reached when jpg is absent, or when "jpg" appears only in a form other than
		// "encoding=jpg" or "encoding=image/jpg".
		if (prop.indexOf("png")!=-1)
		{
			int i=prop.indexOf("encoding=png");
			if (i==-1)
			{
				i=prop.indexOf("encoding=image/png");
				encoding="encoding=image/png";
			}
			else
			{
				encoding="encoding=png";
			}
			
			if (i!=-1)
			{
				snapshotEncoding=encoding;
				return snapshotEncoding;
			}
		}
		if (prop.indexOf("jpeg")!=-1)
		{
			int i=prop.indexOf("encoding=jpeg");
			if (i==-1)
			{
				i=prop.indexOf("encoding=image/jpeg");
				encoding="encoding=image/jpeg";
			}
			else
			{
				encoding="encoding=jpeg";
			}
			
			if (i!=-1)
			{
				snapshotEncoding=encoding;
				return snapshotEncoding;
			}
		}
		return snapshotEncoding;
	}
	/*
	 * Get the format to save the file.
	 */
	public static String getSnapshotFormat(String ssEncoding)
	{
		
		// Matching ignores case: any jpg or jpeg gives "jpg", gif gives "gif", and anything else
		// gives "png". A null encoding throws NullPointerException.
		String format;
		if ((ssEncoding.toLowerCase()).indexOf("jpg") != -1||(ssEncoding.toLowerCase()).indexOf("jpeg") != -1)
		{
			format = "jpg";
		}
		else if ((ssEncoding.toLowerCase()).indexOf("gif")!= -1)
		{
			format="gif";
		}
		else
		{
			format = "png";
		}
		
		return format;
	}
	/*
	 * Get the snapshot sizes.
	 */
	private static String cameraConfigText=null;
	/**
	 * Holds the current option list; slot 0 is filled by getCameraOptions as described there.
	 */
	private static Vector cameraEncodings=new Vector();
	private static String pendingCameraConfig=null;
	/**
	 * Cleared at the start of getCameraOptions and set again only if it ends without an exception.
	 */
	public static boolean cameraOptionsLoaded=false;
	/**
	 * Stored options in the config's password field take precedence over the system property. If
	 * no option comes out of the stored text and the property exists, the options are rebuilt from
	 * the property. If the stored text is empty, the vector from the previous call is reused. Any
	 * exception is logged and null is returned.
	 */
	public static String[] getCameraOptions(AppController appController)
	{
		cameraOptionsLoaded=false;
		String prop = System.getProperty("video.snapshot.encodings");
		String[] cameraConfig=null;
		
		try
		{
			// The stored text is a list such as "a;b;", where each entry ends with a semicolon.
			if ((SessionController.getConfig().password)!= null && (SessionController.getConfig().password).compareTo("")!=0)
			{
				cameraEncodings=new Vector();
				int offset=0;
				String seperator=";";
				String text=SessionController.getConfig().password;
				// Example with "a;b;": the first pass takes 0..1 and adds "a", the second takes
				// 2..3 and adds "b", and the third finds no further semicolon and stops. Text that
				// begins with ";" stops at once and yields no entries.
				while(text.indexOf(seperator,offset)!= -1)
				{
					int begin,end;
					if (offset==0)
						begin=offset;
					else
						begin=offset+1;
					offset=text.indexOf(seperator,begin);
					if (offset==0||offset==-1)
						break;
					end=offset;
					String s=text.substring(begin,end).trim();
					if(s.compareTo("")!=0)
					{
						cameraEncodings.addElement(s);
					}
				}
				// Slot 0 of the result holds null when the default encoding flag is set, and
				// otherwise a copy of the first entry, so the listed options start at index 1.
				if (SessionController.getConfig().useDefaultEncoding)
				{
					cameraEncodings.insertElementAt(null,0);
				}
				else
				{
					Object str=cameraEncodings.elementAt(0);
					cameraEncodings.insertElementAt(str,0);
				}
				
			}
			// Rebuilding marks the camera as checked and clears the default-encoding flag when at
			// least one option was found.
			if (prop!=null && cameraEncodings.size()<=0)
			{
				cameraEncodings=new Vector();
				loadCameraEncodings();
				
				SessionController.getConfig().cameraChecked=true;
				SessionController.getConfig().useDefaultEncoding=true;
				if (cameraEncodings.size()>0)
					SessionController.getConfig().useDefaultEncoding=false;
				
				if (cameraEncodings.size()>0)
				{
					if (SessionController.getConfig().useDefaultEncoding)
					{
						cameraEncodings.insertElementAt(null,0);
					}
					else
					{
						Object str=cameraEncodings.elementAt(0);
						cameraEncodings.insertElementAt(str,0);
					}
					cameraConfig=new String[cameraEncodings.size()];
					cameraEncodings.copyInto(cameraConfig);
				}
				else
				{
					// A lone ";" is stored so the next call parses the stored text to no entries
					// instead of scanning the property again; with the default flag set it returns
					// just the null slot.
					SessionController.getConfig().password=";";
					SessionController.getConfig().cameraMissing=true;
				}
				checkDefaultResolution(appController);
			}
			else if(cameraEncodings.size()>0)
			{
				cameraConfig=new String[cameraEncodings.size()];
				cameraEncodings.copyInto(cameraConfig);
			}
			// cameraConfig stays null when no option was found at all.
			cameraOptionsLoaded=true;
			return cameraConfig;
		}
		catch(Exception e)
		{
			ErrorHandler.logThrowable(e,"Resources.getCameraSettingsOptions()");//$NON-NLS-1$
			return null;
		}
		
	}
	
	/**
	 * Skipped once cameraChecked is set. Otherwise it opens a hidden direct-video viewfinder on
	 * the app canvas and takes one snapshot with the preferred encoding; success sets
	 * useDefaultEncoding. The player is closed in finally on every path, including the early
	 * return when there is no VideoControl.
	 */
	private static void checkDefaultResolution(AppController appController)
	{
		if (SessionController.getConfig().cameraChecked)
			return;
		Player iPlayer=null;
		
		try
		{

			try
			{
				// Devices without the image capture locator are tried with the video one; a
				// failure there goes to the outer catch.
				iPlayer=Manager.createPlayer("capture://image");
			}
			catch(Exception e)
			{
				iPlayer=Manager.createPlayer("capture://video");				
			}
			iPlayer.realize();
			VideoControl vc = (VideoControl)iPlayer.getControl("VideoControl");
			if (vc==null)
				return;
			// initDisplayMode must run before getSnapshot can be called on the control.
			vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,appController.getCanvas());
			vc.setVisible(false);
			if(getSnapshotSize(getSnapshotEncoding(),vc)!=null)
			{
				SessionController.getConfig().useDefaultEncoding=true;
			}
			SessionController.getConfig().cameraChecked=true;
			
			
		}
		catch (Throwable e) {
			ErrorHandler.logThrowable(e,"Resources.checkDefaultResolution()");//$NON-NLS-1$
		}
		finally {
			// Runs on every exit, so the camera is released even when realize or the snapshot
			// fails.
			if (iPlayer!=null)
			{
				iPlayer.close();
			}
			iPlayer=null;
		}
	}
	
	/**
	 * Takes one snapshot, decodes it and returns "&width=W&height=H" with the decoded size, for
	 * example "&width=640&height=480". Any failure is logged and null is returned.
	 */
	private static String getSnapshotSize(String encoding,VideoControl vc)
	{
		String snapshotSize=null;
		String sBuffer="";
		byte[] buffArr=null;
		try
		{
			if (vc == null)
			{
				return null;
			}
			buffArr=vc.getSnapshot(encoding);
			Image image=Image.createImage(buffArr,0,buffArr.length);
			
			if(buffArr != null)
			{
				sBuffer+="&width="+image.getWidth()+"&height="+image.getHeight();
				snapshotSize=sBuffer;
			}
			return snapshotSize;
			
		}
		catch (Throwable e) {
			ErrorHandler.logThrowable(e,"Resources.takeConfigurarionPicture()");//$NON-NLS-1$
		}
		return snapshotSize;
		
	}
	
	/**
	 * Clears the stored option text, then scans the property for entries that start at
	 * "encoding=". Each unique entry that passes isResolutionAllowed is added to cameraEncodings
	 * and appended to the stored text followed by ";".
	 */
	private static void loadCameraEncodings()
	{
		SessionController.getConfig().password="";
		String prop = System.getProperty("video.snapshot.encodings");
		if (prop!=null && prop.trim().compareTo("")!=0)
		{
			String text=prop;
			int end=0,endTemp=0,begin=0;
			String s1="encoding=";
			String s2="width=";
			String s3="height=";
			String seperator=" ";
			// Scanning goes on only while "encoding=", "width=" and "height=" all still occur at
			// or after the current end, so a final entry lacking a size ends the loop.
			while(text.indexOf(s1,end)!= -1 && text.indexOf(s2,end)!=-1 && text.indexOf(s3,end)!=-1)
			{
				int temp;
				temp=text.indexOf(s1,end);
				begin=temp;
				endTemp=text.indexOf(seperator,temp);
				temp=text.indexOf(s1,temp+1);
				// An entry ends at the first space or the next "encoding=", whichever comes first,
				// or at the end of the text. Example: "encoding=jpeg&width=640&height=480
				// encoding=png&width=1280&height=960" yields the jpeg entry up to the space, then
				// the png entry up to the end. The png entry is then rejected as too large.
				if (endTemp==-1||endTemp>temp)
				{
					end=temp;
					if(end==-1)
					{
						end=text.length();
					}
				}
				else
				{
					end=endTemp;
				}
				String s=text.substring(begin,end).trim();
				if(s.trim().compareTo("")!=0)
				{
					if (cameraEncodings.indexOf(s)==-1)
					{
						// Duplicates are skipped before the resolution check, so each entry is
						// stored once.
						if (isResolutionAllowed(s))
						{
							cameraEncodings.addElement(s);
							SessionController.getConfig().password+=s+";";
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * An option without both "width=" and "height=" is allowed. Otherwise it is rejected only when
	 * the width is over 640 and the height is over 480, so 800x480 and 640x960 both pass. If a key
	 * is not followed by a digit, the empty string makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static boolean isResolutionAllowed(String cameraOption)
	{
		boolean isAllowed=true;
		int x=cameraOption.indexOf("width=");
		int y=cameraOption.indexOf("height=");
		if (x==-1 || y==-1)
			return isAllowed;
		else
		{
			int width=Integer.parseInt(readDigits(cameraOption,x+6));
			int height=Integer.parseInt(readDigits(cameraOption,y+7));
			if (width>640 && height>480)
				return false;
		}
		
		return isAllowed;
	}
	
	/**
	 * Collects consecutive ASCII digits from pos and stops at the first other character. Example:
	 * ("width=640&h", 6) gives "640". An empty string comes back when pos is at or past the end or
	 * on a non-digit.
	 */
	public static String readDigits(String str, int pos)
	{
		StringBuffer buffer = new StringBuffer();
		
		for (int i = pos; i < str.length(); i++) {
			if((str.charAt(i) >= '0') && (str.charAt(i) <= '9')) { // If the char is 0..9
				buffer.append(str.charAt(i));
			} else {
				break;
			}
		}
		String ret = buffer.toString();
		buffer=null;
		return ret;
	}

	/**
	 * A failed load leaves the field null, so the next call tries again.
	 */
	public static Image getWaitImage() {
		if (Resources.waitDialogImage == null)
			Resources.waitDialogImage = Resources.loadImage("dialog-wait");
		return Resources.waitDialogImage;
	}
	
	
	/**
	 * This method tests whether the device supports AMR capture. Returns true if it is ok
	 * else return false.
	 */
	
	public static boolean supportsAmrCapture() {
		// Only RuntimeExceptions from the media query are caught; they are logged and give false.
		boolean result = false;
		try {
			result = hasAmrSupport("capture"); //$NON-NLS-1$
		} catch (RuntimeException re) {
			ErrorHandler.logThrowable(re,"Resources.supportAMRCapture()");
		}
		return result;
	}
	
	/**
	 * Returns true on "audio/amr" and registers that type with AppController only for the capture
	 * protocol. If AMR is absent but the generic "audio" type is listed, "audio" is registered and
	 * true is returned for any protocol, including null.
	 */
	private static boolean hasAmrSupport(String protocol) {
		boolean result = false;
		boolean audio = false;
		String[] cntTypes = Manager.getSupportedContentTypes(protocol);
		if (cntTypes != null) {
			for (int i = 0; i < cntTypes.length; i++) {
				if (cntTypes[i].equals("audio")) {
					audio = true;
				} else if (cntTypes[i].equals("audio/amr")) {
					result = true;
					if(protocol != null) {
						if(protocol.equals("capture")) { //$NON-NLS-1$
							AppController.getInstance().addContentType(cntTypes[i]);
						}
					}
					break;
				}
			}
			// The generic fallback is used only when no explicit AMR type was found, since the
			// loop breaks on the first AMR match.
			if (!result && audio) {
				AppController.getInstance().addContentType("audio");
				result = true;
			}        	
			cntTypes = null;
		}
		return result;
	}
	
	/**
	 * Same scan as hasAmrSupport but for "audio/midi", with no generic fallback.
	 */
	private static boolean hasMidiSupport(String protocol) {
		boolean result = false;
		String[] cntTypes = Manager.getSupportedContentTypes(protocol);
		if (cntTypes != null) {
			for (int i = 0; i < cntTypes.length; i++) {
				if (cntTypes[i].equals("audio/midi")) {
					result = true;
					if(protocol != null) {
						if(protocol.equals("capture")) { //$NON-NLS-1$
							AppController.getInstance().addContentType(cntTypes[i]);
						}
					}
					break;
				}
			}        	
			cntTypes = null;
		}
		return result;
	}
	

	/**
	 * This method tests whether the device can play the given audio type over a protocol other than capture.
	 * Returns true if it is ok else return false.
	 */
	
	public static boolean supportsAudioPlayback(String contentType) {
		// Only "audio/midi" and "audio/amr" are checked, against the types supported over any
		// protocol (null). It returns true when at least one protocol other than capture serves
		// the type. Any other type gives false, and a null type throws NullPointerException, which
		// is caught, logged and gives false.
		try {
			boolean capture = false;
			boolean mime = false;
			String[] plrTypes = null;
			if (contentType.equals("audio/midi")) {
				mime = hasMidiSupport(null);
			} else if (contentType.equals("audio/amr")) {
				mime = hasAmrSupport(null);
			}
			if (mime) {
				// A single protocol other than capture is enough to count as playable.
				plrTypes = Manager.getSupportedProtocols(contentType);
				if (plrTypes != null && plrTypes.length > 0) {
					for (int i = 0; i < plrTypes.length; i++) {
						if (!plrTypes[i].equals("capture")) {
							capture = true;
							break;
						}
					}
					plrTypes = null;
				}
			}
			return capture;
		} catch (RuntimeException re) {
			ErrorHandler.logThrowable(re,"Resources.supportAudioPlayback()");
			return false;
		}
	}
	
	/**
	 * Only the generic "audio" type maps to null; every other type, including unknown ones, maps
	 * to "amr". A null type throws NullPointerException.
	 */
	public static String getAudioExtension(String contentType) {
		
		String extension = null;
		
		if (contentType.equals("audio/amr")) 
			extension = "amr";//$NON-NLS-1$
		else if (contentType.equals("audio"))
			extension = null;
		else
			extension = "amr";//$NON-NLS-1$
		return extension;
	}
	
	/**
	 * The locale pair is read from Database on the first call and reused until applyLanguage or
	 * setLocale changes it.
	 */
	public static String getLanguageCode() {
		if (currentLocale == null)
			currentLocale = Database.loadLanguageName();
		
		return currentLocale[0];
	}
	
	/**
	 * Slot 1 holds the direction; applyLanguage treats "LTR" as left-to-right and any other value
	 * as mirrored.
	 */
	public static String getTextDirection() {
		if (currentLocale == null)
			currentLocale = Database.loadLanguageName();
		
		return currentLocale[1];
	}
	
	public static byte[] getLocaleBytes() {
		return Database.loadLanguageFile();
	}
	
	public static int getSavedLanguageIndex() {
		return Resources.savedLanguageIndex;
	}
	
	/**
	 * Reads the name at index 3 of the selected entry; with languages loaded and no index selected
	 * (-1), elementAt throws.
	 */
	public static String getSelectedLanguageName() {
		String name = "";
		if (languages != null) {
			name = ((String[]) languages.elementAt(Resources.selectedLanguageIndex))[3];
		}
		return name;
	}
	
	public static void setSelectedLanguageIndex(int language) {
		Resources.selectedLanguageIndex = (short) language;
	}
	
	/**
	 * Requires a valid selectedLanguageIndex whenever languages is set. It copies that entry's
	 * code and direction into the locale, switches mirrored drawing on for any direction other
	 * than "LTR", saves the locale and records the index as saved.
	 */
	public static void applyLanguage() {
		if (Resources.languages != null) {
			Resources.languageChanged = true;
			final String[] lang = (String[]) Resources.languages
					.elementAt(Resources.selectedLanguageIndex);
			if (Resources.currentLocale == null)
				Resources.currentLocale = new String[2];
			Resources.currentLocale[0] = lang[1];
			Resources.currentLocale[1] = lang[2];
			// Example: "RTL" sets mirrored to 1, and so does any other value that is not exactly
			// "LTR".
			if (Resources.currentLocale[1].equals("LTR"))
				MirrorGraphics.mirrored = 0;
			else
				MirrorGraphics.mirrored = 1;
			Database.saveLanguageName(Resources.currentLocale);
			Resources.savedLanguageIndex = Resources.selectedLanguageIndex;
		}
	}
	
	/**
	 * Persists the pair like applyLanguage does, but leaves the mirroring flag, languageChanged
	 * and savedLanguageIndex unchanged.
	 */
	public static void setLocale(String code, String direction) {
		if (Resources.currentLocale == null)
			Resources.currentLocale = new String[2];
		Resources.currentLocale[0] = code;
		Resources.currentLocale[1] = direction;
		Database.saveLanguageName(Resources.currentLocale);
	}
	
	/**
	 * Maps internal service keys to the names shown to users; two keys map to the same name, and
	 * an unknown key is returned unchanged.
	 */
	public static String getServiceDisplayName(String serviceName) {
		if (serviceName.equals("buzzaa"))
			return "Pingbox"; //$NON-NLS-1$
		else if (serviceName.equals("voipnim"))
			return "Callway"; //$NON-NLS-1$
		else if (serviceName.equals("google") || serviceName.equals("gtalk"))
			return "Google Talk"; //$NON-NLS-1$
		else if (serviceName.equals("live"))
			return "Windows Live Messenger"; //$NON-NLS-1$
		else if (serviceName.equals("nimbuzz"))
			return "Chatwave";  //$NON-NLS-1$
		else if (serviceName.equals("yahoo"))
			return "Yahoo!"; //$NON-NLS-1$
		else if (serviceName.equals("skype"))
			return "Skype"; //$NON-NLS-1$
		else if (serviceName.equals("fb"))
			return "Facebook Chat"; //$NON-NLS-1$
		else if (serviceName.equals("twitter"))
			return "Twitter"; //$NON-NLS-1$
		else if (serviceName.equals("bot"))
			return "Chatwave Bots"; //$NON-NLS-1$
		else
			return serviceName;
	}
	
	/**
	 * Derives the icon from the cached online icon through TextUtil.createIcon and caches the
	 * result separately, so each key's icon is derived only once.
	 */
	public static Image getStatusIcon(final String serviceKey) {
		Image img = null;
		if (Resources.statusIconCache == null)
			Resources.statusIconCache = new Hashtable(18);
		if (Resources.statusIconCache.get(serviceKey) == null) {
			img = Resources.getOnlineIcon(serviceKey);
			img = TextUtil.createIcon(img);
			Resources.statusIconCache.put(serviceKey, img);
		} else
			img = (Image) Resources.statusIconCache.get(serviceKey);
		return img;
	}
	
	/**
	 * Two keys share one gateway image, and any key not listed gets the generic fallback image.
	 */
	public static Image getGatewayIcon(String serviceKey) {
		Image image = null;
		if (Resources.gatewayIconCache == null)
			Resources.gatewayIconCache = new Hashtable(16);
		if (Resources.gatewayIconCache.get(serviceKey) == null) {
			if (serviceKey.equals("nimbuzz") || serviceKey.equals("bot")) {
				image = Resources.loadImage("nimbuzzonlineGateway");
			} else if (serviceKey.equals("live"))
				image = Resources.loadImage("msnonlineGateway");
			else if (serviceKey.equals("gtalk"))
				image = Resources.loadImage("gtalkonlineGateway");
			else if (serviceKey.equals("yahoo"))
				image = Resources.loadImage("yahooonlineGateway");
			else if (serviceKey.equals("fb"))
				image = Resources.loadImage("facebookonlineGateway");
			else
				image = Resources.loadImage("xmpponlineGateway");
			Resources.gatewayIconCache.put(serviceKey, image);
		} else
			image = (Image) Resources.gatewayIconCache.get(serviceKey);
		return image;
	}
	
	/** @return the cached online icon for the given service */
	public static Image getOnlineIcon(final String serviceKey) {
		// Uses the same key-to-image choice as getGatewayIcon but loads the plain online images.
		Image image = null;
		if (Resources.onlineIconCache == null)
			Resources.onlineIconCache = new Hashtable(10);
		if (Resources.onlineIconCache.get(serviceKey) == null) {
			if (serviceKey.equals("nimbuzz") || serviceKey.equals("bot")) {
				image = Resources.loadImage("nimbuzzonline");
			} else if (serviceKey.equals("live"))
				image = Resources.loadImage("msnonline");
			else if (serviceKey.equals("gtalk"))
				image = Resources.loadImage("gtalkonline");
			else if (serviceKey.equals("yahoo"))
				image = Resources.loadImage("yahooonline");
			else if (serviceKey.equals("fb"))
				image = Resources.loadImage("facebookonline");
			else
				image = Resources.loadImage("xmpponline");
			Resources.onlineIconCache.put(serviceKey, image);
		} else
			image = (Image) Resources.onlineIconCache.get(serviceKey);
		return image;
	}
	
	/**
	 * A service counts as enabled when the gateway list contains "<service>.<domain>" for the
	 * current session domain; only six services are checked. A null list keeps the previous state.
	 */
	public static void updateEnabledServices(Vector gateways) {
		if (gateways != null) {
			Resources.enabledServices = new Vector(6);
			String domain = SessionController.getDomain();
			if (gateways.contains("live." + domain))
				Resources.enabledServices.addElement("live");
			if (gateways.contains("skype." + domain))
				Resources.enabledServices.addElement("skype");
			if (gateways.contains("yahoo." + domain))
				Resources.enabledServices.addElement("yahoo");
			if (gateways.contains("fb." + domain))
				Resources.enabledServices.addElement("fb");
			if (gateways.contains("gtalk." + domain))
				Resources.enabledServices.addElement("gtalk");
			if (gateways.contains("twitter." + domain))
				Resources.enabledServices.addElement("twitter");
			domain = null;
		}
		
	}
	
	/**
	 * Comparison ignores case on both sides; with no list, or an empty one, every service counts
	 * as disabled.
	 */
	public static boolean isServiceEnabled(String service) {
		boolean ret = false;
		if (Resources.enabledServices != null && Resources.enabledServices.size() > 0) {
			int l = enabledServices.size();
			service = service.toLowerCase();
			for (int i = 0; i < l; i++) {
				if (service.equals(Resources.enabledServices.elementAt(i).toString()
						.toLowerCase())) {
					ret = true;
					break;
				}
			}
			service = null;
		}
		return ret;
	}
	
	public static Vector getEnabledServices() {
		return Resources.enabledServices;
	}
	
	/**
	 * Paints the whole image red and then a black rounded rectangle over it, so only the four
	 * corners stay red.
	 */
	public static Image createRoundIcon(int width, int height, int arcX, int arcY) {
		Graphics g;
		Image image = null;
		int imageArray[], rgbArray[];
		image = Image.createImage(width, height);
		g = image.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(0x000000);
		g.fillRoundRect(0, 0, image.getWidth(), image.getHeight(), arcX, arcY);
		imageArray = new int[image.getWidth() * image.getHeight()];
		rgbArray = new int[image.getWidth() * image.getHeight()];
		image.getRGB(imageArray, 0, image.getWidth(), 0, 0, image.getWidth(), image
				.getHeight());
		for (int i = 0; i < imageArray.length; i++) {
			// Pixels from getRGB carry alpha 0xFF. A red corner pixel becomes 0x000000, whose
			// alpha of 0 makes it fully transparent in createRGBImage, while the black interior
			// stays opaque.
			if ((imageArray[i] & 0xFFFFFF) == 0xFF0000)
				rgbArray[i] = 0x000000;
			else
				rgbArray[i] = imageArray[i];
		}
		return Image.createRGBImage(rgbArray, image.getWidth(), image.getHeight(),
				true);
	}
	
	/**
	 * Source image size and Alpha image size should be same.
	 */
	public static Image applyAlphaMask(Image img, Image aimg) {
		// With mismatched sizes the source image is returned unchanged.
		if ((img.getWidth() == aimg.getWidth())
				&& (img.getHeight() == aimg.getHeight())) {
			int[] imgRGB = new int[img.getWidth() * img.getHeight()];
			int[] maskRGB = new int[aimg.getWidth() * aimg.getHeight()];
			
			img.getRGB(imgRGB, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			aimg.getRGB(maskRGB, 0, aimg.getWidth(), 0, 0, aimg.getWidth(), aimg.getHeight());
			
			for (int i = 0; i < maskRGB.length; i++) {
				// The signed shift gives a negative value for alpha 0x80 and above, but shifting
				// back by 24 restores the exact byte. Example: 0x80 becomes 0xFFFFFF80, and
				// shifted back gives 0x80000000. So each pixel's color keeps its RGB and takes the
				// mask's alpha.
				int alpha = maskRGB[i] >> 24;
				if (alpha != 0xFF)
					imgRGB[i] = (imgRGB[i] & 0x00FFFFFF) | (alpha << 24);
				
			}
			
			return Image.createRGBImage(imgRGB, img.getWidth(), img.getHeight(), true);
		} else
			return img;
		
	}
	
	/**
	 * Keys are display names from getServiceDisplayName, so lookups must use the same display
	 * names.
	 */
	private static void initDefaultAccounts() {
		Resources.defaultAccounts = new Hashtable(8);
		Resources.defaultAccounts.put(Resources.getServiceDisplayName("nimbuzz"), "sample.user");
		Resources.defaultAccounts.put(Resources.getServiceDisplayName("yahoo"), "sample.user@yahoo.com");
		Resources.defaultAccounts.put(Resources.getServiceDisplayName("live"), "sample.user@hotmail.com");
		Resources.defaultAccounts.put(Resources.getServiceDisplayName("skype"), "sample.user");
		Resources.defaultAccounts.put(Resources.getServiceDisplayName("google"), "sample.user@gmail.com");
	}
	
	/**
	 * Hint strings come from StringTable, so they are in the language loaded when this runs and
	 * are only refreshed by calling it again.
	 */
	public static void initServiceKeys() {
		Resources.serviceKeys = new Hashtable(8);
		Resources.serviceKeys.put(Resources.getServiceDisplayName("nimbuzz"),StringTable.getString((short) 680));
		Resources.serviceKeys.put(Resources.getServiceDisplayName("yahoo"), StringTable.getString((short) 681));
		Resources.serviceKeys.put(Resources.getServiceDisplayName("live"), StringTable.getString((short) 682));
		Resources.serviceKeys.put(Resources.getServiceDisplayName("skype"), StringTable.getString((short) 683));
		Resources.serviceKeys.put(Resources.getServiceDisplayName("google"), StringTable.getString((short) 684));
	}
	
	/**
	 * Returns "" for an unknown display name; the table must already be built by the constructor
	 * or initServiceKeys.
	 */
	public static String getServiceKey(String service) {
		String key = (String) Resources.serviceKeys.get(service);
		if (key == null)
			key = "";
		return key;
	}
	
	/**
	 * Like getServiceKey, an unknown name gives "" and the table is built by the constructor.
	 */
	public static String getDefaultAccount(String service) {
		String key = (String) Resources.defaultAccounts.get(service);
		if (key == null)
			key = "";
		return key;
	}
	
	/** Item height for list types 9 and 10, 50 for all others. */
	public static int getItemHeight(Object item, short listType, int itemLayout) {
		// Both list types size their rows from the primary-scale font, which must map to a real
		// font in getFontBySize, so the scale must be 1..3.
		final boolean newScale = (itemLayout & 1) == 1;
		switch (listType) {
		
		case 9: {
			final int textLayout11 = Resources.getFontBySize(Resources.getPrimaryScale()).getHeight() + 4;
			// Two text lines plus 8 pixels of padding. Example: a 16-pixel font gives 40, while
			// type 10 gives 32.
			return Resources.getFontBySize(Resources.getPrimaryScale()).getHeight() * 2 + 8;
		}
		
		case 10:
			return Resources.getFontBySize(Resources.getPrimaryScale()).getHeight() * 2;
		
		default:
			return 50;
		}
	}
	
	
}
