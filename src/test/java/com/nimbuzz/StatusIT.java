package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class StatusIT {

	@Test
	public void aliceSetsHerselfAway() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			assertTrue(Emulator.await(() -> server.getPresences("alice").size() == 1));
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			assertTrue(server.getPresences("alice").toString(), Emulator.await(() -> server.getPresences("alice").toString().contains("<show>away</show>")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	@Test
	public void aliceGoesInvisibleAndOnlineAgainAfterARoomsParticipants() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// a new room, its participants, back, and leave it
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT,
					Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("ChatRoomScreen");
			midlet.keys(Emulator.FIRE);
			midlet.text("party");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("ChatRosterScreen");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(1000);
			midlet.keys(Emulator.SOFT_RIGHT, Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("RosterScreen2");
			// the own row, still selected: Me → Status → Invisible, its notice's OK, then Online: bob sees alice go and come back
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("InfoScreen");
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
			String gone = "<presence from='alice@messenger.example/";
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, gone, "type='unavailable'")));
			int before = bob.toString().split(gone, -1).length;
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.FIRE);
			assertTrue(bob.toString(), Emulator.await(() -> bob.toString().split(gone, -1).length > before));
			assertEquals("RosterScreen2", midlet.screen());
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
