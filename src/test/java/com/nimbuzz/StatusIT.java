package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;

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
			midlet.awaitScreen("RosterScreen2");
			assertTrue(Emulator.await(() -> server.getPresences("alice").size() == 1));
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			assertTrue(server.getPresences("alice").toString(), Emulator.await(() -> server.getPresences("alice").toString().contains("<show>away</show>")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
