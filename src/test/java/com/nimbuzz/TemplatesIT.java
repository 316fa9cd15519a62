package com.nimbuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class TemplatesIT {

	@Test
	public void aliceSendsBobATemplate() throws Exception {
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.addFriends("alice", "bob");
		List<String> bob = server.openSession("bob");
		server.sendAs("bob", "<presence/>");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()))) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			ChatIT.openChatWithBob(midlet);
			// Menu, "Insert template", the first of the default templates
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("TemplateListScreen");
			midlet.keys(Emulator.FIRE);
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "<body>Hi, how are you?</body>")
					|| ChatIT.received(bob, "<body>I'll call you later.</body>") || ChatIT.received(bob, "<body>I'm on my way.</body>")
					|| ChatIT.received(bob, "<body>See you soon!</body>")));
			assertEquals("ChatRosterScreen", midlet.screen());
			// a template picked in a nearly full text box: what fits of it follows the typed text
			midlet.keys(Emulator.FIRE);
			midlet.awaitScreen("TextEntryBox");
			int max = Integer.parseInt(midlet.send("static unnamed.AppController getTextEntry getMaxSize()"));
			String typed = String.join("", Collections.nCopies(max - 5, "x"));
			midlet.text(typed);
			midlet.command("Pick");
			midlet.awaitScreen("TemplateListScreen");
			midlet.keys(Emulator.FIRE);
			midlet.awaitScreen("TextEntryBox");
			String entered = midlet.send("static unnamed.AppController getTextEntry getString()");
			assertTrue(entered, entered.startsWith(typed) && entered.length() == max);
			midlet.command("OK");
			assertTrue(bob.toString(), Emulator.await(() -> ChatIT.received(bob, "<body>" + entered + "</body>")));
			assertEquals("ChatRosterScreen", midlet.screen());
		} finally {
			www.stop(0);
			server.stop();
		}
	}
}
