package unnamed;

import java.util.Vector;

class HttpTransport implements Runnable {
	private static HttpTransport instance = null;

	private ServerConnectionController server = null;
	private BoshStream stream = null;
	private Vector outgoingQueue = new Vector();
	private Thread pollThread = null;
	private boolean running = false;
	private boolean paused = false;
	private boolean loginPhase = true;

	private HttpTransport(ServerConnectionController server) {
		this.server = server;
	}

	public static HttpTransport getInstance(ServerConnectionController server) {
		if (instance == null) {
			instance = new HttpTransport(server);
		}
		return instance;
	}

	boolean isRunning() {
		return running;
	}

	// opens a BOSH session to 'to' at the url and starts polling it
	void connect(String to, String url) {
		if (stream != null) {
			disconnect();
		}
		synchronized (outgoingQueue) {
			outgoingQueue.removeAllElements();
		}
		paused = false;
		loginPhase = true;
		stream = new BoshStream(to, url, server);
		running = true;
		pollThread = new Thread(this);
		pollThread.start();
	}

	void enqueue(XmlElement stanza) {
		synchronized (outgoingQueue) {
			outgoingQueue.addElement(stanza);
			outgoingQueue.notify();
		}
	}

	// SASL restart of the stream inside the BOSH session
	void restart() {
		if (stream != null) {
			stream.restartStream();
		}
	}

	void disconnect() {
		running = false;
		pollThread = null;
		synchronized (outgoingQueue) {
			outgoingQueue.removeAllElements();
			outgoingQueue.notify();
		}
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}

	// the other transport took over: no more polling
	void pause() {
		paused = true;
		synchronized (outgoingQueue) {
			outgoingQueue.notify();
		}
	}

	// the session is up: from now on poll at the interval the server asked for
	void stop() {
		loginPhase = false;
	}

	private long interval() {
		BoshStream s = stream;
		long poll = s == null ? 1000L : s.getPollingInterval();
		return loginPhase && poll > 1000L ? 1000L : poll;
	}

	public void run() {
		Thread current = Thread.currentThread();
		long lastRequest = System.currentTimeMillis();
		try {
			while (running && current == pollThread) {
				XmlElement body = null;
				synchronized (outgoingQueue) {
					long wait = interval() - (System.currentTimeMillis() - lastRequest);
					if (outgoingQueue.isEmpty() && wait > 0) {
						outgoingQueue.wait(wait);
					}
					if (!running || current != pollThread) {
						break;
					}
					if (paused) {
						outgoingQueue.wait(1000L);
						continue;
					}
					if (!outgoingQueue.isEmpty() || System.currentTimeMillis() - lastRequest >= interval()) {
						body = XmppBuilder.buildHttpBindWrapper();
						while (!outgoingQueue.isEmpty()) {
							body.addChild((XmlElement) outgoingQueue.elementAt(0));
							outgoingQueue.removeElementAt(0);
						}
					}
				}
				BoshStream s = stream;
				if (body != null && s != null) {
					lastRequest = System.currentTimeMillis();
					s.sendStanza(body, false);
				}
			}
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "HttpTransport.run()");
		} catch (Throwable e) {
			ErrorHandler.logThrowable(e, "HttpTransport.run()");
			server.getCallback().stop(false);
		}
	}
}
