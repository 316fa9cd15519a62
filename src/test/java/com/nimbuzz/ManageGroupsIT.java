package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ManageGroupsIT {

	@Test
	public void alicePutsBobIntoANewGroup() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		server.addFriends("alice", "carol");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// the group row under the own row and the phone list
			midlet.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("ContactGroupScreen");
			// the title's bar has the height of the other screens' bars
			assertEquals(midlet.send("static unnamed.AppController getCurrentScreen footerHeight"), midlet.send("static unnamed.AppController getCurrentScreen headerHeight"));
			midlet.keys(Emulator.SOFT_LEFT, Emulator.FIRE);
			midlet.text("work");
			midlet.command("OK");
			Thread.sleep(1000);
			midlet.keys(Emulator.FIRE, Emulator.SOFT_LEFT);
			assertTrue(server.getRoster("alice").toString(), Emulator.await(() -> server.getRoster("alice").toString()
					.contains("<item jid='bob@messenger.example' name='bob' subscription='both'><group>work</group></item>")));
			midlet.awaitScreen("InfoScreen");
			// read past the contact list's refresh 10 s after the roster update
			Thread.sleep(12000);
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("ContactGroupScreen");
			// work (under All), Edit group, Edit: the same screen lists the members; bob out, carol in
			midlet.keys(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
			midlet.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.SOFT_LEFT);
			midlet.awaitScreen("InfoScreen");
			assertEquals("The contacts have been removed from the group.", midlet.send("static unnamed.AppController getCurrentScreen message"));
			assertTrue(server.getRoster("alice").toString(), Emulator.await(() -> server.getRoster("alice").toString()
					.contains("<item jid='carol@messenger.example' name='carol' subscription='both'><group>work</group></item>")));
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("ContactGroupScreen");
			midlet.keys(Emulator.SOFT_RIGHT);
			midlet.awaitScreen("RosterScreen2");
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
