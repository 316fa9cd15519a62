package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class AlertsIT {

	/** The "New message" alert is set to a volume of 40; bob's message then starts its sound at that volume. */
	@Test
	public void aMessageStartsTheAlertAtItsVolume() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			SettingsIT.openSettings(midlet);
			// settings: Help, Communities, Account, Display and fonts, Connection, Camera, Display pictures, Templates,
			// Notifications; then New message: its volume from 70 down to 40, OK
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
					Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			midlet.awaitScreen("SettingsScreen");
			midlet.keys(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.SOFT_LEFT);
			midlet.awaitScreen("AccountScreen");
			assertEquals("40", midlet.send("static unnamed.SessionController getConfig thumbHeight"));
			Thread.sleep(1000);
			int before = midlet.output().length();
			server.openSession("bob");
			server.sendAs("bob", "<message type='chat' to='alice@messenger.example' id='a1'><body>hello</body></message>");
			assertTrue(midlet.output(), Emulator.await(() -> midlet.output().substring(before).contains("media: audio/x-wav started at volume 40")));
			assertEquals("AccountScreen", midlet.screen());
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
