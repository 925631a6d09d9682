package com.telnono.homepainter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, its host here (the README's run command runs it; the default
 * test run leaves it out). It starts the launcher activity of the app's manifest, lets the updater
 * finish, prints what the screen shows, then makes the page calls given in the system property
 * "calls" ([[action, [args…]], …]) through Cordova's bridge, as a page's cordova.exec does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Cordova's id for its WebView. */
	static final int WEB_VIEW_ID = 100;

	/** The bridge secret that Cordova gave the loaded page. */
	static int bridgeSecret;

	@Test
	public void run() throws Exception {
		ActivityController<?> controller = launch(null);
		Activity activity = controller.get();
		WebView webView = activity.findViewById(WEB_VIEW_ID);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (webView != null) {
			System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		} else if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		}
		JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
		for (int i = 0; webView != null && i < calls.length(); i++) {
			String loaded = shadowOf(webView).getLastLoadedUrl();
			String action = calls.getJSONArray(i).getString(0);
			System.out.println(action + " answered: " + call(activity, action, calls.getJSONArray(i).optJSONArray(1)));
			if (!loaded.equals(shadowOf(webView).getLastLoadedUrl())) {
				System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
			}
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			if (chooser != null) {
				Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("Started: " + chooser.getAction() + " titled " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)
						+ " over " + intent.getAction() + " " + intent.getType() + " " + intent.getExtras()
						+ " flags 0x" + Integer.toHexString(intent.getFlags()));
			}
		}
		controller.destroy();
	}

	/**
	 * Starts the activity of the manifest's launcher intent, with the given extras, and waits until
	 * the updater has finished: Cordova's WebView is there, or an error dialog.
	 */
	static ActivityController<?> launch(Bundle extras) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		long deadline = System.currentTimeMillis() + 60000;
		while (controller.get().findViewById(WEB_VIEW_ID) == null && ShadowAlertDialog.getLatestAlertDialog() == null
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		WebView webView = controller.get().findViewById(WEB_VIEW_ID);
		if (webView != null) {
			// The loaded page opens Cordova's bridge with a "gap_init:" prompt and keeps its secret.
			JsPromptResult prompt = new JsPromptResult(result -> { });
			shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", prompt);
			bridgeSecret = Integer.parseInt(prompt.getStringResult());
		}
		return controller;
	}

	/**
	 * A page call, cordova.exec(…, "ErpoNative", action, args), through the "_cordovaNative"
	 * interface. Answers the messages that Cordova sends back to the page, or null for none.
	 */
	static String call(Activity activity, String action, JSONArray args) throws Exception {
		WebView webView = activity.findViewById(WEB_VIEW_ID);
		ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
		String answer = bridge.exec(bridgeSecret, "ErpoNative", action, "ErpoNative" + action, String.valueOf(args == null ? new JSONArray() : args));
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}
}
