/*
 * Runs a desktop updater: a window asks for a version code, and a worker thread downloads a zip
 * archive for that code, extracts it into a staging directory and moves its top-level entries into
 * the working directory. Each entry being replaced is first moved into a backup directory. If a
 * step throws, the backed-up entries are moved back before the error reaches the window. start
 * must build the frame before any update runs, and results come back to the window as coloured
 * messages or an error dialog.
 */
package ixledex.browser.updater;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Updater {

	/**
	 * The system property updater.website overrides the default; SERVER turns the key into a query
	 * string, so key "abc" requests WEBSITE + "update.php?abc".
	 */
	private static final String WEBSITE = System.getProperty("updater.website", "https://updates.example/");
	private static final String SERVER = WEBSITE + "update.php?";

	/**
	 * Once failures reaches this value, downloadUpdate refuses before opening any URL.
	 */
	private static final int MAX_ATTEMPTS = 3;

	private static final String UPDATE_FILE = "update";
	private static final String UPDATE_DIR = ".update";
	private static final String BACKUP_DIR = ".backup";

	private static final String TITLE = "Bonzai STL Browser Updater - updates.example - Jane Doe";

	private static final String UPDATE_LABEL_TEXT = "To update the software, please enter the version code :";
	private static final String WRONG_KEY = "Wrong or outdated version code";
	private static final String GETKEY_LABEL_TEXT = "You can obtain the lastest version code here:";
	private static final String OPENURL_LABEL_TEXT = "Visit URL";
	private static final String COPYURL_LABEL_TEXT = "Copy URL";
	private static final String UPDATED = "Updated to %s";
	private static final String UPDATING = "Updating ...";
	private static final String UPDATE_BUTTON_TEXT = "Update";
	private static final String TECHNICAL_ERROR = "A technical error occurred, please contact support :";
	private static final String SUCCESS_TO_OPEN_BROWSER = "Browser opened.";
	private static final String SUCCESS_TO_COPY_URL = "URL copied to system clipboard.";
	private static final String FAIL_TO_OPEN_BROWSER = "Can't open the browser.";
	private static final String FAIL_TO_COPY_URL = "Can't copy the URL in system clipboard.";

	public static void main(String[] args) {
		new Updater().start();
	}

	UpdaterFrame frame;
	/**
	 * Counts consecutive rejected keys and is reset only by a successful download; it is touched
	 * only from the frame's single worker thread.
	 */
	int failures = 0;

	void start() {
		frame = new UpdaterFrame(this);
		frame.setVisible(true);
	}

	void doUpdate(String key) throws Exception {
		// The nesting fixes the order: backup directory, staging directory, then download. Each
		// autoDelete removes its path on the way out, so the archive goes first, then the staging
		// directory, then the backup directory, whether or not the update succeeded.
		autoDelete(cleanDir(BACKUP_DIR), backupDir -> {
			try {
				autoDelete(cleanDir(UPDATE_DIR), updateDir -> {
					autoDelete(downloadUpdate(key), updateFile -> {
						unzipUpdate(updateFile, updateDir);
						performUpdate(updateDir, backupDir);
					});
				});
			} catch (Exception e) {
				// Restore the files that were replaced before the failure
				try {
					// A failing revert is swallowed so that the original exception, not the revert
					// error, is what the window reports.
					revertUpdate(backupDir);
				} catch (Throwable ignored) {

				}
				throw e;
			}
		});
	}

	private Path downloadUpdate(String key) throws IOException {
		// After three rejected keys the fourth call throws a plain RuntimeException. The window
		// treats that as a technical error rather than a wrong key, and because failures is never
		// reset on this path, every later attempt in the same run fails the same way.
		if (failures >= MAX_ATTEMPTS) {
			throw new RuntimeException();
		}
		try {
			// A key starting with "file:" is used as a URL by itself; any other key is appended to
			// the server address.
			URL url = key.startsWith("file:") ? new URL(key) : new URL(SERVER + key);
			try (InputStream in = url.openStream()) {
				Path updateFile = Paths.get(UPDATE_FILE);
				Files.copy(in, updateFile, StandardCopyOption.REPLACE_EXISTING);
				failures = 0;
				return updateFile;
			}
		} catch (FileNotFoundException | MalformedURLException e) {
			// Only a missing resource or a malformed URL counts as a wrong key;
			// IllegalArgumentException is what the window maps to the wrong-code message, while
			// other IOExceptions become a technical error.
			failures += 1;
			throw new IllegalArgumentException(key, e);
		}
	}

	private Path cleanDir(String path) throws IOException {
		Path dir = Paths.get(path);
		// deleteDir swallows errors, including a directory that does not exist yet, so this works
		// on first run too.
		deleteDir(dir);
		Files.createDirectories(dir);
		return dir;
	}

	private void unzipUpdate(Path updateFile, Path updateDir) throws Exception {
		// The base is made absolute and normalized so that the prefix check below compares like
		// with like.
		Path baseDir = updateDir.toAbsolutePath().normalize();
		try (ZipFile zipFile = new ZipFile(updateFile.toFile(), ZipFile.OPEN_READ)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					try (InputStream in = zipFile.getInputStream(entry)) {
						Path entryFile = baseDir.resolve(entry.getName()).normalize();
						// An entry such as "../x" normalizes to a path outside the base and is
						// rejected, as is one that resolves to the base itself.
						if (!entryFile.startsWith(baseDir) || entryFile.equals(baseDir)) {
							throw new IOException("Invalid entry in update archive: " + entry.getName());
						}
						if (entryFile.getParent() != null) {
							Files.createDirectories(entryFile.getParent());
						}
						// Without REPLACE_EXISTING this throws if two entries resolve to the same
						// file; the staging directory starts empty, so that only happens within
						// one archive.
						Files.copy(in, entryFile);
					}
				}
			}
		}
	}

	private void performUpdate(Path updateDir, Path backupDir) throws Exception {
		// An empty path resolves against the process working directory, which is where the update
		// lands.
		Path target = Paths.get("");
		// Only top-level entries are moved, so a subdirectory is replaced as a whole, not merged.
		for (File file : updateDir.toFile().listFiles()) {
			String fileName = file.getName();
			Path dst = target.resolve(fileName);
			if (Files.exists(dst)) {
				// Moving the existing entry away first keeps it for revertUpdate and means the
				// next move never meets a non-empty directory at dst.
				move(dst, backupDir.resolve(fileName));
			}
			move(file.toPath(), dst);
		}
	}

	private void revertUpdate(Path backupDir) throws Exception {
		Path target = Paths.get("");
		// Moves back every entry saved so far, which is only those replaced before the failure.
		for (File file : backupDir.toFile().listFiles()) {
			Path dst = target.resolve(file.getName());
			move(file.toPath(), dst);
		}
	}

	private void move(Path source, Path target) throws Exception {
		Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	// Runs the consumer, then always deletes the given file or directory
	private void autoDelete(Path path, PathConsumer c) throws Exception {
		try {
			c.accept(path);
		} finally {
			// If the consumer already removed the path, it is no longer a directory and deleteFile
			// simply finds nothing to delete.
			if (Files.isDirectory(path)) {
				deleteDir(path);
			} else {
				deleteFile(path);
			}
		}
	}

	private void deleteFile(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (Throwable ignored) {

		}
	}


	private void deleteDir(Path dir) {
		try (Stream<Path> walk = Files.walk(dir)) {
			// Reverse ordering puts children before their parents, e.g. "d/a" before "d", so each
			// directory is empty by the time it is deleted; failed deletes are ignored.
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (Throwable ignored) {

		}
	}

	/**
	 * Unlike java.util.function.Consumer, accept may throw checked exceptions, which autoDelete
	 * lets through after cleanup.
	 */
	interface PathConsumer {
		void accept(Path path) throws Exception;
	}

	static class UpdaterFrame extends JFrame {

		static {
			try {
				// Runs once, before the first frame is built, so every component takes the
				// platform look and feel; if it fails, the default stays.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Throwable ignored) {

			}
		}

		private final Updater updater;
		/**
		 * A single thread keeps updates off the event thread and runs queued update requests one
		 * at a time.
		 */
		private final Executor executor;
		private final JTextField versionCode;
		private final JLabel error;
		private final JPanel errorBackground;
		private final JButton update;

		public UpdaterFrame(Updater updater) {
			this.updater = updater;
			executor = Executors.newSingleThreadExecutor();

			setTitle(TITLE);
			setAlwaysOnTop(true);
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			setSize(450, 300);
			setLocationRelativeTo(null);

			JTextField url = new JTextField(WEBSITE);
			url.setEditable(false);

			JButton openUrl = new JButton(OPENURL_LABEL_TEXT);
			openUrl.addActionListener(this::openWebsite);

			JButton copyUrl = new JButton(COPYURL_LABEL_TEXT);
			copyUrl.addActionListener(this::copyWebsite);

			update = new JButton(UPDATE_BUTTON_TEXT);
			// Stays disabled until the version field holds non-blank text.
			update.setEnabled(false);
			update.addActionListener(this::onUpdateAction);

			error = new JLabel();
			errorBackground = new JPanel();
			errorBackground.setLayout(new GridBagLayout());
			errorBackground.setVisible(false);
			errorBackground.add(error);
			errorBackground.setSize(0, 40);

			versionCode = new JTextField();
			versionCode.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent documentEvent) {
					onVersionCodeChanged();
				}

				@Override
				public void removeUpdate(DocumentEvent documentEvent) {
					onVersionCodeChanged();
				}

				@Override
				public void changedUpdate(DocumentEvent documentEvent) {
					onVersionCodeChanged();
				}
			});

			// y advances once per row, giving rows 0 to 7; the two URL buttons share row 2 in
			// columns 0 and 1.
			int y = 0;
			Container contentPane = getContentPane();
			contentPane.setLayout(new GridBagLayout());
			contentPane.add(new JLabel(GETKEY_LABEL_TEXT), c2(y++, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
			contentPane.add(url, c2(y++, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
			contentPane.add(openUrl, c1(0, y, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
			contentPane.add(copyUrl, c1(1, y++, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
			contentPane.add(Box.createRigidArea(new Dimension(0, 20)), c2(y++, GridBagConstraints.BOTH, GridBagConstraints.WEST));
			contentPane.add(new JLabel(UPDATE_LABEL_TEXT), c2(y++, GridBagConstraints.NONE, GridBagConstraints.WEST));
			contentPane.add(versionCode, c2(y++, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
			contentPane.add(update, c2(y++, GridBagConstraints.NONE, GridBagConstraints.CENTER));
			contentPane.add(errorBackground, c2(y++, GridBagConstraints.BOTH, GridBagConstraints.WEST));
		}

		private void openWebsite(ActionEvent actionEvent) {
			try {
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.BROWSE)) {
						desktop.browse(new URI(WEBSITE));
						updateLabel(SUCCESS_TO_OPEN_BROWSER, Color.GREEN);
						return;
					}
				}
			} catch (Throwable ignored) {

			}
			updateLabel(FAIL_TO_OPEN_BROWSER, Color.YELLOW);
		}

		private void copyWebsite(ActionEvent actionEvent) {
			try {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(WEBSITE), null);
				updateLabel(SUCCESS_TO_COPY_URL, Color.GREEN);
			} catch (Throwable ignored) {
				updateLabel(FAIL_TO_COPY_URL, Color.YELLOW);
			}
		}

		private void onVersionCodeChanged() {
			errorBackground.setVisible(false);
			// Trimming means a field of spaces still leaves the button disabled, and any edit
			// hides the last message.
			update.setEnabled(!getVersionCode().isEmpty());
		}

		private void onUpdateAction(ActionEvent actionEvent) {
			String key = getVersionCode();
			// The key is read on the event thread before handing off, so later edits do not change
			// the update in progress.
			executor.execute(() -> {
				setUpdateEnabled(false);
				try {
					updateLabel(UPDATING, Color.YELLOW);
					try {
						updater.doUpdate(key);
						updateLabel(String.format(UPDATED, key), Color.GREEN);
					} catch (IllegalArgumentException e) {
						// A RuntimeException from the attempt limit is not an
						// IllegalArgumentException, so it falls through to the error dialog.
						updateLabel(WRONG_KEY, Color.RED);
					} catch (Throwable t) {
						showErrorDialog(t);
					}
				} finally {
					// Re-enabled even after a failure so the user can retry with another code.
					setUpdateEnabled(true);
				}
			});
		}


		private String getVersionCode() {
			return versionCode.getText().trim();
		}

		private void updateLabel(String message, Color color) {
			// Called from the worker thread, so Swing state is changed only through the event
			// queue.
			SwingUtilities.invokeLater(() -> {
				error.setText(message);
				errorBackground.setBackground(color);
				errorBackground.setVisible(true);
			});
		}

		private void setUpdateEnabled(boolean enabled) {
			SwingUtilities.invokeLater(() -> {
				update.setEnabled(enabled);
			});
		}

		private void showErrorDialog(Throwable t) {
			// The text is built on the calling thread and only the dialog is shown on the event
			// thread.
			StringBuilder sb = new StringBuilder();
			sb.append(TECHNICAL_ERROR);
			sb.append("\n").append(t);
			for (StackTraceElement ste : t.getStackTrace()) {
				sb.append("\n").append("\tat ").append(ste);
			}
			String stackTrace = sb.toString();
			SwingUtilities.invokeLater(() -> {
				errorBackground.setVisible(false);
				JOptionPane.showMessageDialog(this, stackTrace);
			});
		}

		private GridBagConstraints c1(int x, int y, int fill, int anchor) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = x;
			c.gridy = y;
			// Only filled cells get horizontal weight, so they absorb extra width; c1(1, 2,
			// HORIZONTAL, WEST) gives column 1, row 2, weightx 1.0.
			c.weightx = fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH ? 1.0 : 0.0;
			c.fill = fill;
			c.anchor = anchor;
			return c;
		}

		private GridBagConstraints c2(int y, int fill, int anchor) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			// Spanning both columns lets full-width rows sit above and below the two side-by-side
			// URL buttons.
			c.gridwidth = 2;
			c.weightx = fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH ? 1.0 : 0.0;
			c.fill = fill;
			c.anchor = anchor;
			return c;
		}
	}

}
