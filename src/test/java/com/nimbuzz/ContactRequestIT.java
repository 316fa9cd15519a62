package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class ContactRequestIT {

	@Test
	public void aliceAcceptsBobAndAsksHimBack() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			server.sendAs("bob", "<presence to='alice@messenger.example' type='subscribe'/>");
			for (int i = 0; i < 60 && !midlet.screen().equals("AccountFormScreen"); i++) {
				midlet.keys(Emulator.SOFT_RIGHT);
			}
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(server.getRoster("alice").toString(), Emulator.await(() -> server.getRoster("alice").toString()
					.equals("[<item jid='bob@messenger.example' subscription='from' ask='subscribe'/>]")));
			assertTrue(bob.toString(), bob.toString().contains("<presence type='subscribed' to='bob@messenger.example/local' from='alice@messenger.example'"));
			// the contact list's refresh shows a wait, which closes by itself once the list is reloaded
			midlet.awaitScreen("InfoScreen");
			midlet.awaitScreen("RosterScreen2");
			// no request is left: the right soft key's request icon is gone
			assertEquals("-1", midlet.send("static unnamed.AppController getInstance notificationType"));
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
