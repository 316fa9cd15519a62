/*
 * Loads pages through a PageLoader and turns them into displayable pages: loadPage fetches a URL,
 * handleLoadedPage picks a ResponseHandler by content type, and HTML, which has no registered
 * handler, falls to handleResponse here, which buffers the body and runs XmlParser with this as
 * handler. The parse callbacks keep a stack of HtmlElement2 objects, one per open recognized tag,
 * built from a category table. onPageLoaded shows the result in a PageRenderer. The page under
 * parse is shared under pageLock so cancel can mark it done, and loadLock waiters are woken when a
 * load starts or is cancelled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class Browser implements PageLoadListener, XmlHandler, ResponseHandler, CommandHandler {
	CommandHandler pageCallback;
	PageLoadListener requestCallback;

	/**
	 * Only when 2 does handleResponse attach this browser to a finished page.
	 */
	byte mode;
	/**
	 * Guards currentPage between the loading thread and cancel.
	 */
	private final Object pageLock;

	/**
	 * Notified by loadPage and cancel; other classes reach it through getLoadLock.
	 */
	private final Object loadLock;

	public Browser() {
		this(new PageLoader(new ConnectionFactory()));
	}

	public Browser(PageLoader pageLoader) {
		pageCallback = this;
		requestCallback = this;
		mode = 2;
		pageLock = new Object();
		loadLock = new Object();
		tagTypes = new Hashtable();
		contentHandlers = new Hashtable();
		cacheEnabled = true;
		maxDepth = 6;
		pageStack = new Vector();
		currentPage = null;
		pageWidthOverride = -1;
		imageCache = null;
		loader = pageLoader;
		// Category 0 becomes an InlineElement, 1 an HtmlElement and 2 a ListElement in
		// createTagHandler; tags not registered here are skipped by onStartTag.
		registerTag("a", 0);
		registerTag("b", 0);
		registerTag("br", 0);
		registerTag("em", 0);
		registerTag("i", 0);
		registerTag("img", 0);
		registerTag("span", 0);
		registerTag("strong", 0);

		registerTag("big", 0);
		registerTag("small", 0);
		registerTag("tt", 0);
		registerTag("u", 0);
		registerTag("input", 0);
		registerTag("button", 0);
		registerTag("textarea", 0);
		registerTag("center", 0);
		registerTag("label", 0);

		registerTag("option", 0);
		registerTag("select", 0);

		registerTag("p", 1);
		registerTag("html", 1);
		registerTag("body", 1);
		registerTag("table", 1);
		registerTag("tr", 1);
		registerTag("td", 1);
		registerTag("div", 1);
		registerTag("title", 1);
		registerTag("meta", 1);
		registerTag("style", 1);
		registerTag("script", 1);

		registerTag("h1", 1);
		registerTag("h2", 1);
		registerTag("h3", 1);
		registerTag("h4", 1);
		registerTag("h5", 1);
		registerTag("h6", 1);
		registerTag("hr", 1);
		registerTag("form", 1);

		registerTag("ul", 2);
		registerTag("li", 2);
		registerTag("ol", 2);
		registerTag("dl", 2);
		registerTag("dt", 2);
		registerTag("dd", 2);

		// One instance is shared by every type that is neither downloadable nor HTML.
		UnsupportedResponseHandler responseHandler = new UnsupportedResponseHandler();

		Enumeration enumeration = HttpResponse.getSupportedTypes().elements();

		do {
			if (!enumeration.hasMoreElements()) {
				break;
			}
			String s = (String) enumeration.nextElement();
			// what can't be shown is saved to the phone's files
			if (s.startsWith("text/vnd.sun.j2me.app-descriptor") || s.startsWith("audio/") || s.startsWith("video/")
					|| s.equals("application/octet-stream")) {
				registerHandler(s, new Downloader());
			} else if (!s.startsWith("text/html")) {
				registerHandler(s, responseHandler);
			}
		} while (true);
	}

	/**
	 * Registering a tag again replaces its earlier category.
	 */
	public void registerTag(String tag, int idx) {
		if (tag != null) {
			tagTypes.put(tag, new Integer(idx));
		} else {
			throw new NullPointerException("Tag name and class cannot be null");
		}
	}

	/**
	 * handleLoadedPage looks handlers up by exact content-type string; a second registration for a
	 * type replaces the first.
	 */
	public void registerHandler(String contentType, ResponseHandler responseHandler) {
		if (contentType == null || responseHandler == null) {
			throw new NullPointerException("Both ContentType and ResponseHandler cannot be null");
		} else {
			contentHandlers.put(contentType, responseHandler);
			return;
		}
	}

	public Page loadPage(String target, String command, Hashtable headers, byte[] bytes) throws Exception
	{
		// The loading flag is cleared and loadLock waiters are woken before any network work.
		AppController.getInstance().getBrowserScreen().setLoading(false);
		synchronized (loadLock) {
			loadLock.notifyAll();
		}
		// restore a scheme whose leading 'h' was cut off
		if (target.startsWith("ttp://") || target.startsWith("ttps://")) {
			target = "h" + target;
		}

		// an anchor on the current page only needs the current URL
		int anchor = target.indexOf("#");
		String s1 = loader.getCurrentUrl();
		if (anchor > -1 && s1 != null && s1.endsWith(target.substring(0, anchor))) {
			return new Page(s1);
		}
		HttpResponse response = null;
		Page page;
		try {
			// Pages follow redirects; loadImage passes false.
			boolean followRedirect = true;
			response = loader.load(target, command, headers, bytes, followRedirect);

			if (response == null) {
				return null;
			} else {
				page = handleLoadedPage(response);
				return page;
			}
		}

		catch (OutOfMemoryError outofmemory) {
			ErrorHandler.logThrowable(outofmemory, "Browser.loadPage");
			throw new Exception("Not enough memory to load page.");
		}
	}

	/**
	 * The response is closed in finally unless a handler already closed it; exceptions are logged
	 * and rethrown.
	 */
	private Page handleLoadedPage(HttpResponse response) throws Exception {		
		try {
			String ContentType = response.getContentType();

			ResponseHandler responseHandler = (ResponseHandler) contentHandlers.get(ContentType);
			Page page;
			if (responseHandler != null) {
				page = responseHandler.handleResponse(response, this);
			} else {
				page = handleResponse(response, this);
			}
			return page;
		}

		catch (Exception exception) {
			ErrorHandler.logThrowable(exception, "Browser.loadPageInternal()");
			throw exception;
		} finally {
			if (!response.isClosed()) {
				try {
					response.close();
				} catch (IOException ioexception) {
					ErrorHandler.logThrowable(ioexception, "Browser.loadPageInternal()");
				}
			}
		}
	}

	/**
	 * A category other than 0, 1 or 2 yields null.
	 */
	public HtmlElement2 createTagHandler(Integer integer) {
		HtmlElement2 htmlelement = null;
		switch (integer.byteValue()) {
		case 0:
			htmlelement = new InlineElement();
			break;

		case 1:
			htmlelement = new HtmlElement();
			break;

		case 2:
			htmlelement = new ListElement();
			break;
		}
		return htmlelement;
	}

	public Page handleResponse(HttpResponse response, Browser browser) throws IOException {
		Page loadedPage = new Page(response.getUrl());

		// An older page still under parse is marked done before this one becomes current, so
		// cancelCurrentLoad reaches the newest load.
		synchronized (pageLock) {
			if (currentPage != null) {
				currentPage.setDone(true);
			}
			currentPage = loadedPage;
		}

		pageStack.removeAllElements();

		// A not-modified response has no body, so the page is returned already marked done.
		if (response.isNotModified()) {
			loadedPage.setDone(true);
			return loadedPage;
		}

		InputStreamReader inputstreamreader = null;
		try {
			String s = response.getCharset();

			// -1 means unknown length; a malformed header is logged and also leaves -1, so readAll
			// reads to end of stream.
			int l = -1;
			String s1 = response.getHeader("Content-Length");
			if (s1 != null) {
				try {
					l = Integer.parseInt(s1.trim());
				} catch (NumberFormatException numberformatexception) {
					ErrorHandler.logThrowable(numberformatexception, "Browser.handleResponse");
				}
			}
			// The whole body is buffered and the response closed before parsing, so the connection
			// is not held while the parser runs.
			ByteArrayOutputStream outputStream = readAll(response.getInputStream(), l);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
			inputstreamreader = new InputStreamReader(inputStream, s);
			outputStream.close();
			outputStream = null;
			inputStream = null;

			try {
				response.close();
			} catch (Throwable throwable3) {
				ErrorHandler.logThrowable(throwable3, "Browser.handleResponse");
			}
			initStyles(loadedPage);
			XmlParser xmlparser = new XmlParser(this);
			try {
				xmlparser.parse(inputstreamreader, true);
			} catch (InterruptedIOException e) {
				// An interrupted read ends the parse with the page marked done; other parse errors
				// are logged and the partly built page is still returned.
				loadedPage.setDone(true);
			} catch (Exception exception) {
				ErrorHandler.logThrowable(exception, "Browser.handleResponse");
			}
		} finally {
			try {
				if (inputstreamreader != null) {
					inputstreamreader.close();
				}
			} catch (Throwable throwable) {
			}
			// Cleared in finally so a later cancel cannot mark a finished page.
			synchronized (pageLock) {
				currentPage = null;
			}
		}
		// getCachedImage answers from this page's images until the next page is parsed.
		imageCache = loadedPage.getImages();
		if (mode == 2 && !loadedPage.isError() && loadedPage.getLayout() != null && loadedPage.getContainer() != null) {
			loadedPage.setBrowser(this);
		}
		return loadedPage;
	}

	/**
	 * Sets currentBase, the page element callbacks build into, and a root style read from
	 * resources that onStartTag copies into an element opened on an empty stack.
	 */
	private void initStyles(Page page) {
		currentBase = page;
		FileResource fileResource = Settings2.getResources();

		defaultStyle = new InlineElement();

		defaultStyle.setSpacing(fileResource.getInt("xhtml.fg.color"));
		defaultStyle.setColor(fileResource.getInt("xhtml.bg.color"));
		defaultStyle.setFont(fileResource.getFont("xhtml.font"));
	}

	/**
	 * Drops per-page state once the document's outermost element closes.
	 */
	private void reset() {
		currentBase = null;
		defaultStyle = null;
		System.gc();
	}

	/**
	 * Presizes to the declared length when positive and copies 2048-byte chunks. Example: with i =
	 * 3000, a full first chunk gives j = 2048 < 3000, so a second chunk is written; once j reaches
	 * 3000 or more the loop ends, and the chunk read for that last test is not written. With i =
	 * -1 it copies until read returns -1.
	 */
	private ByteArrayOutputStream readAll(InputStream inputstream, int i) throws IOException {
		int j = 0;
		int k = 0;
		byte abyte0[] = new byte[2048];
		ByteArrayOutputStream bytearrayoutputstream;
		if (i > 0) {
			bytearrayoutputstream = new ByteArrayOutputStream(i);
		} else {
			bytearrayoutputstream = new ByteArrayOutputStream(abyte0.length);
		}
		for (; (k = inputstream.read(abyte0)) > -1 && (i == -1 || j < i); j += k) {
			bytearrayoutputstream.write(abyte0, 0, k);
		}

		return bytearrayoutputstream;
	}

	private void pushElement(HtmlElement2 htmlItem) {
		pageStack.addElement(htmlItem);
	}

	public HtmlElement2 peekElement() {
		if (pageStack.size() > 0) {
			return (HtmlElement2) pageStack.lastElement();
		} else {
			return null;
		}
	}

	private HtmlElement2 popElement() {
		int i = pageStack.size();
		if (i > 0) {
			HtmlElement2 htmlItem = (HtmlElement2) pageStack.lastElement();
			pageStack.removeElementAt(i - 1);
			return htmlItem;
		} else {
			return null;
		}
	}

	/**
	 * Only CommandSource commands act: their URL is loaded with GET on a new thread.
	 */
	public void handleCommand(Command command, Component component) {
		if (command instanceof CommandSource) {
			CommandSource commandSource = (CommandSource) command;
			loadPageAsync(commandSource.getUrl(), "GET", null, null);
		}
	}

	/**
	 * A good page with a container gets a new scrollable PageRenderer pushed, scrolled to the
	 * target's anchor and recorded under the resolved URL; a good page without a container scrolls
	 * the current renderer instead; an error or null page sets the busy flag.
	 */
	public void onPageLoaded(String targetUrl, String command, Hashtable headers, Page page) {
		Settings2 settings = Settings2.getInstance();

		if (page != null) {
			Container container = page.getContainer();
			String currentUrl = page.getUrl();

			if (container != null && !page.isError()) {
				PageRenderer pageRenderer = new PageRenderer(container, 257, true);
				pageRenderer.setBaseUrl(currentUrl);
				settings.getCurrentScreen();
				pageRenderer.setActionListener(pageCallback);
				pageRenderer.setScrollable(true);
				pageRenderer.setWrapping(false);
				settings.pushScreen(pageRenderer);
				scrollToAnchor(pageRenderer, targetUrl);

				AppController.getInstance().getBrowserScreen().pushPage(loader.resolveUrl(targetUrl));
				AppController.getInstance().getBrowserScreen().setLoading(true);
				return;

			} else {
				if (container == null && !page.isError()) {
					Component current = settings.getCurrentScreen();

					if (current instanceof PageRenderer) {
						scrollToAnchor((PageRenderer) current, targetUrl);
					}
					AppController.getInstance().getBrowserScreen().setLoading(true);
					return;

				} else {
					AppController.getInstance().getBrowserScreen().setBusy(true);
					return;

				}
			}
		} else if (targetUrl.length() > 15) {
			targetUrl.substring(0, 15);
		}
		AppController.getInstance().getBrowserScreen().setBusy(true);

	}

	/**
	 * Looks up the component whose id follows '#' inside the renderer's first child and scrolls by
	 * the gap between its coordinates and the current scroll position; without '#' or a match
	 * nothing moves.
	 */
	public static void scrollToAnchor(PageRenderer pageRenderer, String url) {
		int i = url.indexOf("#");
		if (i != -1) {
			String anchor = url.substring(i + 1);
			Container container = (Container) pageRenderer.getComponent(0);

			Component component = Container.getComponentById(anchor, container);
			if (component != null) {

				int coords[] = Container.getCoordsInContainer(component, container);
				pageRenderer.scrollBy(coords[0] - pageRenderer.getScrollX(), coords[1] - pageRenderer.getScrollY());
			}
		}
	}

	/**
	 * Returns at once; PageLoaderThread carries the request.
	 */
	public void loadPageAsync(String target, String command, Hashtable headers, byte[] bytes) {
		PageLoaderThread pageLoaderThread = new PageLoaderThread(this, target, command, headers, bytes);
		pageLoaderThread.start();
	}

	/**
	 * Images accept only status 200; any other status or no response gives null.
	 */
	public Image loadImage(String target) throws InterruptedIOException {
		HttpResponse response = null;
		Image img = null;
		try {

			response = loader.load(target, "GET", null, null, false);
			if (response != null && response.getStatusCode() == 200) {
				byte abyte0[] = null;
				String ContentLength = response.getHeader("Content-Length");
				if (ContentLength != null) {
					int l1 = Integer.parseInt(ContentLength.trim());
					// Example: a declared 40000 bytes needs more than 80000 free bytes, otherwise
					// the thrown Exception is caught below, logged, and null returned.
					if (l1 <= 0 || l1 * 2 > Runtime.getRuntime().freeMemory()) {
						throw new Exception("Not enought memory to load image.");
					}
					abyte0 = new byte[l1];
					InputStream inputstream = response.getInputStream();
					int k1 = 0;
					int l2 = 0;
					// Reads until the declared length is filled or the stream ends; only the l2
					// bytes actually read are decoded.
					while (k1 != -1 && l2 < l1) {
						k1 = inputstream.read(abyte0, l2, l1 - l2);
						if (k1 > 0) {
							l2 += k1;
						}
					}

					// GIF data is not decoded here
					if (response.getContentType().compareTo("image/gif") != 0 && l2 > 0) {
						img = Image.createImage(abyte0, 0, l2);
					}
				} else {
					// Without a length the platform decodes straight from the stream.
					InputStream inputstream = response.getInputStream();
					img = Image.createImage(inputstream);
				}
				return img;
			} else {
				return null;
			}

		} catch (OutOfMemoryError outofmemory) {
			System.gc();
			ErrorHandler.logThrowable(outofmemory, "Browser.loadImage");
			return null;
		} catch (Throwable throwable) {
			// Interruption is passed up to the caller; every other failure is logged and yields
			// null.
			if (throwable instanceof InterruptedIOException) {
				throw (InterruptedIOException) throwable;
			}

			ErrorHandler.logThrowable(throwable, "Browser.loadImage");
			return null;
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (Exception exception) {
				ErrorHandler.logThrowable(exception, "Browser.loadImage");
			}
		}

	}

	/**
	 * Returns null before any page has been parsed.
	 */
	public Image getCachedImage(String s) {
		Image image;
		if (imageCache != null) {
			image = (Image) imageCache.get(s);
		} else {
			image = null;
		}
		return image;
	}

	public void commandAction(Command command, Displayable displayable) {

	}

	public int getPageWidth() {
		if (pageWidthOverride <= 0) {
			return Settings2.getInstance().getDefaultPageWidth();
		} else {
			return pageWidthOverride;
		}
	}

	/**
	 * Passing null restores this browser as the handler; setRequestCallback does the same.
	 */
	public void setPageCallback(CommandHandler handler) {
		if (handler == null) {
			handler = this;
		}
		this.pageCallback = handler;
	}

	public PageLoader getLoader() {
		return loader;
	}

	public void setRequestCallback(PageLoadListener callback) {
		if (callback == null) {
			callback = this;
		}
		this.requestCallback = callback;
	}

	/**
	 * Out-of-memory triggers collection before logging, and the logging is guarded since it may
	 * run out again; an InterruptedIOException, which cancel sends, stays silent; other failures
	 * are logged and shown in a dialog. The busy flag is set in every case.
	 */
	public void onPageLoadFailed(String target, String command, Hashtable headers, Throwable t) {
		if (t instanceof OutOfMemoryError) {
			System.gc();
			try {
				ErrorHandler.logThrowable(t, "Browser.pageLoadFailed");
			} catch (OutOfMemoryError outofmemory) {
				System.gc();
			}
		} else if (!(t instanceof InterruptedIOException)) {
			ErrorHandler.logThrowable(t, "Browser.pageLoadFailed");
			AppController.getInstance().getBrowserScreen().showDialog(StringTable.getString((short) 783),
					StringTable.getString((short) 784) + "\n" + t.getMessage());
		}
		AppController.getInstance().getBrowserScreen().setBusy(true);

	}

	/**
	 * The callback hears of the cancel first, then the loader stops, the page under parse is
	 * marked done, and loadLock waiters are woken.
	 */
	public void cancel() {
		if (requestCallback != null) {
			InterruptedIOException t = new InterruptedIOException("Canceled by user");
			requestCallback.onPageLoadFailed(loader.getCurrentUrl(), "GET", null, t);
		}
		try {
			loader.cancelLoad();
		} catch (Exception exception) {
			ErrorHandler.logThrowable(exception, "Browser.cancel");
		}
		cancelCurrentLoad();
		synchronized (loadLock) {
			loadLock.notifyAll();
		}
	}

	public void cancelCurrentLoad() {
		synchronized (pageLock) {
			if (currentPage != null)
				currentPage.setDone(true);
		}
	}

	/**
	 * Tags are matched lowercase; an unknown tag opens nothing, so its text goes to the enclosing
	 * element.
	 */
	public void onStartTag(String targetString, Hashtable hashTable) {
		String s1 = targetString.toLowerCase();
		Integer classType = (Integer) tagTypes.get(s1);
		if (classType != null) {
			HtmlElement2 htmlItem = createTagHandler(classType);
			// The outermost element inherits the root style from initStyles.
			if (pageStack.size() == 0) {
				htmlItem.copyFrom(defaultStyle);
			}
			htmlItem.loadFrom(s1, this, currentBase, hashTable);
			pushElement(htmlItem);
		}
	}

	/**
	 * Text before any recognized tag, or empty text, is dropped.
	 */
	public void onText(String text) {
		HtmlElement2 htmlItem = peekElement();
		if (htmlItem != null && text.length() > 0) {
			htmlItem.createChild(htmlItem, text, currentBase);
		}
	}

	public void onParseError() {
	}

	/**
	 * An end tag equal to the top element's getInlineStyle value finishes that element and pops
	 * it. When it differs and the tag is known, the top is popped without onResponse and the tag
	 * retried against the next one, until a match or an empty stack; unknown end tags are ignored.
	 */
	public void onEndTag(String s) {
		String s1 = s.toLowerCase();
		HtmlElement2 htmlItem = peekElement();
		if (htmlItem != null && s1.equals(htmlItem.getInlineStyle())) {
			htmlItem.onResponse(this, currentBase);
			popElement();
			// When the stack empties on an element whose value is html, per-page state is dropped.
			if (pageStack.size() == 0 && htmlItem.getInlineStyle().equals("html")) {
				reset();
			}
		} else {
			// unmatched known tag: close the open element and retry
			Integer integer = (Integer) tagTypes.get(s1);
			if (integer != null && htmlItem != null) {
				popElement();
				onEndTag(s1);
			}
		}
	}

	/**
	 * Lowercase tag name to Integer category.
	 */
	private Hashtable tagTypes;
	private Hashtable contentHandlers;
	private boolean cacheEnabled;
	private int maxDepth;

	private Vector pageStack;
	HtmlElement2 defaultStyle;

	private Page currentPage;
	/**
	 * Page the element callbacks build into during a parse; cleared by reset.
	 */
	Page currentBase;

	private int pageWidthOverride;

	PageLoader loader;

	private Hashtable imageCache;

	/**
	 * Lets other classes wait on the lock that loadPage and cancel notify.
	 */
	static Object getLoadLock(Browser browser) {
		return browser.loadLock;
	}

}
