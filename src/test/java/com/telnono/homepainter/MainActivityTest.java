/*
 * Launches the app against a fresh UpdateServer with files prepared in the app's files directory,
 * then checks the update screen, the files and saved state the updater leaves, and what the
 * activity shows. setUp makes the server before any launch, so its proxy settings are in place
 * when AppUpdater connects. Each test must call launch, since tearDown destroys the controller
 * that launch stores. The saved state is maxDateFile.txt, the date sent to Check, and
 * jsonFileList.txt, the list sent to Compare; App holds the page files.
 */
package com.telnono.homepainter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity and AppUpdater as the app joins them, against the tests' update server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private UpdateServer server;
	private File files;
	private ActivityController<?> controller;

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer();
		files = RuntimeEnvironment.getApplication().getFilesDir();
	}

	@After
	public void tearDown() {
		// Ends Cordova's page load timeout too.
		controller.destroy();
		server.stop();
	}

	private void write(String name, String text) throws Exception {
		File file = new File(files, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	/**
	 * Keeps the controller so tearDown can destroy it.
	 */
	private Activity launch(Bundle extras) throws Exception {
		controller = AppStart.launch(extras);
		return controller.get();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(files, name).toPath()), UTF_8);
	}

	@Test
	public void updateScreen() throws Exception {
		MainActivity activity = (MainActivity) launch(null);
		assertFalse(activity.progressBar.isIndeterminate());
		assertEquals(Color.RED, activity.progressBar.getProgressTintList().getDefaultColor());
		// The message text is the second child of the progress bar's parent.
		TextView text = (TextView) ((ViewGroup) activity.progressBar.getParent()).getChildAt(1);
		assertEquals("Updating application. Please wait.", text.getText().toString());
		assertEquals(R.style.DefaultColor, activity.getThemeResId());
	}

	@Test
	@Config(qualifiers = "sl")
	public void slovenianTexts() throws Exception {
		// No files are written, so with the default Check answer the launch ends in the error
		// dialog, whose translated title is checked too.
		Activity activity = launch(null);
		TextView text = (TextView) ((ViewGroup) ((MainActivity) activity).progressBar.getParent()).getChildAt(1);
		assertEquals("Posodabljanje aplikacije. Prosim po\u010dakajte.", text.getText().toString());
		assertEquals("Napaka aplikacije", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void startInBackground() throws Exception {
		Bundle extras = new Bundle();
		// Cordova's start-in-background extra, passed by launch into the launcher intent.
		extras.putBoolean("cdvStartInBackground", true);
		assertTrue(shadowOf(launch(extras)).isTaskMovedToBack());
	}

	@Test
	public void updateBringsFilesAndSavesState() throws Exception {
		write("maxDateFile.txt", "2026-01-01 10:00:00");
		write("jsonFileList.txt", "[{\"fileName\":\"old.txt\",\"fileDate\":\"2026-01-01 10:00:00\"}]");
		write("App/old.txt", "old");
		write("App/kept.txt", "kept");
		// Check answering "true" makes the updater send Compare, whose list adds a page, adds a
		// name that climbs out of App, and deletes old.txt.
		server.check = "\"true\"";
		server.compare = "[{\"fileName\":\"Htmls/main.html\",\"fileDate\":\"2026-02-03 04:05:06\",\"fileAction\":\"add\",\"fileUrl\":\"http://www.updates.example/f/main\"},"
				+ "{\"fileName\":\"../outside.html\",\"fileDate\":\"2026-02-01 00:00:00\",\"fileAction\":\"add\",\"fileUrl\":\"http://www.updates.example/f/main\"},"
				+ "{\"fileName\":\"old.txt\",\"fileDate\":\"2026-01-01 10:00:00\",\"fileAction\":\"delete\",\"fileUrl\":\"\"}]";
		// Both add entries fetch this path; the proxy settings bring their host's requests to the
		// local server.
		server.files.put("/f/main", "<html>new</html>");

		MainActivity activity = (MainActivity) launch(null);

		// Check carries the saved max date; Compare then carries the saved jsonFileList as a JSON
		// string, hence the escaped quotes.
		assertEquals("/Updater/Check {\"jsonFiles\":\"2026-01-01 10:00:00\"}", server.requests.get(0));
		assertTrue(server.requests.get(1).startsWith("/Updater/Compare {\"jsonFiles\":\"[{\\\"fileName\\\":\\\"old.txt\\\""));
		assertEquals("<html>new</html>", read("App/Htmls/main.html"));
		// A file the list does not name stays in App after the update.
		assertEquals("kept", read("App/kept.txt"));
		assertFalse("a name that leaves the folder", new File(files, "outside.html").exists());
		assertFalse("a delete entry", new File(files, "App/old.txt").exists());
		assertFalse(new File(files, "App_New").exists());
		// The new max date is the latest entry date: of 02-03, 02-01 and 01-01 it is 2026-02-03
		// 04:05:06.
		assertEquals("2026-02-03 04:05:06", read("maxDateFile.txt"));
		assertEquals(server.compare, read("jsonFileList.txt"));
		// log.txt holds the same list with JSON's escaped slashes, which the replace undoes before
		// comparing.
		assertEquals(server.compare, read("log.txt").replace("\\/", "/"));
		// One progress step per list entry, three in all, and all three reached.
		assertEquals(3, activity.progressBar.getMax());
		assertEquals(3, activity.progressBar.getProgress());
	}

	@Test
	public void failedDownloadKeepsTheOldPageAndState() throws Exception {
		write("App/Htmls/main.html", "<html>page</html>");
		write("maxDateFile.txt", "2026-01-01 10:00:00");
		server.check = "\"true\"";
		// The server has no /f/gone, so this download gets a 404.
		server.compare = "[{\"fileName\":\"Htmls/main.html\",\"fileDate\":\"2026-02-03 04:05:06\",\"fileAction\":\"add\",\"fileUrl\":\"http://www.updates.example/f/gone\"}]";

		launch(null);

		assertEquals("<html>page</html>", read("App/Htmls/main.html"));
		assertEquals("the update is tried again", "2026-01-01 10:00:00", read("maxDateFile.txt"));
		// Nor is a new file list saved.
		assertFalse(new File(files, "jsonFileList.txt").exists());
	}

	@Test
	public void noUpdateOpensThePage() throws Exception {
		write("App/Htmls/main.html", "<html>page</html>");
		write("maxDateFile.txt", "2026-01-01 10:00:00");

		MainActivity activity = (MainActivity) launch(null);

		// The "false" Check answer ends the update without a Compare request.
		assertEquals(1, server.requests.size());
		assertEquals("<html>page</html>", read("App/Htmls/main.html"));
		assertEquals("2026-01-01 10:00:00", read("maxDateFile.txt"));
		assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
		WebView webView = activity.findViewById(AppStart.WEB_VIEW_ID);
		// The page is loaded as a file URL under the files directory.
		assertEquals("file://" + files.getPath() + "/App/Htmls/main.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void failedUpdateClearsStateAndShowsError() throws Exception {
		// Pages without main.html, a leftover App_New and saved state; with this state and no
		// update offered the launch fails and clears all four.
		write("App/Htmls/other.html", "x");
		write("App_New/Htmls/main.html", "x");
		write("jsonFileList.txt", "[]");
		write("maxDateFile.txt", "2026-01-01 10:00:00");

		Activity activity = launch(null);

		for (String name : new String[] {"App", "App_New", "jsonFileList.txt", "maxDateFile.txt"}) {
			assertFalse(name, new File(files, name).exists());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Application error", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's handler, after which the activity is finishing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
