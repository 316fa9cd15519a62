package com.nimbuzz;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LanguageIT {

	@Test
	public void firstStartDownloadsTheChosenLanguage() throws Exception {
		HttpServer www = Emulator.serveWww();
		try (Emulator midlet = Emulator.start(Collections.singletonMap("Nimbuzz-Language-URL",
				"http://127.0.0.1:" + www.getAddress().getPort() + "/"))) {
			midlet.awaitScreen("List");
			midlet.select(0);
			midlet.awaitScreen("LoginScreen");
		} finally {
			www.stop(0);
		}
	}
}
