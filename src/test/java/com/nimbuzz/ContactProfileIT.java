package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ContactProfileIT {

	@Test
	public void aliceRenamesBobInHisProfile() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// bob, the last row of the contact list, and his menu
			midlet.keys(Emulator.RIGHT, Emulator.FIRE);
			for (int i = 0; i < 6; i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE, Emulator.FIRE);
			midlet.awaitScreen("AccountFormScreen");
			midlet.keys(Emulator.FIRE);
			midlet.text("bobby");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(server.getRoster("alice").toString(), Emulator.await(() -> server.getRoster("alice").toString()
					.equals("[<item jid='bob@messenger.example' name='bobby' subscription='both'/>]")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
