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
			midlet.awaitContactList();
			openChatWithBob(midlet);
			midlet.keys(Emulator.FIRE);
			assertTrue(bob.toString(), Emulator.await(() -> received(bob, "<composing xmlns='http://jabber.org/protocol/chatstates'/>")));
			midlet.text("hello bob");
			midlet.command("OK");
			assertTrue(bob.toString(), Emulator.await(() -> received(bob, "<body>hello bob</body>", "<request xmlns='urn:xmpp:receipts'/>")));
			server.sendAs("bob", "<message type='chat' to='alice@messenger.example' id='b1'><body>hi alice</body>"
					+ "<active xmlns='http://jabber.org/protocol/chatstates'/><request xmlns='urn:xmpp:receipts'/></message>");
			assertTrue(bob.toString(), Emulator.await(() -> received(bob, "<received id='b1' xmlns='urn:xmpp:receipts'/>")));
			// a link that starts with http://www. is one link of the chat
			server.sendAs("bob", "<message type='chat' to='alice@messenger.example'><body>see http://www.example.com</body></message>");
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, "static unnamed.ChatRosterScreen getRoster currentMessages() 0")
					.equals("http://www.example.com")));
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

	@Test
	public void aliceGoesOnChattingWithCarolAfterDeletingBobWhoseChatCameFirst() throws Exception {
		deleteBobWhileChattingWithCarol(false);
	}

	@Test
	public void aliceGoesOnChattingWithCarolAfterDeletingBobWhoseChatIsShown() throws Exception {
		deleteBobWhileChattingWithCarol(true);
	}

	/** Chats with Bob and Carol, in that order or the other, the second one shown; Bob is deleted, Carol types and writes. */
	private static void deleteBobWhileChattingWithCarol(boolean carolFirst) throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		server.addFriends("alice", "carol");
		server.openSession("alice");
		server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		server.openSession("carol");
		server.sendAs("carol", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// the rows: alice, the phone book, a row for each open chat, the group, Bob, Carol; a contact's menu, "Start chat"
			int[] rows = carolFirst ? new int[] {4, 4} : new int[] {3, 5};
			for (int chats = 0; chats < 2; chats++) {
				if (chats == 1) {
					midlet.keys(Emulator.SOFT_RIGHT);
					midlet.awaitContactList();
				}
				for (int i = 0; i < rows[chats]; i++) {
					midlet.keys(Emulator.DOWN);
				}
				midlet.keys(Emulator.FIRE, Emulator.FIRE);
				midlet.awaitScreen("ChatRosterScreen");
			}
			// alice's other client deletes Bob: the chat screen stays, with Carol's chat
			server.sendAs("alice", "<iq type='set' id='d1'><query xmlns='jabber:iq:roster'><item jid='bob@messenger.example' subscription='remove'/></query></iq>");
			String chat = "static unnamed.ChatRosterScreen getRoster ";
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, chat + "items size()").equals("1")));
			assertEquals("ChatRosterScreen", midlet.screen());
			// Carol types, then writes: her chat shows that she is typing, then her message; Back, and Go to chats shows it
			server.sendAs("carol", "<message type='chat' to='alice@messenger.example'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, chat + "messageLists 0 size()").equals("1")));
			assertEquals("[CHATSTATE]carol is typing...", midlet.send(chat + "messageLists 0 0 text"));
			server.sendAs("carol", "<message type='chat' to='alice@messenger.example'><body>still there?</body></message>");
			assertTrue(Emulator.await(() -> ConnectionTestIT.value(midlet, chat + "messageLists 0 1 text").equals("still there?")));
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("RosterScreen2");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.FIRE);
			midlet.awaitScreen("ChatRosterScreen");
			assertEquals("carol@messenger.example", midlet.send(chat + "currentItem getJid()"));
			assertEquals("still there?", midlet.send(chat + "messageLists 0 1 text"));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	/** From the contact list (alice, the phone book, the group, Bob): down to Bob, his menu, "Start chat". */
	static void openChatWithBob(Emulator midlet) throws Exception {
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
