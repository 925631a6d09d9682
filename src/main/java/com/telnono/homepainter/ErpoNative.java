/*
 * Cordova plugin that dispatches JavaScript calls by action name. "test" logs to the console,
 * "testParams" echoes its first argument back through the callback, "testCall" runs a JavaScript
 * function in the web view, and "share" opens the system share chooser with text and optionally an
 * image that is first written to a file. Known actions return true and unknown ones return false.
 */
package com.telnono.homepainter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ErpoNative extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (action.equals("test")) {
			System.out.println("Console TEST");

			return true;
		} else if (action.equals("testParams")) {

			String test1 = null;

			if (args.length() > 0) {
				test1 = args.getString(0);
			}

			testParams(test1, callbackContext);

			return true;
		} else if (action.equals("testCall")) {
			// loadUrl on the web view must run on the UI thread, so the call is posted there
			// instead of being made on the plugin's calling thread.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:testFunction()");
				}
			});
			return true;
		} else if (action.equals("share")) {

			String title = null;
			String message = null;
			String subject = null;
			String image = null;

			// Arguments are positional: 0 title, 1 message, 2 subject, 3 image as a base64 data
			// URI. The literal string "null" turns the subject into an empty string but removes
			// the image entirely.
			if (args.length() > 0) {
				title = args.getString(0);
				if (!args.isNull(1))
					message = args.getString(1);
				if (!args.isNull(2)) {
					subject = args.getString(2);
					if (subject.equals("null"))
						subject = "";
				}
				if (!args.isNull(3)) {
					image = args.getString(3);
					if (image.equals("null"))
						image = null;
				}
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			if (message != null)
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			if (image != null) {
				try {

					// strip the data URI prefix before decoding
					String base64EncodedImage = image.substring(image.indexOf(",") + 1);
					// With no comma, indexOf gives -1 and the whole string is decoded;
					// "data:image/jpeg;base64,QUJD" leaves only "QUJD".
					byte[] decodedString = Base64.decode(base64EncodedImage, Base64.DEFAULT);
					BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

					Context context = cordova.getActivity().getApplicationContext();

					String storagePath = null;

					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						storagePath = context.getExternalFilesDir("").getPath();
					} else
						storagePath = context.getFilesDir().getPath();

					// The file name is fixed, so each share overwrites the previous image;
					// FileOutputStream truncates an existing file.
					File file = new File(storagePath + "/HomePainter.jpg");
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(decodedString);
					} finally {
						fos.close();
					}

					Uri contentUri = Uri.EMPTY;

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						contentUri = FileProvider.getUriForFile(context, "com.telnono.homepainter.provider", file);
					else
						contentUri = Uri.fromFile(file);

					sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					sendIntent.setType("image/jpg");
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					cordova.getActivity().startActivity(Intent.createChooser(sendIntent, title));
				} catch (Exception e) {
					// Any failure from decoding through starting the chooser reaches JavaScript as
					// the exception text.
					callbackContext.error(e.toString());
				}
			} else if (message != null) {
				// This is the text-only share. With neither a message nor an image, no chooser
				// opens, yet the action still returns true.
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				cordova.getActivity().startActivity(Intent.createChooser(sendIntent, title));
			}

			return true;
		}

		return false;
	}

	/**
	 * Succeeds with the argument when one was given and errors when testParams had no arguments.
	 */
	private void testParams(String test1, CallbackContext callbackContext) {
		if (test1 != null) {
			callbackContext.success(test1);
		} else {
			callbackContext.error("Vsaj 1 parameter");
		}
	}
}
