package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class BoshLoginIT {

	@Test
	public void aliceLogsInOverBoshWhenTcpIsRefused() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Map<String, String> settings = Emulator.servers(closedPort, server.getBoshPort(), www.getAddress().getPort());
		try (Emulator midlet = Emulator.start(settings)) {
			midlet.login("alice", "secret");
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().size() == 1
					&& server.getSessions().get(0).matches("alice@messenger.example/\\S+ bosh")));
			midlet.awaitScreen("RosterScreen2");
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
