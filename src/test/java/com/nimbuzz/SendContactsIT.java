package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class SendContactsIT {

	@Test
	public void aliceSendsCarolToBob() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		server.addFriends("alice", "carol");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// Bob's menu, "Manage contact", its third entry: the other contacts to send him
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			for (int i = 0; i < 6; i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("AccountFormScreen");
			midlet.keys(Emulator.FIRE, Emulator.SOFT_LEFT);
			midlet.awaitScreen("InfoScreen");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "<x xmlns='http://jabber.org/protocol/rosterx'><item name='carol' jid='carol@messenger.example' action='add'/>")));
			// the notice closes, and with it the list
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
