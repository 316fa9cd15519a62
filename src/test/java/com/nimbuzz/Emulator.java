package com.nimbuzz;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the built MIDlet in MicroEmulator's headless host, with some of its JAD settings replaced. */
final class Emulator {

	private Emulator() {
	}

	static Process start(Map<String, String> settings) throws IOException {
		File jad = new File(System.getProperty("midlet.jad"));
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8)) {
			String key = line.substring(0, line.indexOf(':'));
			lines.add(settings.containsKey(key) ? key + ": " + settings.get(key) : line);
		}
		File copy = File.createTempFile("test", ".jad", jad.getParentFile());
		copy.deleteOnExit();
		Files.write(copy.toPath(), lines, StandardCharsets.UTF_8);
		return new ProcessBuilder("java", "-cp", System.getProperty("emulator.classpath"),
				"org.microemu.app.Headless", "--impl", "org.microemu.cldc.file.FileSystem", copy.getAbsolutePath())
				.redirectErrorStream(true)
				.redirectOutput(new File(jad.getParentFile(), "emulator.log"))
				.start();
	}
}
