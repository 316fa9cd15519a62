package com.nimbuzz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ReceivedSoundIT {

	/** A sound the browser can't show is saved to the memory card under its own name; the dialog's OK closes the wait. */
	@Test
	public void bobOpensASoundAliceSentAndItIsSavedToHisCard() throws Exception {
		// the phone's memory card, a root of MicroEmulator's file system under the phone's own user.home
		File home = Files.createTempDirectory("phone").toFile();
		File card = new File(home, ".microemulator/filesystem/MemoryCard");
		card.mkdirs();
		byte[] sound = Files.readAllBytes(new File("stubs/card/sound.wav").toPath());
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		server.storeFile("alice", "sound.wav", null, sound, "bob");
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()), home)) {
			midlet.login("bob", "hunter2");
			midlet.awaitContactList();
			Thread.sleep(2000);
			// Menu, Messages, My files, Music: the file from alice, its details, Open
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE,
					Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("FileManagerScreen");
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(2000);
			midlet.keys(Emulator.FIRE);
			Thread.sleep(2000);
			midlet.keys(Emulator.FIRE);
			Thread.sleep(2000);
			assertEquals("InfoScreen", midlet.screen());
			// Yes: the browser's wait, with the downloader's dialog over it once the file is on the card
			midlet.keys(Emulator.SOFT_LEFT);
			File saved = new File(card, "AppDownloads/sound.wav");
			assertTrue(midlet.output(), Emulator.await(() -> saved.length() == sound.length));
			assertArrayEquals(sound, Files.readAllBytes(saved.toPath()));
			Thread.sleep(1000);
			assertEquals("InfoScreen", midlet.screen());
			// OK closes the dialog and the wait
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("BrowserScreen");
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
