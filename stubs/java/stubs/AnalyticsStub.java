package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Flurry analytics service: a loopback HTTP endpoint that takes the agent's binary
 * reports at /aar.do, decodes them, keeps them, and answers 200 (what FlurryResponseHandler reads).
 * Given a directory, it is also the browser's web server: it serves the directory's files and answers a
 * form sent to /echo (GET query or POST url-encoded body) with a page listing the submitted values.
 * Run: java stubs/java/stubs/AnalyticsStub.java [port [www-directory]]
 */
public class AnalyticsStub {

	/** One decoded agent report. */
	public static class Report {
		public String apiKey, versionName, deviceId;
		public long time, firstSessionStart, sessionStart;
		public final List<String> properties = new ArrayList<String>();
		public final List<String> sessions = new ArrayList<String>();

		public String toString() {
			return "analytics report: key=" + apiKey + " version=" + versionName + " device=" + deviceId
					+ " properties=" + properties.size() / 2 + " sessions=" + sessions;
		}
	}

	private final HttpServer server;
	private final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> submissions = Collections.synchronizedList(new ArrayList<String>());

	public AnalyticsStub(int port) throws IOException {
		this(port, null);
	}

	public AnalyticsStub(int port, File www) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/aar.do", exchange -> handle(exchange));
		if (www != null) {
			server.createContext("/echo", exchange -> echo(exchange));
			server.createContext("/", exchange -> serve(exchange, www));
		}
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<Report> getReports() {
		return reports;
	}

	/** The web requests, as "METHOD path". */
	public List<String> getRequests() {
		return requests;
	}

	/** The forms sent to /echo, as "METHOD name=value&...". */
	public List<String> getSubmissions() {
		return submissions;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
			} else {
				Report report = decode(readAll(exchange.getRequestBody()));
				reports.add(report);
				System.out.println(report);
			}
		} catch (IOException ex) {
			status = 400;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private void serve(HttpExchange exchange, File root) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + path);
		System.out.println("www: " + exchange.getRequestMethod() + " " + path);
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor" : name.endsWith(".txt") ? "text/plain"
				: "application/octet-stream";
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void echo(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String form = "POST".equals(method) ? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		form = form == null ? "" : form;
		requests.add(method + " /echo");
		submissions.add(method + " " + form);
		System.out.println("www: form " + method + " " + form);
		StringBuilder page = new StringBuilder("<html><head><title>Echo</title></head><body><h1>Echo</h1>\n");
		page.append("<p>").append(method).append("</p>\n");
		for (String pair : form.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				page.append("<p>").append(escape(key)).append(" = ").append(escape(value)).append("</p>\n");
			}
		}
		page.append("<p><a href=\"/browser/index.html\">Home</a></p></body></html>\n");
		byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Decodes the layout FlurryAgent.buildReport writes, with the session records closeSession appends. */
	static Report decode(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
		if (in.readShort() != 5 || in.readShort() != 5 || in.readShort() != 8) {
			throw new IOException("unknown report format");
		}
		Report r = new Report();
		r.time = in.readLong();
		r.apiKey = in.readUTF();
		r.versionName = in.readUTF();
		r.deviceId = in.readUTF();
		r.firstSessionStart = in.readLong();
		r.sessionStart = in.readLong();
		for (int n = in.readShort() * 2; n > 0; n--) {
			r.properties.add(in.readUTF());
		}
		for (int n = in.readShort(); n > 0; n--) {
			StringBuilder session = new StringBuilder(in.readUTF());
			in.readLong();
			session.append(" length=").append(in.readLong());
			in.readUTF();
			in.readBoolean();
			for (int counts = in.readShort(); counts > 0; counts--) {
				session.append(' ').append(in.readUTF()).append('=').append(in.readInt());
			}
			for (int events = in.readShort(); events > 0; events--) {
				in.readUTF();
				for (int params = in.readShort(); params > 0; params--) {
					in.readUTF();
					in.readUTF();
				}
			}
			in.readBoolean();
			in.readInt();
			for (int errors = in.readShort(); errors > 0; errors--) {
				in.readLong();
				in.readUTF();
				in.readUTF();
				in.readUTF();
			}
			r.sessions.add(session.toString());
		}
		if (in.available() != 0) {
			throw new IOException("trailing bytes in report");
		}
		return r;
	}

	public static void main(String[] args) throws IOException {
		AnalyticsStub stub = new AnalyticsStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? new File(args[1]) : null);
		System.out.println("analytics stand-in on 127.0.0.1:" + stub.getPort());
	}
}
