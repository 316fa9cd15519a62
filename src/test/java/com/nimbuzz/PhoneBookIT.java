package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.XmppServer;

public class PhoneBookIT {

	@Test
	public void aliceImportsAContactOfHerPhoneAndExportsItBack() throws Exception {
		// the phone's address book (the PIM stand-in reads it from the user's home)
		File home = Files.createTempDirectory("phonebook").toFile();
		File book = new File(home, ".microemulator/pim/contacts.txt");
		book.getParentFile().mkdirs();
		Files.write(book.toPath(), "Annika\tLarsson\t0:+46701234567\n".getBytes("UTF-8"));
		XmppServer server = XmppServer.start(new File("stubs/users.properties"), 0, 0);
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Emulator.servers(server.getTcpPort(), server.getBoshPort(), www.getAddress().getPort()), home)) {
			midlet.login("alice", "secret");
			midlet.awaitContactList();
			Thread.sleep(1000);
			// the phone list row, then its menu: Import
			midlet.keys(Emulator.DOWN, Emulator.FIRE);
			midlet.awaitScreen("PhoneListScreen");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.FIRE);
			Thread.sleep(2000);
			// all contacts of the phone are checked: import them
			midlet.keys(Emulator.SOFT_LEFT);
			Thread.sleep(2000);
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(midlet.output(), Emulator.await(() -> stored(home, "Annika")));
			// back on the contact list, the phone list row still selected: the phone list again, its menu: Export, and export the entry to the phone
			midlet.awaitScreen("RosterScreen2");
			midlet.keys(Emulator.FIRE);
			midlet.awaitScreen("PhoneListScreen");
			midlet.keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
			Thread.sleep(1000);
			midlet.keys(Emulator.SOFT_LEFT);
			assertTrue(midlet.output(), Emulator.await(() -> {
				try {
					return Files.readAllLines(book.toPath()).stream().filter(l -> l.startsWith("Annika\tLarsson\t")).count() == 2;
				} catch (Exception e) {
					return false;
				}
			}));
		} finally {
			www.stop(0);
			server.stop();
			try (Stream<Path> files = Files.walk(home.toPath())) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** Whether a record store file under the home holds the text. */
	private static boolean stored(File home, String text) {
		try (Stream<Path> files = Files.walk(home.toPath())) {
			return files.filter(f -> f.toString().contains("NPhnLst")).anyMatch(f -> {
				try {
					return new String(Files.readAllBytes(f), "ISO-8859-1").contains(text);
				} catch (Exception e) {
					return false;
				}
			});
		} catch (Exception e) {
			return false;
		}
	}
}
