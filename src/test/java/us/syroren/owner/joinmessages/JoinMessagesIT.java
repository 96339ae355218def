/*
 * Runs the built plug-in jar end to end. play puts the jar, and optionally a config.yml, in a new
 * temporary plugins folder, starts a child Java process on it and returns everything it printed.
 * Each test writes player actions to that process, one per line, and looks in the output for lines
 * of the form name <- message, one per message a player is sent.
 */
package us.syroren.owner.joinmessages;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays each job on the built jar, loaded by the stand-in proxy from a fresh plugins folder.
 */
public class JoinMessagesIT {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds the folder made by the latest play call, so a test that calls play twice sees only the
	 * second.
	 */
	private File plugins;

	/** Starts the stand-in proxy with the given config.yml, or none, and returns all that it printed. */
	private String play(String config, String... lines) throws Exception {
		plugins = folder.newFolder();
		// Needs target/JoinMessages.jar to be built beforehand, or Files.copy throws.
		Files.copy(Paths.get("target/JoinMessages.jar"), plugins.toPath().resolve("JoinMessages.jar"));
		// A null config leaves no JoinMessages folder, which is the first-run case.
		if (config != null) {
			new File(plugins, "JoinMessages").mkdir();
			Files.write(plugins.toPath().resolve("JoinMessages/config.yml"), config.getBytes(UTF_8));
		}
		String classpath = new String(Files.readAllBytes(Paths.get("target/classpath.txt")), UTF_8).trim();
		// Uses the same JVM's launcher to run the source file directly, passing the plugins folder
		// as its argument; stderr goes to the test's own console while stdout is piped back.
		Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
				"stubs/StandInProxy.java", plugins.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing the stream ends the child's input, so its read loop stops and the read below can
		// reach end of stream instead of blocking.
		try (OutputStream in = proxy.getOutputStream()) {
			in.write(String.join("\n", lines).getBytes(UTF_8));
		}
		// The \A delimiter makes next() return the whole stream up to EOF; with no output at all
		// it throws NoSuchElementException.
		return new Scanner(proxy.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * For example, config(false, true) gives "messages: {enabled: false, ...}" with the
	 * switchMessages section enabled; the two sections use different silent permissions, quiet and
	 * hidden.
	 */
	private static String config(boolean messages, boolean switchMessages) {
		return "messages: {enabled: " + messages + ", silentPermission: quiet, login: 'in %s', logout: 'out %s'}\n"
				+ "switchMessages: {enabled: " + switchMessages + ", silentPermission: hidden,"
				+ " connect: 'to %to% %s', disconnect: 'from %from% %s'}\n";
	}

	@Test
	public void firstEnableWritesAndUsesThePackagedConfig() throws Exception {
		String out = play(null, "join alice lobby");
		// Compares byte for byte, so any rewriting of the packaged file fails the test.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")),
				Files.readAllBytes(plugins.toPath().resolve("JoinMessages/config.yml")));
		assertTrue(out, out.contains("alice <- §ealice joined the network from the Multiplayer Screen"));
	}

	@Test
	public void enableLoadsTheExistingConfig() throws Exception {
		String out = play(config(true, true), "join alice lobby");
		assertTrue(out, out.contains("alice <- §fin alice"));
	}

	@Test
	public void networkJoinIsAnnouncedToEveryOnlinePlayer() throws Exception {
		String out = play(null, "join alice lobby", "join bob survival");
		for (String player : new String[] {"alice", "bob"})
			assertTrue(out, out.contains(player + " <- §ebob joined the network from the Multiplayer Screen"));
	}

	@Test
	public void networkQuitIsAnnouncedToTheOthers() throws Exception {
		// carol joins with no server and quits without reaching one.
		String out = play(null, "join alice lobby", "join bob survival", "quit alice", "join carol", "quit carol");
		assertTrue(out, out.contains("bob <- §ealice left lobby for the Multiplayer Screen"));
		assertTrue(out, out.contains("bob <- §ecarol left the Multiplayer Screen for the Multiplayer Screen"));
	}

	@Test
	public void switchIsAnnouncedOnTheTargetButNotTheFirstConnect() throws Exception {
		String out = play(null, "join alice lobby", "join bob survival", "join carol lobby", "switch alice survival");
		assertTrue(out, out.contains("bob <- §7alice joined survival from lobby"));
		// alice's and carol's first connect to lobby must not read as a switch.
		assertFalse(out, out.contains("joined lobby from"));
	}

	@Test
	public void switchIsAnnouncedOnTheServerLeftButNotOnQuit() throws Exception {
		String out = play(null, "join alice lobby", "join bob lobby", "join carol lobby", "switch alice survival", "quit bob");
		assertTrue(out, out.contains("carol <- §7alice left lobby for survival"));
		assertFalse(out, out.contains("§7bob left"));
	}

	@Test
	public void disabledSectionIsSilent() throws Exception {
		// bob's switch to survival yields "to survival bob", and his switch back yields "from
		// survival bob".
		String[] lines = {"join alice survival", "join bob lobby", "switch bob survival", "switch bob lobby", "quit bob"};
		String out = play(config(false, true), lines);
		assertFalse(out, out.contains("in bob") || out.contains("out bob"));
		assertTrue(out, out.contains("to survival bob") && out.contains("from survival bob"));
		out = play(config(true, false), lines);
		assertTrue(out, out.contains("in bob") && out.contains("out bob"));
		assertFalse(out, out.contains("to survival bob") || out.contains("from survival bob"));
	}

	@Test
	public void playerHoldingASectionsSilentPermissionIsNotAnnouncedByIt() throws Exception {
		// Words after the server name are permissions: bob holds quiet, and carol holds hidden.
		String out = play(config(true, true), "join alice lobby", "join bob survival quiet", "join carol survival hidden",
				"switch carol lobby", "switch bob lobby", "switch bob survival", "quit bob", "quit carol");
		assertFalse(out, out.contains("in bob") || out.contains("out bob") || out.contains("lobby carol") || out.contains("survival carol"));
		assertTrue(out, out.contains("to lobby bob") && out.contains("from lobby bob"));
		assertTrue(out, out.contains("in carol") && out.contains("out carol"));
	}
}
