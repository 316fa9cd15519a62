package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class FileSendIT {

	@Test
	public void aliceSendsAFileOfHerPhoneToBob() throws Exception {
		// a file system root of the phone (MicroEmulator's JSR-75 folder) holding one file
		File roots = new File(System.getProperty("user.home"), ".microemulator/filesystem");
		File root = new File(roots, "it" + System.nanoTime());
		File file = new File(root, "note.txt");
		root.mkdirs();
		Files.write(file.toPath(), "see you at eight".getBytes("UTF-8"));
		List<String> listed = new ArrayList<>();
		for (File f : roots.listFiles()) {
			if (f.isDirectory() && !f.isHidden()) {
				listed.add(f.getName());
			}
		}
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			Thread.sleep(2000);
			// bob's menu: Send file
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("FileManagerScreen");
			Thread.sleep(2000);
			for (int i = 0; i < listed.indexOf(root.getName()); i++) {
				midlet.keys(Emulator.DOWN);
			}
			midlet.keys(Emulator.FIRE);
			Thread.sleep(2000);
			midlet.awaitScreen("FileManagerScreen");
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(2000);
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(server.getStoredFiles().toString(), Emulator.await(() -> server.getStoredFiles().containsKey("note.txt")
					&& server.getStoredFiles().get("note.txt").contains("bob")));
		} finally {
			www.stop(0);
			server.stop();
			file.delete();
			root.delete();
		}
	}
}
