package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class InboxIT {

	@Test
	public void aliceReadsBobsMessageAndSendsOne() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			assertTrue(Emulator.await(() -> ChatIT.received(bob, "<presence from='alice@messenger.example/")));
			server.sendAs("bob", "<message to='alice@messenger.example'><body>see my note</body></message>");
			server.sendAs("bob", "<message to='alice@messenger.example'><body>and this one</body></message>");
			Thread.sleep(2000);
			// the new messages are listed from the notification of the contact list; a message goes back to the list,
			// the list to the contact list
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("List");
			midlet.select(0);
			midlet.awaitScreen("ContactGroupForm");
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("List");
			midlet.command("Back");
			midlet.awaitScreen("RosterScreen2");
			// Bob's menu, "Send message"
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.text("a note for bob");
			midlet.command("OK");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "type='normal'", "<body>a note for bob</body>")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
