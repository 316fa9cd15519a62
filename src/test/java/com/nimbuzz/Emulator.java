package com.nimbuzz;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

/**
 * The built MIDlet running in MicroEmulator's headless host (a child process, through EmulatorDriver), with some of
 * its JAD settings replaced; it takes keys, text and commands, and tells which screen is shown.
 */
final class Emulator implements AutoCloseable {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private final Process process;
	private final Writer commands;
	private final List<String> output = Collections.synchronizedList(new ArrayList<String>());
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

	private Emulator(Process process) {
		this.process = process;
		commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					if (line.startsWith("done ")) {
						answers.add(line.substring(5));
					} else {
						output.add(line);
					}
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	static Emulator start(Map<String, String> settings) throws IOException {
		return start(settings, null);
	}

	/** Starts the program with its record stores kept in files under the given directory, for the next start to find. */
	static Emulator start(Map<String, String> settings, File home) throws IOException {
		File jad = new File(System.getProperty("midlet.jad"));
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8)) {
			String key = line.substring(0, line.indexOf(':'));
			lines.add(settings.containsKey(key) ? key + ": " + settings.get(key) : line);
		}
		File copy = File.createTempFile("test", ".jad", jad.getParentFile());
		copy.deleteOnExit();
		Files.write(copy.toPath(), lines, StandardCharsets.UTF_8);
		String classpath = System.getProperty("emulator.classpath") + File.pathSeparator + System.getProperty("test.classes");
		List<String> command = new ArrayList<>(java.util.Arrays.asList("java", "-Dsun.reflect.inflationThreshold=2147483647",
				"-Dsupports.video.capture=true", "-Dvideo.snapshot.encodings=encoding=png&width=160&height=120 encoding=jpeg&width=320&height=240", "-cp",
				classpath, EmulatorDriver.class.getName(), "--impl", "org.microemu.cldc.file.FileSystem", copy.getAbsolutePath()));
		if (home != null) {
			command.add(1, "-Duser.home=" + home.getAbsolutePath());
			command.addAll(command.size() - 1, java.util.Arrays.asList("--rms", "file"));
		}
		return new Emulator(new ProcessBuilder(command).redirectErrorStream(true).start());
	}

	/** The JAD settings that point the program at a messaging server and a web server on this machine. */
	static Map<String, String> servers(int xmppPort, int boshPort, int webPort) {
		Map<String, String> settings = new HashMap<>();
		settings.put("Nimbuzz-Server-Port", String.valueOf(xmppPort));
		settings.put("Nimbuzz-Bosh-URL", "http://127.0.0.1:" + boshPort + "/http-bind/");
		settings.put("Nimbuzz-Language-URL", "http://127.0.0.1:" + webPort + "/");
		settings.put("Flurry-Report-URL", "http://127.0.0.1:" + webPort + "/aar.do");
		return settings;
	}

	/** Serves the files the build puts in target/www (language list and files, update, web pages) on a free port. */
	static HttpServer serveWww() throws IOException {
		File root = new File(new File(System.getProperty("midlet.jad")).getParentFile(), "www");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Sends one command to the driver and returns its answer. */
	String send(String command) throws Exception {
		commands.write(command + "\n");
		commands.flush();
		String answer = answers.poll(30, TimeUnit.SECONDS);
		if (answer == null || answer.startsWith("failed")) {
			throw new AssertionError(command + ": " + answer + "\n" + output());
		}
		return answer;
	}

	void keys(int... codes) throws Exception {
		for (int code : codes) {
			send("key " + code);
			Thread.sleep(300);
		}
	}

	void text(String text) throws Exception {
		send("text " + text);
	}

	void command(String label) throws Exception {
		send("command " + label);
		Thread.sleep(300);
	}

	void select(int index) throws Exception {
		send("select " + index);
		Thread.sleep(300);
	}

	/** In the file manager: the memory card, then its picture (after the ".." row). */
	void pickCardPicture() throws Exception {
		awaitScreen("FileManagerScreen");
		Thread.sleep(2000);
		keys(Emulator.FIRE);
		Thread.sleep(2000);
		keys(Emulator.DOWN, Emulator.FIRE);
		Thread.sleep(2000);
	}

	/** Picks the first language offered, then logs in from the login form. */
	void login(String user, String password) throws Exception {
		awaitScreen("List");
		select(0);
		awaitScreen("LoginScreen");
		submitLogin(user, password);
	}

	/** Fills in the login form shown and presses its OK. */
	void submitLogin(String user, String password) throws Exception {
		keys(FIRE);
		text(user);
		command("OK");
		keys(DOWN, FIRE);
		text(password);
		command("OK");
		keys(SOFT_LEFT);
	}

	String screen() throws Exception {
		return send("screen");
	}

	/** Waits until the screen of that name is shown, up to 20 seconds. */
	void awaitScreen(String name) throws Exception {
		for (int i = 0; i < 100 && !screen().equals(name); i++) {
			Thread.sleep(200);
		}
		if (!screen().equals(name)) {
			throw new AssertionError("screen " + screen() + " instead of " + name + "\n" + output());
		}
	}

	/**
	 * Waits for the contact list, and again two seconds later: the contacts' arrival may open a "Please wait..." notice
	 * over it, which closes itself ten seconds later.
	 */
	void awaitContactList() throws Exception {
		awaitScreen("RosterScreen2");
		Thread.sleep(2000);
		awaitScreen("RosterScreen2");
	}

	static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(200);
		}
		return condition.getAsBoolean();
	}

	String output() {
		synchronized (output) {
			return String.join("\n", output);
		}
	}

	public void close() {
		process.destroy();
	}
}
