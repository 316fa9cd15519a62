package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Flurry analytics service: a loopback HTTP endpoint that takes the agent's binary
 * reports at /aar.do, decodes them, keeps them, and answers 200 (what FlurryResponseHandler reads).
 * Run: java stubs/java/stubs/AnalyticsStub.java [port]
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

	public AnalyticsStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/aar.do", exchange -> handle(exchange));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<Report> getReports() {
		return reports;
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
		AnalyticsStub stub = new AnalyticsStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("analytics stand-in on 127.0.0.1:" + stub.getPort());
	}
}
