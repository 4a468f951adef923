/*
 * Exercises the updater window and its update routine from a JUnit test run in a scratch working
 * folder. A static block starts a local HTTP server on a free port that maps a query string to a
 * zip held in ARCHIVES, and points the updater.website system property at it. Each test drives the
 * Swing window on the event thread through helpers that find components by walking the content
 * pane, then polls the message label and checks files on disk.
 */
package ixledex.browser.updater;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

// Runs in the working folder that surefire gives it (target/work): the updater replaces files there.
class UpdaterTest {

	// Version code -> archive, answered by the update server at updater.website
	static final Map<String, byte[]> ARCHIVES = new HashMap<>();
	static final String WEBSITE;

	static {
		// Port 0 lets the system pick a free port, so parallel or repeated runs don't clash; the
		// real port is read back after start.
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/update.php", exchange -> {
				// The whole query string is the version code, so a request for update.php?2.1
				// looks up key 2.1.
				byte[] zip = ARCHIVES.get(exchange.getRequestURI().getQuery());
				// A length of -1 sends no body with the 404; on 200 the exact zip length is
				// declared before writing.
				exchange.sendResponseHeaders(zip == null ? 404 : 200, zip == null ? -1 : zip.length);
				try (OutputStream out = exchange.getResponseBody()) {
					if (zip != null) {
						out.write(zip);
					}
				}
			});
			server.start();
			WEBSITE = "http://localhost:" + server.getAddress().getPort() + "/";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Set during class initialisation, so it is in place before the field initialiser below
		// builds any Updater.
		System.setProperty("updater.website", WEBSITE);
	}

	Updater updater = new Updater();

	@AfterEach
	void closeWindow() throws Exception {
		// Frame stays null when a test calls doUpdate without start, so there is nothing to
		// dispose.
		if (updater.frame != null) {
			SwingUtilities.invokeAndWait(updater.frame::dispose);
		}
	}

	@Test
	void windowOpensCentredWithWebsiteAndUpdateDisabled() throws Exception {
		start();
		Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
		assertEquals(450, updater.frame.getWidth());
		// 225 is half of the 450 width and 150 half the height, so a frame at x 735 on a screen
		// centred at 960 passes; the delta of 1 absorbs odd-pixel rounding.
		assertEquals(centre.x, updater.frame.getX() + 225, 1);
		assertEquals(centre.y, updater.frame.getY() + 150, 1);
		assertEquals(WEBSITE, urlField().getText());
		assertFalse(urlField().isEditable());
		assertFalse(button("Update").isEnabled());
	}

	@Test
	void copyUrlPutsWebsiteOnClipboard() throws Exception {
		start();
		click("Copy URL");
		waitForMessage("URL copied to system clipboard.");
		assertEquals(WEBSITE, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void visitUrlTellsWhetherTheBrowserOpened() throws Exception {
		start();
		boolean canBrowse = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
		click("Visit URL");
		waitForMessage(canBrowse ? "Browser opened." : "Can't open the browser.");
	}

	@Test
	void versionCodeEnablesUpdate() throws Exception {
		start();
		type("   ");
		assertFalse(button("Update").isEnabled());
		type(" 2.0 ");
		assertTrue(button("Update").isEnabled());
	}

	@Test
	void updatesFromFileUrl() throws Exception {
		write("app.txt", "old");
		write("lib/a.txt", "old");
		write("notes.txt", "mine");
		// The code typed is the file URI of the zip; notes.txt is absent from the archive and must
		// survive untouched.
		String code = zip("app.txt", "new", "lib/a.txt", "new lib").toUri().toString();
		start();
		type(code);
		click("Update");
		waitForMessage("Updated to " + code);
		assertEquals("new", read("app.txt"));
		assertEquals("new lib", read("lib/a.txt"));
		assertEquals("mine", read("notes.txt"));
		// These folder names must not remain in the working folder once the update has finished.
		for (String left : new String[] { "update", ".update", ".backup" }) {
			assertFalse(Files.exists(Paths.get(left)), left);
		}
	}

	@Test
	void updatesByVersionCodeFromServer() throws Exception {
		write("server.txt", "old");
		ARCHIVES.put("2.1", Files.readAllBytes(zip("server.txt", "2.1")));
		start();
		type("2.1");
		click("Update");
		waitForMessage("Updated to 2.1");
		assertEquals("2.1", read("server.txt"));
	}

	@Test
	void wrongCodeChangesNothingAndThreeWrongCodesEndInTechnicalError() throws Exception {
		write("wrong.txt", "old");
		start();
		type("9.9");
		click("Update");
		waitForMessage("Wrong or outdated version code");
		assertEquals("old", read("wrong.txt"));

		// A fresh Updater without a window, so the count of wrong codes starts at zero and
		// doUpdate can be called directly.
		Updater direct = new Updater();
		for (int i = 0; i < 3; i++) {
			assertThrows(IllegalArgumentException.class, () -> direct.doUpdate("9.9"));
		}
		// The fourth wrong code must fail with some other RuntimeException, not another
		// IllegalArgumentException.
		RuntimeException e = assertThrows(RuntimeException.class, () -> direct.doUpdate("9.9"));
		assertFalse(e instanceof IllegalArgumentException);
	}

	@Test
	void entryOutsideFolderIsRefused() throws Exception {
		write("evil.txt", "old");
		// evil.txt comes before the bad entry in the archive, so an unchanged evil.txt shows
		// nothing is replaced once any entry is refused.
		String code = zip("evil.txt", "new", "../x", "outside").toUri().toString();
		IOException e = assertThrows(IOException.class, () -> updater.doUpdate(code));
		assertTrue(e.getMessage().startsWith("Invalid entry in update archive"));
		assertEquals("old", read("evil.txt"));
		assertFalse(Files.exists(Paths.get("x")));
		assertFalse(Files.exists(Paths.get("../x")));
	}

	private void start() throws Exception {
		SwingUtilities.invokeAndWait(updater::start);
	}

	/**
	 * Arguments alternate name and content, so an odd count fails with an index error; the temp
	 * file is left in place.
	 */
	private static Path zip(String... namesAndContents) throws IOException {
		Path zip = Files.createTempFile("update", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	private static void write(String file, String content) throws IOException {
		Path path = Paths.get(file);
		// A bare name such as app.txt has no parent, while lib/a.txt needs its lib folder made
		// first.
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		Files.write(path, content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	private <T extends Component> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(updater.frame.getContentPane(), type, found);
		return found;
	}

	/**
	 * Walks depth first in getComponents order, so index 0 and 1 below mean the first and second
	 * text fields met in that walk.
	 */
	private static <T extends Component> void collect(Container parent, Class<T> type, List<T> found) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				collect((Container) c, type, found);
			}
		}
	}

	private JTextField urlField() {
		return all(JTextField.class).get(0);
	}

	private JButton button(String text) {
		// Throws NoSuchElementException when no button carries exactly that text.
		return all(JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	private void type(String code) throws Exception {
		// The second text field is the version code input; the first is the read-only URL field.
		SwingUtilities.invokeAndWait(() -> all(JTextField.class).get(1).setText(code));
	}

	private void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(button(text)::doClick);
	}

	// The message label is the one label that sits in its own panel
	private void waitForMessage(String expected) throws Exception {
		AtomicReference<String> shown = new AtomicReference<>();
		// Up to 100 polls of 100 ms give the message about ten seconds to appear, stopping early
		// once it matches.
		for (int i = 0; i < 100 && !expected.equals(shown.get()); i++) {
			Thread.sleep(100);
			// Labels are read on the event thread so the text seen matches what the window last
			// set.
			SwingUtilities.invokeAndWait(() -> all(JLabel.class).stream()
					.filter(l -> l.getParent() != updater.frame.getContentPane() && l.getParent().isVisible())
					.findFirst().ifPresent(l -> shown.set(l.getText())));
		}
		assertEquals(expected, shown.get());
	}
}
