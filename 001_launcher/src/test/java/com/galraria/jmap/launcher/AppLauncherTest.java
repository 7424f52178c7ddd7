/*
 * End-to-end tests that run AppLauncher in a child JVM with its own user.home and working
 * directory. The launcher talks to an in-process HTTP server, which answers each path with the
 * bytes in served, or with 404. serveApplication publishes a launcher.properties describing
 * app.jar, which holds the test application class, and readme.txt. Later resources must go through
 * addResource so that resourcesCount and the served properties stay in step. The started
 * application writes args.txt and jvm.txt, which the tests expect under appHome and read through
 * awaitApplication. The Selector tests drive the launcher window with java.awt.Robot at fixed
 * window offsets, so they need a real display.
 */
package com.galraria.jmap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the launcher as its own java process, as a user does, against an HTTP server on
 * 127.0.0.1 serving a launcher.properties with a jar and a plain file.
 */
class AppLauncherTest
{
	/**
	 * This path serves two purposes: it reads the compiled class from the test classpath, and it
	 * names the jar entry, so the class sits in its package folder inside app.jar.
	 */
	private static final String APPLICATION_CLASS = "com/galraria/jmap/client/application/JMapApplicationLauncher.class";

	@TempDir
	Path home;
	@TempDir
	Path workDir;
	private HttpServer server;
	/**
	 * Both maps are keyed by request path and read by the server's handler thread while the test
	 * thread writes them, hence ConcurrentHashMap. requests counts downloads per path so tests can
	 * tell which files were fetched again.
	 */
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	private final Map<String, Integer> requests = new ConcurrentHashMap<>();
	private final Properties launcherProperties = new Properties();
	private String codebase;
	private byte[] applicationJar;

