package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class VoiceClipIT {

	/** A voice clip bob left for alice is fetched in full and played to its end; its dialog then closes. */
	@Test
	public void aliceFetchesAVoiceClipAndPlaysIt() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		server.addFriends("alice", "bob");
		// two seconds of AMR: the header, then 100 frames of 20 ms (12.2 kbit/s, 32 bytes each)
		byte[] clip = new byte[6 + 100 * 32];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, clip, 0, 6);
		for (int i = 6; i < clip.length; i += 32) {
			clip[i] = 0x3c;
		}
		server.storeFile("bob", "VM1J.amr", "voicemessage", clip, "alice");
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			Thread.sleep(2000);
			// Menu, Messages, My files, Voice mail: the clip's details, then Play
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE,
					Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("FileManagerScreen");
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(2000);
			midlet.keys(Emulator.FIRE);
			Thread.sleep(1000);
			midlet.keys(Emulator.FIRE);
			// the download's dialog, then the player's until the clip's end
			midlet.awaitScreen("InfoScreen");
			assertTrue(server.getDownloads().toString(), Emulator.await(() -> server.getDownloads().contains("alice VM1J.amr")));
			assertTrue(midlet.output(), Emulator.await(() -> midlet.output().contains("media: audio/amr ended after 2000 ms")));
			midlet.awaitScreen("FileManagerScreen");
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
