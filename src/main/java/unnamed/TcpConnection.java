package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

class TcpConnection implements XmlHandler, Runnable {
	private StreamConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;
	private XmlParser parser = null;
	private PacketDispatcher dispatcher = null;
	private Stack stanzaStack = null;
	private String domain = null;
	private Thread reader = null;
	private boolean closed = false;
	private boolean lost = false;

	TcpConnection(String host, int port, ServerConnectionController listener) throws IOException {
		this.domain = listener.getDomain();
		this.connection = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
		this.input = connection.openInputStream();
		this.output = connection.openOutputStream();
		this.stanzaStack = new Stack();
		this.dispatcher = new PacketDispatcher(listener);
		this.parser = new XmlParser(this);
		sendHeader();
		this.reader = new Thread(this);
		this.reader.start();
	}

	private void sendHeader() throws IOException {
		XmlElement header = new XmlElement("stream:stream");
		header.setAttribute("to", domain);
		header.setAttribute("xmlns", "jabber:client");
		header.setAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		header.setAttribute("version", "1.0");
		write("<?xml version='1.0'?>" + header.toString());
	}

	// SASL restart: a new stream on the same socket
	void restart() throws IOException {
		synchronized (stanzaStack) {
			stanzaStack.removeAllElements();
		}
		sendHeader();
	}

	void send(XmlElement element) throws IOException {
		write(element.toString());
	}

	synchronized void write(String raw) throws IOException {
		byte[] data = raw.getBytes("UTF-8");
		output.write(data);
		output.flush();
		SessionController.getInstance().addBytesSent(data.length);
	}

	void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			write("</stream:stream>");
		} catch (Throwable e) {
		}
		parser.stop();
		dispatcher.stop();
		try {
			input.close();
		} catch (Throwable e) {
		}
		try {
			output.close();
		} catch (Throwable e) {
		}
		try {
			connection.close();
		} catch (Throwable e) {
		}
	}

	public void run() {
		try {
			parser.parse(new InputStreamReader(input, "UTF-8"));
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "TcpConnection.run()");
		} catch (Throwable e) {
			if (!closed) {
				ErrorHandler.logThrowable(e, "TcpConnection.run()");
			}
		}
		connectionLost();
	}

	// reports the end of the stream once, unless the client closed it
	private void connectionLost() {
		if (!closed && !lost) {
			lost = true;
			parser.stop();
			dispatcher.disconnect();
		}
	}

	public void onStartTag(String name, Hashtable attributes) {
		if (name.equals("stream:stream")) {
			return;
		}
		XmlElement element;
		if (name.equals("message")) {
			element = new MessageStanza(attributes);
		} else if (name.equals("iq")) {
			element = new IqStanza(attributes);
		} else if (name.equals("presence")) {
			element = new PresenceStanza(attributes);
		} else {
			element = new XmlElement(name, attributes);
		}
		synchronized (stanzaStack) {
			stanzaStack.push(element);
		}
	}

	public void onText(String text) {
		synchronized (stanzaStack) {
			if (!stanzaStack.empty()) {
				((XmlElement) stanzaStack.peek()).setText(text);
			}
		}
	}

	public void onEndTag(String name) {
		if (name.equals("stream:stream")) {
			connectionLost();
			return;
		}
		XmlElement done = null;
		synchronized (stanzaStack) {
			if (stanzaStack.empty()) {
				return;
			}
			XmlElement child = (XmlElement) stanzaStack.pop();
			if (stanzaStack.empty()) {
				done = child;
			} else {
				((XmlElement) stanzaStack.peek()).addChild(child);
			}
		}
		if (done != null) {
			dispatcher.enqueue(done);
		}
	}

	public void onParseError() {
		connectionLost();
	}
}
