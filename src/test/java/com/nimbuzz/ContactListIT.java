package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ContactListIT {

	@Test
	public void aliceGetsHerContactsAndTellsThemSheIsOnline() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence><status>at work</status></presence>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			assertTrue(bob.toString(), Emulator.await(() -> bob.toString().contains("<presence from='alice@messenger.example/")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
