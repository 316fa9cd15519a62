package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class CameraIT {

	/** The camera (the device stand-in) takes a photo, which is sent to bob through the file store. */
	@Test
	public void alicesPhotoReachesBob() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			Thread.sleep(2000);
			// bob's menu: Send photo; the fire key takes the picture, then the preview
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(1000);
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("FileManagerScreen");
			midlet.keys(Emulator.FIRE);
			Thread.sleep(2000);
			assertEquals("FileManagerScreen", midlet.screen());
			// the left soft key sends it; the upload's dialog closes on the contact list
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
			String name = server.getStoredFiles().keySet().iterator().next();
			assertTrue(name, name.startsWith("NIM") && name.endsWith(".png") && server.getStoredFiles().get(name).contains("bob"));
			try (InputStream in = new URL("http://127.0.0.1:" + server.getBoshPort() + "/files/" + name).openStream()) {
				assertEquals("\u0089PNG", new String(in.readNBytes(4), "ISO-8859-1"));
			}
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
