package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class CommunityAccountIT {

	@Test
	public void aliceAddsHerSkypeAccount() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			midlet.keys(Emulator.SOFT_LEFT);
			for (int i = 0; i < 7; i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE);
			midlet.awaitScreen("AccountScreen");
			midlet.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(1000);
			midlet.keys(Emulator.FIRE);
			midlet.text("alice.skype");
			midlet.command("OK");
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			midlet.text("pw");
			midlet.command("OK");
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(server.getGateways("alice").toString(), Emulator.await(() -> "alice.skype".equals(server.getGateways("alice").get("skype"))));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
