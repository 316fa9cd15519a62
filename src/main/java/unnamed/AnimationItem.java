/*
 * A list row that cannot take focus and shows a looping sequence of frame images, with optional
 * text fitted to the space right of them. Frames come as a ready array, as slices cut from one
 * strip image, or through setFrames. startAnimation hands the item to an AnimationThread, which
 * advances frameIndex and requests repaints until stopped is set. After stopAnimation the item
 * cannot be restarted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationItem extends ListItem {

	/**
	 * Width of the widest frame. Text is drawn maxWidth + 4 pixels right of x, and its fitting
	 * width shrinks by the same amount.
	 */
	private int maxWidth = 0;

	Image[] frames;
	int frameDelay, frameIndex = 0;
	/**
	 * Starts true so the first startAnimation launches a thread; AnimationThread keeps looping
	 * while it is false.
	 */
	protected boolean stopped = true;
	private Font font;
	private int fontHeight;
	private String text;
	private int lineHeight;
	private int imageHeight = 0;
	private boolean centerImage = false;
	private boolean showSeparator = false;
	private boolean alignCenter = false;

	/**
	 * Cancel is used to show that it should not be possible to restart the animation by calling
	 * startAnimation(). It is also used to force animation stopping.
	 * 
	 */
	private boolean cancelled = false;

	public AnimationItem(int leftMargin, int topMargin, int extentX, int extentY, int itemSpacing,
			int frameDelay, BaseScreen owner, Image[] frames, int frameDelay2) {
		super(leftMargin, topMargin, extentX, extentY, itemSpacing, frameDelay, owner);

		this.frames = frames;
		this.frameDelay = frameDelay2;

		// Raises extentY to the tallest frame when that is larger, and records the widest frame; a
		// null array leaves both unchanged.
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; i++) {
				if (this.frames[i].getHeight() > super.extentY) {
					super.extentY = this.frames[i].getHeight();
				}
				if (this.frames[i].getWidth() > maxWidth) {
					maxWidth = this.frames[i].getWidth();
				}
			}
		}

		// Room from x to 6 pixels short of the list's right edge; wrapText subtracts the insets
		// and the frame width from it.
		super.boundsHeight = (list.getWidth() - 5) - 1 - this.x;

		// extentX also serves as the anchor for drawing frames; a set HCENTER bit enables the
		// half-indicator shift in paint.
		alignCenter = (super.extentX & Graphics.HCENTER) == Graphics.HCENTER;

		updateImageHeight();
	}

	/**
	 * Builds the frames by cutting anim into numFrames equal parts, stacked vertically or laid out
	 * horizontally.
	 */
	public AnimationItem(int leftMargin, int topMargin, int extentX, int extentY, int itemSpacing,
			int frameDelay, BaseScreen owner, Image anim, int numFrames, boolean vertical,
			int frameDuration, String text, Font font) {
		this(leftMargin, topMargin, extentX, extentY, itemSpacing, frameDelay, owner, null,
				frameDuration);
		if (font != null) {
			this.font = font;
		} else {
			this.font = Resources.getFontBySize(Resources.getPrimaryScale());
		}

		this.fontHeight = Resources.getBaseline(this.font);

		if (anim != null && numFrames > 0) {
			// Vertical strips are split by height: a 20 by 120 strip with 6 frames gives 20 by 20
			// frames, frame i drawn at y offset -20 times i so only its slice lands.
			if (vertical) {
				super.extentY = anim.getHeight() / numFrames;
				this.maxWidth = anim.getWidth();
				frames = new Image[numFrames];
				Image bGFrame;
				for (int i = 0; i < numFrames; i++) {
					bGFrame = Image.createImage(maxWidth, super.extentY);
					bGFrame.getGraphics().drawImage(anim, 0, -(i * this.extentY), Graphics.TOP | Graphics.LEFT);
					frames[i] = bGFrame;
				}
			} else {
				// Horizontal strips are split by width: a 60 by 10 strip with 6 frames gives 10 by
				// 10 frames copied from x offsets 0 to -50. Any remainder of the division is
				// dropped.
				super.extentY = anim.getHeight();
				this.maxWidth = anim.getWidth() / numFrames;
				frames = new Image[numFrames];
				Image bGFrame;
				for (int i = 0; i < numFrames; i++) {
					bGFrame = Image.createImage(maxWidth, super.extentY);
					bGFrame.getGraphics().drawImage(anim, -(i * this.maxWidth), 0,
							Graphics.TOP | Graphics.LEFT);
					frames[i] = bGFrame;
				}
			}
		}

		// paint subtracts the 10 again, so lineHeight - 10 is just the font height.
		lineHeight = this.font.getHeight() + 10;
		// Wrapping has to wait until maxWidth is known, because the text width shrinks by the
		// frame width.
		wrapText(text);

		updateImageHeight();
	}

	private void updateImageHeight() {
		imageHeight = 0;
		if (frames != null && frames.length > 0) {
			imageHeight = frames[0].getHeight();
		}

	}

	/**
	 * stopped is cleared before the thread starts, so a second call while the animation runs finds
	 * it false and does nothing.
	 */
	public void startAnimation() {
		if (stopped && !cancelled) {
			stopped = false;
			new Thread(new AnimationThread(this)).start();
		}
	}

	/**
	 * The thread sees stopped at its next loop check, after its current sleep, and exits.
	 */
	public void stopAnimation() {
		cancelled = true;
		stopped = true;
	}

	/**
	 * Animation handles no key or pointer input, implementing empty methods
	 */
	@Override
	public boolean onPointerPressed(int keyCode, int gameAction) {
		return false;
	}

	public void paintImage(MirrorGraphics g) {
		Image frame = frames[frameIndex];

		if (frame != null) {
			int topMargin = this.y + super.topInset;
			if (centerImage) {
				topMargin += (extentY - frame.getHeight()) / 2;
			}
			g.drawImage(frame, this.x, topMargin, extentX);
		}
	}

	/**
	 * A null array or a count below 1 is ignored. Otherwise the whole array is used, and sizes
	 * come from its first frame.
	 */
	public void setFrames(Image[] frames, int numFrames) {
		if (frames != null && numFrames > 0) {
			super.extentY = frames[0].getHeight();
			this.maxWidth = frames[0].getWidth();

			this.frames = frames;
		}
	}

	@Override
	public void paint(MirrorGraphics g) {
		// An item centred on the screen middle moves left by half the indicator space, rounded up
		// to even: 5 pixels becomes 6, a shift of 3.
		int leftShift = 0;
		if (alignCenter && super.holder != null && this.x == super.holder.getScreenWidth() / 2) {
			int indicatorSpace = BaseScreen.getIndicatorSpace();
			if (indicatorSpace % 2 != 0) {
				indicatorSpace += 1;
			}
			leftShift = indicatorSpace / 2;
		}

		if (this.text != null) {
			g.setColor(0x000000);
			g.setFont(font);

			// Without centring, the baseline drops by half of extentY minus the font height, e.g.
			// (30 - 12) / 2 = 9 pixels.
			int baseline = this.y + super.topInset + fontHeight;
			if (!centerImage) {
				int textH = lineHeight - 10;
				baseline += (this.extentY - textH) / 2;
			}

			g.drawString(text, this.x + maxWidth + 4 - leftShift, baseline, Graphics.BASELINE
					| Graphics.LEFT);
		}

		Image frame = frames[frameIndex];

		if (frame != null) {
			int topMargin = this.y + super.topInset;
			if (centerImage) {
				topMargin += (extentY - frame.getHeight()) / 2;
			}
			g.drawImage(frame, this.x - leftShift, topMargin, extentX);
		}

		// draw the separator line
		if (showSeparator) {
			int lineY = this.y + getContentHeight() - 1;
			g.setColor(0xCD3400);
			g.drawLine(0, lineY, list.getWidth(), lineY);
		}
	}

	@Override
	public boolean isFocusable() {
		return false;
	}

	@Override
	public int getContentHeight() {
		// Uses the cached first-frame height rather than extentY, so an item without frames
		// reports only its insets.
		return imageHeight + super.topInset + super.bottomInset;
	}

	public void setText(String text) {
		wrapText(text);
		requestRepaint();
	}

	/**
	 * A null text keeps the previous text. The width is boundsHeight minus both insets, the frame
	 * width and the 4-pixel gap.
	 */
	private void wrapText(String text) {
		if (text != null) {
			this.text = TextUtil.fitText(font, super.boundsHeight - super.leftInset - super.rightInset
					- 4 - maxWidth, text);
		}
	}

	@Override
	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	@Override
	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	@Override
	public boolean onTap(int x, int y) {
		return false;
	}
}
