package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A loaded page: its URL, title, root container, the form being parsed,
 * the images it shows and a meta refresh.
 */
public class Page {

	private final String url;
	private String title;
	private Container root;
	private FormSubmitter form;

	/** Set when the page is no longer wanted (cancelled or superseded). */
	private boolean done;

	/** Set when the response could not be turned into a page. */
	private boolean error;

	/** Loaded images by URL. */
	private final Hashtable images = new Hashtable();

	/** Image boxes still waiting for their image: { url, BoxElement } pairs. */
	private final Vector pendingImages = new Vector();

	private String redirectUrl;
	private int redirectDelay;

	public Page(String url) {
		this.url = url;
	}

	/**
	 * A page that shows the raw content of a response: an image, or a
	 * text line by line.
	 */
	public Page(Object content) {
		this((String) null);
		root = new Container();
		if (content instanceof Image) {
			Image image = (Image) content;
			root.add(new BoxElement(image, image.getWidth(), image.getHeight(), null, null));
			return;
		}
		String[] lines = StringTable.split((String) content, '\n');
		int y = 0;
		for (int i = 0; i < lines.length; i++) {
			TextItem line = new TextItem(lines[i].replace('\r', ' '), Settings2.getInstance().getWidth(), 0);
			line.y = y;
			line.layout();
			root.add(line);
			y += line.height;
		}
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Container getContainer() {
		return root;
	}

	public void setRoot(Container root) {
		this.root = root;
	}

	public FormSubmitter getForm() {
		return form;
	}

	public void setForm(FormSubmitter form) {
		this.form = form;
	}

	public synchronized void setDone(boolean done) {
		this.done = done;
	}

	public synchronized boolean isDone() {
		return done;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isError() {
		return error;
	}

	public Hashtable getImages() {
		return images;
	}

	/**
	 * Registers an image box whose image is loaded after the page is shown.
	 */
	public void addImage(String imageUrl, BoxElement box) {
		pendingImages.addElement(new Object[] { imageUrl, box });
	}

	/**
	 * Returns the image boxes still to be filled, or null if there are none.
	 */
	public Vector getLayout() {
		return pendingImages.size() > 0 ? pendingImages : null;
	}

	/**
	 * Loads the pending images in the background through the browser and
	 * puts each into its box.
	 */
	public void setBrowser(final Browser browser) {
		new Thread() {
			public void run() {
				for (int i = 0; i < pendingImages.size() && !isDone(); i++) {
					Object[] pending = (Object[]) pendingImages.elementAt(i);
					String imageUrl = (String) pending[0];
					try {
						Image image = (Image) images.get(imageUrl);
						if (image == null) {
							image = browser.loadImage(imageUrl);
							if (image == null) {
								continue;
							}
							images.put(imageUrl, image);
						}
						((BoxElement) pending[1]).setImage(image);
					} catch (Throwable t) {
						ErrorHandler.logThrowable(t, "Page.loadImages()");
						return;
					}
				}
				pendingImages.removeAllElements();
			}
		}.start();
	}

	/**
	 * Reads a meta refresh ("http-equiv" refresh, content "5; url=...").
	 */
	public void addMeta(Hashtable attributes) {
		String equiv = (String) attributes.get("http-equiv");
		String content = (String) attributes.get("content");
		if (equiv == null || content == null || !equiv.equalsIgnoreCase("refresh")) {
			return;
		}
		int cut = content.indexOf(';');
		String delay = (cut > -1 ? content.substring(0, cut) : content).trim();
		try {
			redirectDelay = Integer.parseInt(delay);
		} catch (NumberFormatException e) {
			redirectDelay = 0;
		}
		if (cut > -1) {
			String target = content.substring(cut + 1).trim();
			if (target.toLowerCase().startsWith("url=")) {
				target = target.substring(4).trim();
			}
			if (target.length() > 0) {
				redirectUrl = target;
			}
		}
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * Returns the delay of the meta refresh, in seconds.
	 */
	public int getRedirectDelay() {
		return redirectDelay;
	}
}
