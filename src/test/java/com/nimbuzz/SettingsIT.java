package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class SettingsIT {

	@Test
	public void theDisplayPicturesChoiceIsStoredAndApplied() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			assertEquals("true", midlet.send("static unnamed.SessionController getConfig showAvatars"));
			openSettings(midlet);
			// settings: Help, Communities, Account, Display and fonts, Connection, Camera, Display pictures
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("SettingsScreen");
			// Show, Hide; OK
			midlet.keys(Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
			midlet.awaitScreen("AccountScreen");
			assertEquals("false", midlet.send("static unnamed.Database loadSettings showAvatars"));
			assertEquals("false", midlet.send("static unnamed.SessionController isNotifyEnabled"));
			// and shown again
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("SettingsScreen");
			midlet.keys(Emulator.FIRE, Emulator.SOFT_LEFT);
			midlet.awaitScreen("AccountScreen");
			assertEquals("true", midlet.send("static unnamed.Database loadSettings showAvatars"));
			assertEquals("true", midlet.send("static unnamed.SessionController isNotifyEnabled"));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	/** Help after Check for update: the session takes the token answer, and the browser opens the home page with it. */
	@Test
	public void helpAfterTheUpdateCheckOpensTheBrowser() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		Map<String, String> settings = Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort());
		settings.put("Nimbuzz-Browser-URL", "http://127.0.0.1:" + www.getAddress().getPort() + "/browser/index.html");
		try (Emulator midlet = Emulator.start(settings)) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			openSettings(midlet);
			// from Help up past Languages to Check for update: "up-to-date", OK
			midlet.keys(Emulator.UP, Emulator.UP, Emulator.FIRE);
			midlet.awaitScreen("InfoScreen");
			assertTrue(midlet.send("static unnamed.AppController getCurrentScreen message").contains("up-to-date"));
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("AccountScreen");
			// Help
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("BrowserScreen");
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	@Test
	public void aMediumTextSizeAfterAClosedChatBringsBackTheSettings() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			ChatIT.openChatWithBob(midlet);
			// chat menu: Send smiley, Send template, Send file, Send photo, Open link, Close
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("RosterScreen2");
			openSettings(midlet);
			// Display and fonts: the contact list's Small, Medium; OK
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("SettingsScreen");
			midlet.keys(Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
			midlet.awaitScreen("AccountScreen");
			assertEquals("2", midlet.send("static unnamed.Database loadSettings layout"));
			// the settings take keys again
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("SettingsScreen");
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	/** From the contact list, the main menu's Settings: the settings list. */
	static void openSettings(Emulator midlet) throws Exception {
		// menu: Add contact, Refresh contact list, Show, Search contacts, View, Messages, Browser, Settings
		midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
				Emulator.DOWN, Emulator.DOWN, Emulator.SOFT_LEFT);
		midlet.awaitScreen("AccountScreen");
	}
}
