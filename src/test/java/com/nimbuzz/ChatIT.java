package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ChatIT {

	@Test
	public void aliceChatsWithBobWithReceiptsAndChatStates() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitScreen("RosterScreen2");
			openChatWithBob(midlet);
			midlet.keys(Emulator.FIRE);
			assertTrue(bob.toString(), Emulator.await(() -> received(bob, "<composing xmlns='http://jabber.org/protocol/chatstates'/>")));
			midlet.text("hello bob");
			midlet.command("OK");
			assertTrue(bob.toString(), Emulator.await(() -> received(bob, "<body>hello bob</body>", "<request xmlns='urn:xmpp:receipts'/>")));
			server.sendAs("bob", "<message type='chat' to='alice@messenger.example' id='b1'><body>hi alice</body>"
					+ "<active xmlns='http://jabber.org/protocol/chatstates'/><request xmlns='urn:xmpp:receipts'/></message>");
			assertTrue(bob.toString(), Emulator.await(() -> received(bob, "<received id='b1' xmlns='urn:xmpp:receipts'/>")));
			// Back leaves the chat open: the contact list's Go to chats shows it again with its messages
			String messages = "static unnamed.AppController getCurrentScreen roster messageLists 0 size()";
			String shown = midlet.send(messages);
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("RosterScreen2");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.FIRE);
			midlet.awaitScreen("ChatRosterScreen");
			assertEquals(shown, midlet.send(messages));
			assertTrue(shown, Integer.parseInt(shown) >= 2);
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	/** From the contact list (alice, the phone book, the group, Bob): down to Bob, his menu, "Start chat". */
	static void openChatWithBob(Emulator midlet) throws Exception {
		Thread.sleep(2000);
		midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
		midlet.awaitScreen("ChatRosterScreen");
	}

	/** Whether one of the stanzas a session received holds all the parts. */
	static boolean received(List<String> stanzas, String... parts) {
		List<String> copy;
		synchronized (stanzas) {
			copy = new ArrayList<String>(stanzas);
		}
		for (String stanza : copy) {
			boolean all = true;
			for (String part : parts) {
				all &= stanza.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}
}
