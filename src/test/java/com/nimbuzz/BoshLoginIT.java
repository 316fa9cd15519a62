package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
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
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(settings)) {
			midlet.login("alice", "secret");
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().toString().matches(".*alice@messenger.example/\\S+ bosh.*")));
			midlet.awaitScreen("RosterScreen2");
			// log out: the server ends the BOSH session at once
			LogoutExitIT.logOut(midlet);
			assertTrue(server.getSessions().toString(), Emulator.await(() -> !server.getSessions().toString().contains("alice")));
			// logged in again, alice gets what bob sends her then: her client confirms it, and her chat holds it
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
			assertTrue(server.getSessions().toString(), Emulator.await(() -> server.getSessions().toString().contains("alice")));
			server.sendAs("bob", "<message type='chat' to='alice@messenger.example' id='b1'><body>hi again</body><request xmlns='urn:xmpp:receipts'/></message>");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "<received id='b1' xmlns='urn:xmpp:receipts'/>")));
			Thread.sleep(2000);
			midlet.keys(Emulator.SOFT_LEFT, Emulator.FIRE);
			midlet.awaitScreen("ChatRosterScreen");
			assertEquals("hi again", midlet.send("static unnamed.AppController getCurrentScreen roster messageLists 0 1 text"));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
