/*
 * Drives ErpoNative through AppStart.call, the same bridge path a page's cordova.exec takes, and
 * checks both the bridge messages it answers and the intents it starts. Each test first gets a
 * running page: openPage starts the update server, whose default Check answer offers no update,
 * writes App/Htmls/main.html and launches the app. tearDown destroys the activity before stopping
 * the server.
 */
package com.telnono.homepainter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Page calls to ErpoNative through Cordova's bridge and PluginManager, which find it by config.xml. */
@RunWith(RobolectricTestRunner.class)
public class ErpoNativeTest {
	private UpdateServer server;
	private ActivityController<?> controller;
	private Activity activity;

	@Before
	public void openPage() throws Exception {
		server = new UpdateServer();
		// A page file must exist so the launch ends in Cordova's WebView, which AppStart.call
		// looks up; with no update offered this file stays as written.
		File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "App/Htmls/main.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<html></html>".getBytes(UTF_8));
		controller = AppStart.launch(null);
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		// Stopping also clears the http proxy properties the server set, so the next test's server
		// sets its own port.
		server.stop();
	}

	private Intent sharedIntent(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		// Masked, so the check passes whatever other flags the intent also carries.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	@Test
	public void testCalls() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to catch what the "test" action prints; the finally restores it
		// even when the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			assertNull(AppStart.call(activity, "test", null));
		} finally {
			System.setOut(out);
		}
		assertEquals("Console TEST", printed.toString().trim());
		// Cordova's message is the length of the rest, then S or F for success or failure with the
		// keep-callback flag and status, the callback id AppStart.call builds, and an s-prefixed
		// string: "S01 ErpoNativetestParams shi" is 3+1+20+1+3 = 28 characters.
		assertEquals("28 S01 ErpoNativetestParams shi", AppStart.call(activity, "testParams", new JSONArray("[\"hi\"]")));
		// Without the parameter the call fails with status 9 and the given text; 42 counts the
		// rest the same way.
		assertEquals("42 F09 ErpoNativetestParams sVsaj 1 parameter", AppStart.call(activity, "testParams", null));
		assertNull(AppStart.call(activity, "testCall", null));
		WebView webView = activity.findViewById(AppStart.WEB_VIEW_ID);
		// testCall answers nothing but makes the WebView run testFunction through a javascript:
		// URL.
		assertEquals("javascript:testFunction()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void shareText() throws Exception {
		// The third argument is the string "null", and the subject extra comes out empty.
		AppStart.call(activity, "share", new JSONArray("[\"Share with\",\"Hello\",\"null\"]"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent intent = sharedIntent(chooser);
		assertEquals("text/plain", intent.getType());
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("", intent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareImage() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// A real 4×4 JPEG as a data URL, so the saved file can be compared byte for byte with what
		// was encoded.
		String image = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray());
		AppStart.call(activity, "share", new JSONArray().put("Share with").put("Look").put("My room").put(image));

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "HomePainter.jpg");
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(file.toPath()));
		Intent intent = sharedIntent(shadowOf(activity).getNextStartedActivity());
		assertEquals("image/jpg", intent.getType());
		assertEquals("My room", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The image is shared by a content URI of the app's file provider, not by a file path.
		assertEquals(Uri.parse("content://com.telnono.homepainter.provider/files/HomePainter.jpg"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		// An action ErpoNative does not know fails with status 7; 35 counts "F07 ErpoNativepaint
		// sInvalid action".
		assertEquals("35 F07 ErpoNativepaint sInvalid action", AppStart.call(activity, "paint", null));
	}
}
