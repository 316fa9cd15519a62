package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class CameraIT {

	/** The host has no camera (MicroEmulator makes no capture player): the program says so and sends nothing. */
	@Test
	public void sendPhotoWithoutACameraSendsNothing() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitScreen("RosterScreen2");
			Thread.sleep(4000);
			// bob's menu: Send photo, then the fire key (take the picture) and the left soft key
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(1000);
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("FileManagerScreen");
			midlet.keys(Emulator.FIRE, Emulator.SOFT_LEFT);
			Thread.sleep(2000);
			assertEquals("FileManagerScreen", midlet.screen());
			assertTrue(server.getStoredFiles().toString(), server.getStoredFiles().isEmpty());
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
