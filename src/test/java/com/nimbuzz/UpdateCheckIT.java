package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UpdateCheckIT {

	@Test
	public void theConnectionFailureScreenChecksForTheUpdate() throws Exception {
		// the web server of target/www, with a newer version in update.txt
		File www = new File(new File(System.getProperty("midlet.jad")).getParentFile(), "www");
		List<String> requests = new CopyOnWriteArrayList<>();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestURI().toString());
			byte[] body = path.equals("/update.txt") ? "1.0.1\nhttp://127.0.0.1/nimbuzz.jad\n".getBytes(StandardCharsets.UTF_8)
					: new File(www, path).isFile() ? Files.readAllBytes(new File(www, path).toPath()) : new byte[0];
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try (Emulator midlet = Emulator.start(Emulator.servers(closedPort, closedPort, web.getAddress().getPort()))) {
			midlet.awaitScreen("List");
			midlet.select(0);
			// no connection to the server could be opened: the failure screen offers the update check
			Thread.sleep(5000);
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, "static unnamed.AppController getInstance getDisplay() getCurrent() message")
					.startsWith("No network connection could be opened.")));
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			assertTrue(requests.toString(), Emulator.await(() -> requests.contains("/update.txt?version=1.0.0")));
			midlet.awaitScreen("InfoScreen");
		} finally {
			web.stop(0);
		}
	}
}
