package com.nimbuzz;

import static org.junit.Assert.assertEquals;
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
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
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
			// a chat with Bob after the room's, shown
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitContactList();
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			midlet.awaitScreen("ChatRosterScreen");
			// Bob writes 25 lines in the room, the first with a link, then leaves it and comes back: the room's chat,
			// behind Bob's, drops its oldest lines for the notices
			String chat = "static unnamed.ChatRosterScreen getRoster ";
			String room = "party@conference.messenger.example";
			for (int i = 0; i < 25; i++) {
				server.sendAs("bob", "<message type='groupchat' to='" + room + "'><body>" + (i == 0 ? "see http://www.example.com" : "line " + i) + "</body></message>");
			}
			server.sendAs("bob", "<presence type='unavailable' to='" + room + "/bob'/>");
			server.sendAs("bob", "<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, chat + "messageLists 0 49 text").equals("[GROUP]bob has joined.")));
			assertEquals("[GROUP]bob has left the chat room.", midlet.send(chat + "messageLists 0 48 text"));
			// the menu's Chat rooms, "Clear my chat rooms": Bob's chat stays, and shows him typing
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("RosterScreen2");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
			for (int i = 0; i < 5; i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE);
			midlet.awaitScreen("RosterScreen2");
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, chat + "items size()").equals("1")));
			server.sendAs("bob", "<message type='chat' to='alice@messenger.example'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, chat + "messageLists 0 size()").equals("1")));
			assertEquals("[CHATSTATE]bob is typing...", midlet.send(chat + "messageLists 0 0 text"));
			midlet.keys(Emulator.SOFT_LEFT, Emulator.FIRE);
			midlet.awaitScreen("ChatRosterScreen");
			assertEquals("bob@messenger.example", midlet.send(chat + "currentItem getJid()"));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	@Test
	public void aliceShowsHerGroupThenStartsAGroupChatWithIt() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		// alice's other client has put bob into her group "work"
		server.openSession("alice");
		server.sendAs("alice", "<iq type='set' id='g1'><query xmlns='jabber:iq:roster'>"
				+ "<item jid='bob@messenger.example' name='bob'><group>work</group></item></query></iq>");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence><c xmlns='http://jabber.org/protocol/caps' node='nimbuzz:caps' ver='1' ext='groupchat-v1'/></presence>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// the group row, then "work" (after "All") and its first entry, "Show work"
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("ContactGroupScreen");
			midlet.keys(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			midlet.awaitScreen("RosterScreen2");
			assertEquals("work", midlet.send("static unnamed.SessionController getActiveGroup name"));
			server.sendAs("bob", "<iq type='get' id='r1' to='conference.messenger.example'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "id='r1'", "<query xmlns='http://jabber.org/protocol/disco#items'/>")));
			// the group row is "work" now: "work", "Contact group", "Start group chat"
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("ContactGroupScreen");
			midlet.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			midlet.awaitScreen("ChatRosterScreen");
			String room = "_groupchat_alice_0_@conference.messenger.example";
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "from='" + room + "'", "<invite from='alice@messenger.example/")));
			server.sendAs("bob", "<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			Thread.sleep(1000);
			midlet.keys(Emulator.FIRE);
			midlet.text("hello bob");
			midlet.command("OK");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "type='groupchat'", "from='" + room + "/alice'", "<body>hello bob</body>")));
			server.sendAs("bob", "<message type='groupchat' to='" + room + "'><body>hi alice</body></message>");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "from='" + room + "/bob'", "<body>hi alice</body>")));
			assertEquals("ChatRosterScreen", midlet.screen());
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