	@BeforeEach
	void serveApplication() throws Exception {
		// Port 0 lets the system pick a free port, and codebase is then built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.merge(path, 1, Integer::sum);
			byte[] body = served.get(path);
			// A length of -1 tells HttpServer that the 404 response has no body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		codebase = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
		launcherProperties.setProperty("name", "Test application");
		launcherProperties.setProperty("serialNumber", "SN1");
		launcherProperties.setProperty("codebase", codebase);
		launcherProperties.setProperty("maxHeapSize", "256m");
		// Mixes options launchesFromCodebaseUrl expects to reach the application JVM (-Dfoo=bar)
		// with ones it expects to be dropped (-Xdock, --add-exports).
		launcherProperties.setProperty("javaVmArgs", "-Dfoo=bar -Xdock:name=JMap --add-exports=java.base/sun.nio.ch=ALL-UNNAMED");
		launcherProperties.setProperty("arguments", "-user test");
		// Starts at zero so the first addResource call writes the resource.0 entries.
		launcherProperties.setProperty("resourcesCount", "0");
		try (InputStream in = getClass().getResourceAsStream("/" + APPLICATION_CLASS)) {
			applicationJar = jar(Map.of(APPLICATION_CLASS, in.readAllBytes()));
		}
		addResource("app.jar", applicationJar, false);
		addResource("readme.txt", "hello".getBytes(), false);
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void launchesFromCodebaseUrl() throws Exception {
		// A launcher.vmoptions file in the working directory: the proxy port must reach the
		// application JVM, while -Dother=1 must not.
		Files.writeString(workDir.resolve("launcher.vmoptions"), "-Dhttps.proxyPort=3128\n-Dother=1\n");
		runLauncher(codebase, "extra1", "extra2");
		Path appHome = appHome();
		assertTrue(Files.isRegularFile(appHome.resolve("launcher.properties")));
		// Cached jars are stored as libs/<filename>/<md5 of its bytes>/<filename>.
		assertTrue(Files.isRegularFile(libs().resolve("app.jar").resolve(md5(applicationJar)).resolve("app.jar")));
		assertEquals("hello", Files.readString(appHome.resolve("readme.txt")));
		// The expected order is the arguments property, then -codebase with the URL, then the
		// launcher's own extra arguments.
		assertEquals(List.of("-user", "test", "-codebase", codebase, "extra1", "extra2"), awaitApplication());
		assertTrue(Files.exists(appHome.resolve("out.log")) && Files.exists(appHome.resolve("err.log")));
		List<String> jvmOptions = Files.readAllLines(appHome.resolve("jvm.txt"));
		assertTrue(jvmOptions.containsAll(List.of("-Xmx256m", "-Dfoo=bar", "-Dhttps.proxyPort=3128")), jvmOptions.toString());
		assertFalse(jvmOptions.stream().anyMatch(option -> option.startsWith("--add-exports") || option.startsWith("-Xdock") || option.equals("-Dother=1")), jvmOptions.toString());
	}

	@Test
	void launchesFromJmapFile() throws Exception {
		Path jmapFile = workDir.resolve("test.jmap");
		// A .jmap file holding only the codebase URL on one line.
		Files.writeString(jmapFile, codebase + "\n");
		runLauncher(jmapFile.toString());
		assertEquals(List.of("-user", "test", "-codebase", codebase), awaitApplication());
	}

	@Test
	void launchesOfflineFromTheCache() throws Exception {
		runLauncher(codebase);
		awaitApplication();
		// With the server down, the second run can only start from what the first run cached.
		server.stop(0);
		runLauncher(codebase, "offline");
		assertEquals(List.of("-user", "test", "-codebase", codebase, "offline"), awaitApplication());
	}

	@Test
	void fetchesAgainOnlyResourcesWhoseChecksumDiffers() throws Exception {
		runLauncher(codebase);
		awaitApplication();
		// Changing the cached readme breaks its checksum. So readme.txt is fetched twice, while
		// app.jar is fetched once, and launcher.properties is fetched on every run.
		Files.writeString(appHome().resolve("readme.txt"), "changed");
		runLauncher(codebase);
		awaitApplication();
		assertEquals(2, requests.get("/app/launcher.properties"));
		assertEquals(1, requests.get("/app/app.jar"));
		assertEquals(2, requests.get("/app/readme.txt"));
		assertEquals("hello", Files.readString(appHome().resolve("readme.txt")));
	}

	@Test
	void unpacksTheDllsOfANativeLibraryInsideItsFolderOnly() throws Exception {
		// The native jar holds a dll, a dll whose name climbs out of the folder, and a non-dll
		// file. Only lib.dll may appear, inside libs/native.
		addResource("native.jar", jar(Map.of("lib.dll", "dll".getBytes(), "../outside.dll", "dll".getBytes(), "notes.txt", "text".getBytes())), true);
		runLauncher(codebase);
		awaitApplication();
		Path nativeLibs = libs().resolve("native");
		assertTrue(Files.isRegularFile(nativeLibs.resolve("native.jar")));
		assertEquals("dll", Files.readString(nativeLibs.resolve("lib.dll")));
		assertFalse(Files.exists(libs().resolve("outside.dll")));
		assertFalse(Files.exists(nativeLibs.resolve("notes.txt")));
	}

	@Test
	void staysOnTheSelectorWhenADownloadOrTheStartFails() throws Exception {
		// With readme.txt missing the download gets a 404. After restoring it, dropping the
		// arguments property is the case expected to make the start fail instead.
		byte[] readme = served.remove("/app/readme.txt");
		assertStaysOnTheSelector("Unable to download files.");
		served.put("/app/readme.txt", readme);
		launcherProperties.remove("arguments");
		serveLauncherProperties();
		assertStaysOnTheSelector("Unable to launch application.");
	}

	private void assertStaysOnTheSelector(String error) throws Exception {
		Process launcher = startLauncher(codebase);
		try {
			Path output = workDir.resolve("launcher.log");
			// Polls launcher.log, where startLauncher merges stdout and stderr, until the error
			// text appears.
			await(() -> readString(output).contains(error), error);
			assertTrue(launcher.isAlive());
			assertFalse(Files.exists(appHome().resolve("args.txt")));
		}
		finally {
			// The launcher stays on the selector and never exits by itself, so it is killed here.
			launcher.destroyForcibly().waitFor();
		}
	}

	/**
	 * Wraps the checked IOException so the read can run inside a BooleanSupplier lambda.
	 */
	private static String readString(Path path) {
		try {
			return Files.readString(path);
		}
		catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	void launchesTheUrlTypedInTheSelector() throws Exception {
		// Writes a cached launcher.properties for the codebase before the launcher starts with no
		// arguments.
		cacheApplication();
		Process launcher = startLauncher();
		Selector selector = new Selector();
		selector.paste(codebase);
		// Offsets are relative to the top-left corner of the centred window that Selector
		// computes.
		selector.click(380, 229);
		assertEquals(0, finished(launcher));
		assertEquals(List.of("-user", "test", "-codebase", codebase), awaitApplication());
	}

	@Test
	void goesBackToTheSelectorOnWrongInputThenLaunchesTheApplicationPicked() throws Exception {
		cacheApplication();
		Process launcher = startLauncher(workDir.resolve("missing.jmap").toString());
		Selector selector = new Selector();
		// Three bad inputs in a row: an empty string, a URL whose launcher.properties is a 404,
		// and a non-HTTP scheme. The launcher must still be running after all three.
		selector.enter("");
		selector.enter(codebase.replace("/app", "/missing"));
		selector.enter("ftp://wrong");
		assertTrue(launcher.isAlive());
		selector.click(357, 229);
		selector.click(150, 268);
		selector.click(380, 229);
		assertEquals(0, finished(launcher));
		awaitApplication();
	}

	@Test
	void quitLinkExits() throws Exception {
		Process launcher = startLauncher();
		new Selector().click(385, 10);
		assertEquals(0, finished(launcher));
	}

	@Test
	void uninstallerStartsTheInstall4jRuntime() throws Exception {
		// The temp directory is pointed at workDir so the runtime's i4j_log file lands there and
		// can be found below. DISPLAY is removed from the child's environment.
		ProcessBuilder processBuilder = new ProcessBuilder(javaCommand("-Djava.io.tmpdir=" + workDir, "install4j.Uninstaller3523863124"));
		processBuilder.environment().remove("DISPLAY");
		Path output = workDir.resolve("uninstaller.log");
		assertEquals(0, finished(processBuilder.directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start()));
		String text = Files.readString(output);
		assertTrue(text.contains("at com.install4j.runtime.launcher.UnixLauncher.start") && text.contains("at com.install4j.runtime.installer.Uninstaller.main"), text);
		try (var logs = Files.list(workDir)) {
			Path runtimeLog = logs.filter(path -> path.getFileName().toString().startsWith("i4j_log")).findFirst().orElseThrow();
			assertTrue(Files.readString(runtimeLog).contains("install4j.launcherId=uninstaller"));
		}
	}

	private class Selector
	{
		private final Robot robot = new Robot();
		private final Point origin;

		Selector() throws Exception {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// Assumes a 400 by 250 window centred on the screen. On a 1920 by 1080 screen the
			// origin is (760, 415).
			origin = new Point((screen.width - 400) / 2, (screen.height - 250) / 2);
			// Waits until the pixel at (200, 100) inside the window turns white, then gives the
			// window another second to settle.
			await(() -> Color.WHITE.equals(robot.getPixelColor(origin.x + 200, origin.y + 100)), "the launcher window");
			robot.delay(1000);
		}

		void click(int x, int y) {
			robot.mouseMove(origin.x + x, origin.y + y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(500);
		}

		void paste(String text) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
			// Clicking at (150, 229) focuses the text field. Select-all followed by paste then
			// replaces whatever it held.
			click(150, 229);
			type(KeyEvent.VK_CONTROL, KeyEvent.VK_A);
			type(KeyEvent.VK_CONTROL, KeyEvent.VK_V);
		}

		void enter(String text) {
			paste(text);
			type(KeyEvent.VK_ENTER);
			// Gives the launcher two seconds to react to Enter before the next step.
			robot.delay(2000);
		}

		/**
		 * Presses the keys in order and releases them in reverse, so a modifier stays held over
		 * the key: CTRL, A becomes press CTRL, press A, release A, release CTRL.
		 */
		private void type(int... keys) {
			for (int key : keys) {
				robot.keyPress(key);
			}
			for (int i = keys.length - 1; i >= 0; i--) {
				robot.keyRelease(keys[i]);
			}
			robot.delay(200);
		}
	}

	private void addResource(String filename, byte[] data, boolean nativeLib) throws Exception {
		// The current count is the next free index. A first call writes resource.0.* and raises
		// the count to 1.
		int index = Integer.parseInt(launcherProperties.getProperty("resourcesCount"));
		launcherProperties.setProperty("resource." + index + ".filename", filename);
		launcherProperties.setProperty("resource." + index + ".length", String.valueOf(data.length));
		launcherProperties.setProperty("resource." + index + ".checksum", md5(data));
		launcherProperties.setProperty("resource." + index + ".nativelib", String.valueOf(nativeLib));
		launcherProperties.setProperty("resourcesCount", String.valueOf(index + 1));
		served.put("/app/" + filename, data);
		// Republishes launcher.properties so the server lists the resource just added.
		serveLauncherProperties();
	}

	private void serveLauncherProperties() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		launcherProperties.store(out, null);
		served.put("/app/launcher.properties", out.toByteArray());
	}

	private void cacheApplication() throws Exception {
		Properties cached = new Properties();
		// The trailing slash matters, because appHome hashes codebase plus "/", and the cache
		// folder must match it.
		cached.setProperty("codebase", codebase + "/");
		cached.setProperty("serialNumber", "SN1");
		Files.createDirectories(appHome());
		try (OutputStream out = Files.newOutputStream(appHome().resolve("launcher.properties"))) {
			cached.store(out, null);
		}
	}

	/**
	 * Builds the jar in memory. Map.of gives no entry order, and none is needed.
	 */
	private static byte[] jar(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				jar.putNextEntry(new ZipEntry(entry.getKey()));
				jar.write(entry.getValue());
			}
		}
		return out.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	private Path libs() {
		return home.resolve(".jmap/applications/libs");
	}

