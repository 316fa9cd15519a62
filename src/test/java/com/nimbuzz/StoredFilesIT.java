package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class StoredFilesIT {

	@Test
	public void bobBrowsesOpensAndDeletesAFileHeReceived() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		server.storeFile("alice", "plan.txt", null, "meet at eight".getBytes("UTF-8"), "bob");
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("bob", "hunter2");
			midlet.awaitContactList();
			Thread.sleep(2000);
			// Menu, Messages, My files, All: the list of the stored files, then the details of the first
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE,
					Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("FileManagerScreen");
			midlet.keys(Emulator.FIRE);
			Thread.sleep(2000);
			midlet.keys(Emulator.FIRE);
			// Open: the server gives the file's link and the program offers to open it
			midlet.keys(Emulator.FIRE);
			Thread.sleep(2000);
			assertEquals("InfoScreen", midlet.screen());
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("FileManagerScreen");
			// Delete, confirmed
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
			assertTrue(server.getStoredFiles().toString(), Emulator.await(() -> !server.getStoredFiles().get("plan.txt").contains("bob")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
