package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class GroupChatIT {

	@Test
	public void aliceCreatesARoomAndTalksWithBobThere() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitScreen("RosterScreen2");
			// Menu, the chat rooms submenu, "create a chat room"
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT,
					Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("ChatRoomScreen");
			// without a name, the notice asks for one; its OK shows the form again
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("InfoScreen");
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("ChatRoomScreen");
			midlet.keys(Emulator.FIRE);
			midlet.text("party");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("ChatRosterScreen");
			server.sendAs("bob", "<presence to='party@conference.messenger.example/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "from='party@conference.messenger.example/alice'")));
			midlet.keys(Emulator.FIRE);
			midlet.text("hello room");
			midlet.command("OK");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "type='groupchat'",
					"from='party@conference.messenger.example/alice'", "<body>hello room</body>")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
