package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class FriendSuggestionsIT {

	@Test
	public void aliceAddsBobFoundInHerPhoneBookAndCarolFoundWithFindFriends() throws Exception {
		File home = Files.createTempDirectory("suggestions").toFile();
		File book = new File(home, ".microemulator/pim/contacts.txt");
		book.getParentFile().mkdirs();
		Files.write(book.toPath(), "Ben\tJones\t8:+441632960001\nCarol\tSmith\t8:+441632960003\n".getBytes("UTF-8"));
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		server.setPhone("alice", "+31612345678", "NL");
		server.setPhone("bob", "+441632960001", "GB");
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()), home)) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			// bob, found at login; carol validates her number, Menu, Find friends finds her too
			assertTrue(Emulator.await(() -> suggested(midlet).contains("RosterItem")));
			server.setPhone("carol", "+441632960003", "GB");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
			assertTrue(suggested(midlet), Emulator.await(() -> suggested(midlet).contains(", ")));
			// the suggestions row, the last of the contact list once the phone book was matched
			for (int i = 0; i < 15 && !midlet.screen().equals("AccountFormScreen"); i++) {
				if (!midlet.screen().equals("RosterScreen2")) {
					midlet.keys(Emulator.SOFT_RIGHT);
				}
				Thread.sleep(1000);
				midlet.keys(Emulator.RIGHT, Emulator.FIRE);
			}
			midlet.keys(Emulator.SOFT_RIGHT);
			// "Contact requests have been sent": its OK goes back to the contact list
			midlet.awaitScreen("InfoScreen");
			midlet.keys(Emulator.SOFT_LEFT);
			midlet.awaitScreen("RosterScreen2");
			assertTrue(server.getRoster("alice").toString(), Emulator.await(() -> server.getRoster("alice").toString()
					.equals("[<item jid='bob@messenger.example' subscription='none' ask='subscribe'/>, "
							+ "<item jid='carol@messenger.example' subscription='none' ask='subscribe'/>]")));
		} finally {
			www.stop(0);
			server.stop();
		}
	}

	/** The friend suggestions the program holds. */
	private static String suggested(Emulator midlet) {
		try {
			return midlet.send("static unnamed.SessionController getSuggestedItems");
		} catch (Exception e) {
			return "";
		}
	}
}
