package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class UpdateCheckIT {

	@Test
	public void theFailedLoginScreenChecksForTheUpdate() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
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
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), web.getAddress().getPort()))) {
			midlet.awaitScreen("List");
			midlet.select(0);
			midlet.awaitScreen("LoginScreen");
			midlet.keys(Emulator.FIRE);
			midlet.text("alice");
			midlet.command("OK");
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			midlet.text("wrong");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			Thread.sleep(3000);
			// the "Check for update" link of the failure screen
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			assertTrue(requests.toString(), Emulator.await(() -> requests.contains("/update.txt?version=1.0.0")));
			midlet.awaitScreen("InfoScreen");
		} finally {
			web.stop(0);
			server.stop();
		}
	}
}
