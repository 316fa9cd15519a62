package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class DisplayPictureIT {

	@Test
	public void alicePicksHerDisplayPictureFromHerPhonesFilesAndBobGetsIt() throws Exception {
		// the phone's memory card, a root of MicroEmulator's file system under the phone's own user.home, with a picture
		// larger than the contact list's pictures
		File home = Files.createTempDirectory("phone").toFile();
		File card = new File(home, ".microemulator/filesystem/MemoryCard");
		card.mkdirs();
		ImageIO.write(new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", new File(card, "photo.png"));
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		HttpServer www = Emulator.serveWww();
		Map<String, String> servers = Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort());
		try (Emulator midlet = Emulator.start(servers, home); Emulator bob = Emulator.start(servers)) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			Thread.sleep(1000);
			choosePicture(midlet, server);
			// alice's own row gets the picture at the size her client asks for
			assertTrue(server.getAvatarsSent().toString(), Emulator.await(() -> server.getAvatarsSent().contains("alice alice@messenger.example 32x32")));
			// Display picture, Remove display picture: the own row is empty; the same picture chosen again is shown again
			String own = "static unnamed.SessionController getPresence avatar";
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			assertTrue(Emulator.await(() -> server.getAvatarVersion("alice") == null));
			assertEquals("null", midlet.send(own));
			choosePicture(midlet, server);
			assertTrue(server.getAvatarsSent().toString(), Emulator.await(() -> server.getAvatarsSent().contains("alice alice@messenger.example same")));
			Thread.sleep(1000);
			assertNotEquals("null", midlet.send(own));
			// bob's phone: moving onto alice's row asks for her picture
			bob.login("bob", "hunter2");
			bob.awaitContactList();
			Thread.sleep(1000);
			bob.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
			assertEquals("RosterScreen2", bob.screen());
			assertTrue(server.getAvatarsSent().toString(), Emulator.await(() -> server.getAvatarsSent().contains("bob alice@messenger.example 32x32")));
			// back onto her row: bob's client keeps the picture and asks only whether it is the latest
			bob.keys(Emulator.UP, Emulator.DOWN);
			assertTrue(server.getAvatarsSent().toString(), Emulator.await(() -> server.getAvatarsSent().contains("bob alice@messenger.example same")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	/**
	 * The own row's menu: Display picture, Choose from files; the card, then its picture: the display picture screen, whose
	 * Select uploads it. Once the server holds it, off the own row and back: the row asks for it again, as a request sent
	 * before the upload ended finds none.
	 */
	private static void choosePicture(Emulator midlet, XmppServer server) throws Exception {
		midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		midlet.pickCardPicture();
		assertEquals("FileManagerScreen", midlet.screen());
		midlet.keys(Emulator.SOFT_LEFT);
		midlet.awaitScreen("RosterScreen2");
		assertTrue(Emulator.await(() -> server.getAvatarVersion("alice") != null));
		midlet.keys(Emulator.DOWN, Emulator.UP);
	}
}