	private Path appHome() throws Exception {
		// The application folder is .jmap/applications/<serialNumber>/<md5 of codebase plus "/">.
		return home.resolve(".jmap/applications/SN1").resolve(md5((codebase + "/").getBytes()));
	}

	private List<String> javaCommand(String... args) {
		// The child JVM uses the same java binary and classpath as the test, with user.home
		// pointed at the temp home so .jmap is created there.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path")));
		Collections.addAll(command, args);
		return command;
	}

	private Process startLauncher(String... args) throws IOException {
		List<String> command = javaCommand(AppLauncher.class.getName());
		Collections.addAll(command, args);
		// The working directory is workDir, so launcher.vmoptions is found there, and all output
		// goes to launcher.log.
		return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(workDir.resolve("launcher.log").toFile()).start();
	}

	private void runLauncher(String... args) throws Exception {
		assertEquals(0, finished(startLauncher(args)));
	}

	/**
	 * Fails if the process has not ended within 60 seconds. The finally block kills it even then,
	 * so no child process outlives a failed test.
	 */
	private static int finished(Process process) throws InterruptedException {
		try {
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the process did not end");
			return process.exitValue();
		}
		finally {
			process.destroyForcibly();
		}
	}

	private List<String> awaitApplication() throws Exception {
		Path args = appHome().resolve("args.txt");
		await(() -> Files.exists(args), "the application's start");
		List<String> lines = Files.readAllLines(args);
		// Deleting args.txt makes the next awaitApplication wait for a new start instead of
		// reading the previous run's file.
		Files.delete(args);
		return lines;
	}

	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 200 ms and fails after 30 seconds.
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}
}
