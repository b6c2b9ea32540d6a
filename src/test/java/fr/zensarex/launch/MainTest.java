/*
 * Tests the launcher's Main against a local HTTP server whose base URL is passed in the
 * launcher.files system property. The server serves two solid 20x10 PNGs and a jar built at setup
 * from the nested Game class, counts every request and, when cut is set, sends truncated bodies.
 * Before each test the downloaded files are deleted and the counters reset, and after each test
 * all windows are disposed. The tests check the downloads, the request counts and the launcher's
 * window, then that clicking play fetches the jar, starts it in a new Java process and exits with
 * status 0.
 */
package fr.zensarex.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.spi.ToolProvider;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MainTest {
	/**
	 * Keyed by request path, since the handler looks bodies up with getPath().
	 */
	static final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Counts every request, including those answered with 404.
	 */
	static final AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server's own thread reads it while the test thread sets it.
	 */
	static volatile boolean cut;

	// The game served to the launcher: it stays up until the test has seen how it was started.
	public static class Game {
		/**
		 * Sleeps so that the child process is still alive when assertGameStarted inspects it;
		 * destroy ends it sooner.
		 */
		public static void main(String[] args) throws InterruptedException {
			Thread.sleep(60000);
		}
	}

	@BeforeClass
	public static void serve() throws IOException {
		served.put("/files/launch.png", png(Color.RED));
		served.put("/files/rollover_launch.png", png(Color.BLUE));
		served.put("/files/0.1/MyCubeWorld.jar", gameJar());
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = served.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Announces the full length even when cut, so a 120-byte body arrives as 60 bytes
				// and the client sees a short download.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body, 0, cut ? body.length / 2 : body.length);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("launcher.files", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/");
	}

	@Before
	public void clean() {
		// These paths are relative to the working directory, as are the reads in the asserts.
		for (String file : new String[] {"img/launch.png", "img/rollover_launch.png", "versions/0.1/MyCubeWorld.jar"}) {
			new File(file).delete();
		}
		requests.set(0);
		cut = false;
	}

	@After
	public void close() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void startFetchesTheImagesAndOpensTheLauncher() throws IOException {
		Main.main(new String[0]);
		assertImage("/files/launch.png", "img/launch.png");
		assertImage("/files/rollover_launch.png", "img/rollover_launch.png");
		// Only the two images are fetched at start, and the second start adds no request because
		// the files already exist on disk.
		assertEquals(2, requests.get());
		Container panel = playPanel();
		assertEquals("MyCubeWorld - 0.1", ((JComboBox<?>) panel.getComponent(0)).getSelectedItem());
		assertEquals(20, ((JButton) panel.getComponent(1)).getIcon().getIconWidth());
		Main.main(new String[0]);
		assertEquals(2, requests.get());
	}

	@Test
	public void playFetchesTheGameStartsItAndCloses() throws IOException {
		Main.main(new String[0]);
		JButton play = (JButton) playPanel().getComponent(1);
		// Reset so that only the requests made by the play clicks are counted.
		requests.set(0);
		SecurityManager old = System.getSecurityManager();
		// Allows everything except exit, which becomes a SecurityException carrying the status so
		// the test can observe it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			cut = true;
			// The jar arrives half-sent; this click must not exit, since it is not wrapped in
			// assertThrows.
			play.doClick();
			cut = false;
			assertEquals("exit 0", assertThrows(SecurityException.class, play::doClick).getMessage());
			assertArrayEquals(served.get("/files/0.1/MyCubeWorld.jar"), Files.readAllBytes(Paths.get("versions/0.1/MyCubeWorld.jar")));
			assertGameStarted();
			assertThrows(SecurityException.class, play::doClick);
			assertGameStarted();
			// One truncated and one full download; the third click reuses the jar on disk, giving
			// 2.
			assertEquals(2, requests.get());
		} finally {
			System.setSecurityManager(old);
		}
	}

	static Container playPanel() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && "MyCubeLauncher".equals(((JFrame) window).getTitle())) {
				// The play panel holds the version combo box at index 0 and the play button at
				// index 1.
				return (Container) ((JFrame) window).getContentPane().getComponent(0);
			}
		}
		throw new AssertionError("no launcher window showing");
	}

	static void assertGameStarted() {
		ProcessHandle game = ProcessHandle.current().children().filter(ProcessHandle::isAlive).findFirst().orElseThrow();
		assertTrue(game.info().command().orElseThrow().endsWith("/java"));
		assertEquals(Arrays.asList("-jar", "versions/0.1/MyCubeWorld.jar"), Arrays.asList(game.info().arguments().orElseThrow()));
		// Waiting for exit ensures that the next check cannot find this process again.
		game.destroy();
		game.onExit().join();
	}

	static void assertImage(String path, String file) throws IOException {
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(served.get(path)));
		BufferedImage actual = ImageIO.read(new File(file));
		// Compares all 200 pixels rather than the raw bytes, with a scan width of 20 matching the
		// image width.
		assertArrayEquals(expected.getRGB(0, 0, 20, 10, null, 0, 20), actual.getRGB(0, 0, 20, 10, null, 0, 20));
	}

	static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 20, 10);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static byte[] gameJar() throws IOException {
		// "cfe" writes a Main-Class entry naming the nested class, and the file added is
		// fr/zensarex/launch/MainTest$Game.class taken from ../test-classes.
		ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "cfe", "../game.jar", Game.class.getName(), "-C", "../test-classes", Game.class.getName().replace('.', '/') + ".class");
		return Files.readAllBytes(Paths.get("../game.jar"));
	}
}
