package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class DisplayPictureIT {

	@Test
	public void alicePicksHerDisplayPictureFromHerPhonesFilesAndBobGetsIt() throws Exception {
		// the phone's memory card, a root of MicroEmulator's file system under the phone's own user.home
		File home = Files.createTempDirectory("phone").toFile();
		File card = new File(home, ".microemulator/filesystem/MemoryCard");
		card.mkdirs();
		byte[] picture = Files.readAllBytes(new File("stubs/card/photo.png").toPath());
		Files.write(new File(card, "photo.png").toPath(), picture);
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()), home)) {
			midlet.login("alice", "secret");
			midlet.awaitScreen("RosterScreen2");
			Thread.sleep(3000);
			// the own row's menu: Display picture, Choose from files
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("FileManagerScreen");
			Thread.sleep(2000);
			// the card, then its picture: the display picture screen, whose Select uploads it
			midlet.keys(Emulator.FIRE);
			Thread.sleep(2000);
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(2000);
			assertEquals("FileManagerScreen", midlet.screen());
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
			assertTrue(Emulator.await(() -> server.getAvatarVersion("alice") != null));
			// bob's client asks for alice's picture as the contact list does
			server.sendAs("bob", "<iq type='get' id='NAvtG1' to='avatar.messenger.example'>"
					+ "<query xmlns='nimbuzz:avatar' jid='alice@messenger.example' size='32'/></iq>");
			String data = Base64.getEncoder().encodeToString(picture);
			assertTrue(bob.toString(), Emulator.await(() -> bob.toString().contains("size='" + picture.length + "'")
					&& bob.toString().contains(">" + data + "<")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
