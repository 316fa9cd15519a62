package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ConnectionTestIT {

	@Test
	public void theServerIsReachedBeforeTheLoginFormIsShown() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.awaitScreen("List");
			assertEquals(0, server.getConnectionCount());
			midlet.select(0);
			midlet.awaitScreen("LoginScreen");
			// the test connection opened the stream and was closed again, without a login
			assertEquals(1, server.getConnectionCount());
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().isEmpty()));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
