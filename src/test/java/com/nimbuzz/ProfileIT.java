package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ProfileIT {

	@Test
	public void aliceSetsHerNicknameAndPersonalMessage() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// Me → Edit profile: the personal message and the nickname
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("EntryFormScreen");
			midlet.keys(Emulator.FIRE);
			midlet.text("Feeling fine");
			midlet.command("OK");
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			midlet.text("Ally");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("EntryFormScreen");
			assertEquals("5", midlet.send("static unnamed.AppController getCurrentScreen mode"));
			assertTrue(server.getPresences("alice").toString(), Emulator.await(() -> server.getPresences("alice").toString()
					.contains("<status>Feeling fine</status>")));
			assertTrue(bob.toString(), bob.toString().contains("<status>Feeling fine</status>"));
			server.sendAs("bob", "<iq type='get' id='p1' to='alice@messenger.example'><query xmlns='nimbuzz:profile'/></iq>");
			assertTrue(bob.toString(), Emulator.await(() -> bob.toString().matches("(?s).*id='p1'.*<nickname>Ally</nickname><status>Feeling fine</status>.*")));
			// back to the contact list, and the form again: it holds what was saved, and saving it keeps that
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("RosterScreen2");
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("EntryFormScreen");
			assertEquals("2", midlet.send("static unnamed.AppController getCurrentScreen mode"));
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(bob.toString(), Emulator.await(() -> bob.toString().split("Ally</nick><status>Feeling fine</status>", -1).length == 3));
			assertEquals("5", midlet.send("static unnamed.AppController getCurrentScreen mode"));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	@Test
	public void aliceSavesHerProfileAfterSendingAFileAndFollowsBobsNicknames() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		File card = new File(home, ".microemulator/filesystem/MemoryCard");
		card.mkdirs();
		Files.copy(new File("stubs/card/photo.png").toPath(), new File(card, "photo.png").toPath());
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence><nick xmlns='http://jabber.org/protocol/nick'>Bobby</nick></presence>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()), home)) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			Thread.sleep(1000);
			String bobsName = "static unnamed.SessionController getAllContacts 0 getDisplayName()";
			assertEquals("Bobby", midlet.send(bobsName));
			server.sendAs("bob", "<presence><nick xmlns='http://jabber.org/protocol/nick'>Bob2</nick></presence>");
			assertTrue(Emulator.await(() -> {
				try {
					return midlet.send(bobsName).equals("Bob2");
				} catch (Exception e) {
					return false;
				}
			}));
			// bob's menu: Send file, the card, its picture, Send
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.pickCardPicture();
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(Emulator.await(() -> server.getStoredFiles().containsKey("photo.png")));
			midlet.awaitScreen("RosterScreen2");
			// then Me → Edit profile, a new personal message: it reaches bob
			midlet.keys(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("EntryFormScreen");
			midlet.keys(Emulator.FIRE);
			midlet.text("home again");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(bob.toString(), Emulator.await(() -> bob.toString().contains("<status>home again</status>")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
