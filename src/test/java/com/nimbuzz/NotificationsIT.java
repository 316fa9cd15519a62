package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class NotificationsIT {

	@Test
	public void aliceIsToldOfBobsChatAndOpensIt() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			assertTrue(Emulator.await(() -> ChatIT.received(bob, "<presence from='alice@messenger.example/")));
			server.sendAs("bob", "<message type='chat' to='alice@messenger.example' id='n1'><body>are you there?</body></message>");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "<received id='n1'")));
			Thread.sleep(2000);
			// the right soft key takes the notification of the new chat to the chats
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("ChatRosterScreen");
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
