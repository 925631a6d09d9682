/*
 * Launch activity that shows a bottom progress bar with a localized "updating" label, then runs an
 * AppUpdater. When the updater reports success, it loads the app's main.html from storage into the
 * Cordova web view. If that page is absent, it deletes the downloaded app folders and two state
 * files and shows a localized error dialog that closes the app. The progress bar is built here and
 * handed to AppUpdater, and the listener hides it afterwards.
 */
package com.telnono.homepainter;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	public ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enable Cordova apps to be started in the background
		Bundle extras = getIntent().getExtras();
		// A launch with the cdvStartInBackground extra set to true sends the task behind others at
		// once; the rest of the setup still runs.
		if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
			moveTaskToBack(true);
		}

		// Create Progress Bar
		RelativeLayout relativeLayout = new RelativeLayout(this);
		// The horizontal bar is built in code, starts at 0 and is passed to AppUpdater below.
		progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(0);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(false);

		// Before Lollipop there is no progress tint list, so the drawable gets a red colour filter
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		} else {
			ColorStateList colorStateList = ColorStateList.valueOf(Color.RED);
			progressBar.setProgressTintList(colorStateList);
		}

		// Width is half the screen width in pixels, for example 540 px on a 1080 px screen; height
		// is 70 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels / 2, 70);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.addView(progressBar, params);

		// Create TextView for progress bar
		TextView valueTV = new TextView(getApplicationContext(), null, android.R.attr.text);
		valueTV.setTextColor(ColorStateList.valueOf(Color.RED));
		String language = Locale.getDefault().getLanguage();
		String text = "Updating application. Please wait.";

		// Only English and Slovenian are handled; any other language keeps the English default set
		// above.
		if (language.equals("en")) {
			text = "Updating application. Please wait.";
		} else if (language.equals("sl")) {
			text = "Posodabljanje aplikacije. Prosim po\u010dakajte.";
		}

		valueTV.setText(text);
		valueTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		// The label box is exactly as wide as the measured text at 9 dip, so it does not wrap. The
		// 10 dip bottom margin, for example 20 px at density 2.0, offsets it from the bar, which
		// uses the same placement rules.
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams((int) valueTV.getPaint().measureText(text), 70);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		textParams.setMargins(0, 0, 0, margin);

		relativeLayout.addView(valueTV, textParams);

		setContentView(relativeLayout);

		cordovaInterface.getActivity().setTheme(R.style.DefaultColor);

		// check for updates
		final AppUpdater appUpdater = new AppUpdater(getApplicationContext(), progressBar,

		new AppUpdaterEventListener() {
			@Override
			public void onSuccess() {

				// INVISIBLE rather than GONE keeps the bar's space in the layout.
				progressBar.setVisibility(ProgressBar.INVISIBLE);

				String filePath = null;
				File file = null;

				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					filePath = "file://" + getApplicationContext().getExternalFilesDir("App").getPath() + "/Htmls/" + "main.html";
					file = new File(getApplicationContext().getExternalFilesDir("App").getPath() + "/Htmls/" + "main.html");

				} else {
					filePath = "file://" + getApplicationContext().getFilesDir().getPath() + "/App/Htmls/" + "main.html";
					file = new File(getApplicationContext().getFilesDir().getPath() + "/App/Htmls/" + "main.html");
				}

				if (file.exists()) {
					loadUrl(filePath);
				} else {
					String filePath_App_New = "";
					String filePath_App = "";
					String filePath_jsonFileList = "";
					String filePath_maxDateFile = "";

					// The same storage-root choice is repeated so that cleanup targets the folders
					// the existence check looked in.
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						filePath_App_New = getApplicationContext().getExternalFilesDir("App_New").getPath();
						filePath_App = getApplicationContext().getExternalFilesDir("App").getPath();
						filePath_jsonFileList = getApplicationContext().getExternalFilesDir("").getPath() + "/" + "jsonFileList.txt";
						filePath_maxDateFile = getApplicationContext().getExternalFilesDir("").getPath() + "/" + "maxDateFile.txt";

					} else {
						filePath_App_New = getApplicationContext().getFilesDir().getPath() + "/App_New";
						filePath_App = getApplicationContext().getFilesDir().getPath() + "/App";
						filePath_jsonFileList = getApplicationContext().getFilesDir().getPath() + "/jsonFileList.txt";
						filePath_maxDateFile = getApplicationContext().getFilesDir().getPath() + "/maxDateFile.txt";
					}

					// Each delete has its own try, so a failure on one path still lets the other
					// deletes and the error dialog run.
					try {
						AppUpdater.DeletePath(filePath_App_New);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					try {
						AppUpdater.DeletePath(filePath_App);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					try {
						AppUpdater.DeletePath(filePath_jsonFileList);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					try {
						AppUpdater.DeletePath(filePath_maxDateFile);
					} catch (Exception exc) {
						exc.printStackTrace();
					}

					// Show error message
					String _title = "Application error";
					String _message = "Application is not updated with the latest content. \n\n Please check your internet connection and restart application. \n\n Sometimes the update server is not available, please try again in a few mintues. \n\n We apologize for the inconvenience.";
					String _confirmText = "OK";
					// With exit set to true, CordovaActivity closes the activity once the dialog
					// is confirmed.
					boolean _exit = true;

					String language = Locale.getDefault().getLanguage();

					if (language.equals("en")) {
						_title = "Application error";
						_message = "Application is not updated with the latest content. \n\n Please check your internet connection and restart application. \n\n Sometimes the update server is not available, please try again in a few mintues. \n\n We apologize for the inconvenience.";
						_confirmText = "OK";
					} else if (language.equals("sl")) {
						_title = "Napaka aplikacije";
						_message = "Aplikacija ni posodobljena s podatki. \n\n Preverite da imate internetno povezavo in ponovno za\u017eenite aplikacijo. \n\n V\u010dasih je posodobitveni stre\u017enik nedosegljiv in lahko ponovno poizkusite \u010dez nekaj minut. \n\n Za nev\u0161e\u010dnosti se vam opravi\u010dujemo.";
						_confirmText = "Potrdi";
					}

					displayError(_title, _message, _confirmText, _exit);
				}

			}
		});

		// Starts the update; every page load or error dialog happens later, in the listener above.
		appUpdater.execute();

	}

}
