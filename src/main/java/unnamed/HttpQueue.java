package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Sends HttpRequests one after another on a background thread and hands each answer to its callback. */
public class HttpQueue implements Runnable {

	private static HttpQueue instance;

	private final Vector requests = new Vector();
	private Thread worker;
	private boolean keepAlive;

	public static synchronized HttpQueue getInstance() {
		if (instance == null) {
			instance = new HttpQueue();
		}
		return instance;
	}

	public void enqueue(final HttpRequest request) {
		if (request.async) {
			new Thread(new Runnable() {
				public void run() {
					execute(request);
				}
			}).start();
			return;
		}
		synchronized (this) {
			requests.addElement(request);
			if (worker == null) {
				worker = new Thread(this);
				worker.start();
			}
			notify();
		}
	}

	/** Drops the requests that have not been sent yet, but for the last one asked (a closing stream's last body): it still goes out, its answer unread. */
	public synchronized void clear() {
		HttpRequest last = requests.isEmpty() ? null : (HttpRequest) requests.lastElement();
		requests.removeAllElements();
		if (last != null) {
			last.callback = null;
			requests.addElement(last);
		}
		keepAlive = false;
		notify();
	}

	public void run() {
		while (true) {
			HttpRequest request;
			synchronized (this) {
				while (requests.isEmpty() && keepAlive) {
					try {
						wait();
					} catch (InterruptedException ex) {
						keepAlive = false;
					}
				}
				if (requests.isEmpty()) {
					worker = null;
					return;
				}
				request = (HttpRequest) requests.elementAt(0);
				requests.removeElementAt(0);
				keepAlive = request.keepAlive;
			}
			execute(request);
		}
	}

	private void execute(HttpRequest request) {
		HttpConnection connection = null;
		HttpResponse2 response = null;
		try {
			connection = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, true);
			connection.setRequestMethod(request.method);
			for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				connection.setRequestProperty(name, (String) request.headers.get(name));
			}
			if (request.body != null) {
				OutputStream out = connection.openOutputStream();
				out.write(request.body);
				out.close();
			}
			response = new HttpResponse2(connection, request);
		} catch (Throwable t) {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException ex) {
			}
			if (request.callback != null) {
				request.callback.onFailure(t);
			}
			return;
		}
		if (request.callback != null) {
			request.callback.onResponse(request, response);
		} else {
			response.release();
		}
	}
}
