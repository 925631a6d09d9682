/*
 * Keeps a local "App" folder in step with an update server as an AsyncTask. In the background it
 * posts the stored max date to /Updater/Check, and only if the reply is the JSON string "true"
 * does it post the stored file list to /Updater/Compare. The returned add/delete entries are
 * applied to a copy, App_New, while the progress bar advances; App is then deleted and App_New
 * renamed in its place. The newest fileDate and the server's list are saved only after that swap,
 * and they become the request bodies of the next run. Every file path is rooted in the external
 * files dir when storage was mounted at class load, else in the internal files dir.
 */
package com.telnono.homepainter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String result is null on every path of doInBackground, so onPostExecute always receives null
 * and its listener cannot tell an update from no update.
 */
public class AppUpdater extends AsyncTask<Void,Void,String> {
    static final String ServerUrl = "http://www.updates.example";
    /**
     * Read once when the class is loaded, so a later mount or unmount is not seen; every
     * storage-root choice below compares against this value.
     */
    static final String state = Environment.getExternalStorageState();
    public Context currentContext;
    public ProgressBar currentProgress;

    private AppUpdaterEventListener taskCallback;

    /**
     * Static, so it is shared by all instances and keeps the last list received after the task
     * ends.
     */
    public static JSONArray tFileArray;

    public AppUpdater(Context c, ProgressBar progress, AppUpdaterEventListener appUpdaterEventListener) {
        currentContext = c;
        taskCallback = appUpdaterEventListener;
        currentProgress = progress;
    }

    @Override
    protected String doInBackground(Void... params) {
        boolean updateNeeded = CheckUpdate();
        if (updateNeeded) {
            // Slot 0 holds a JSONArray on success, "" on an empty reply, or null if parsing threw;
            // the instanceof test rejects both failure cases.
            Object[] compare = GetCompareList();
            // no usable file list from the server
            if (!(compare[0] instanceof JSONArray)) {
                return null;
            }
            String path;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                path = currentContext.getExternalFilesDir("").getPath();
            } else {
                path = currentContext.getFilesDir().getPath();
            }
            // log.txt is cleared and rewritten with the received list on each run that gets this
            // far, whether or not the update later succeeds.
            DeletePath(path + "/log.txt");
            WriteToFile("log.txt", compare[0].toString());
            tFileArray = (JSONArray) compare[0];
            setProgressBarMax(tFileArray.length());
            String jsonFile = (String) compare[1];
            // Computed from the list before any file is touched, so the value saved below matches
            // the entries that were applied.
            String maxDate = GetMaxDate(tFileArray);
            // The markers are saved only on a full success, so after a failed run the old markers
            // are sent again and the server can offer the same update.
            if (UpdateFiles(tFileArray)) {
                WriteToFile("maxDateFile.txt", maxDate);
                WriteToFile("jsonFileList.txt", jsonFile);
            }
        }
        return null;
    }

    public void setProgressBarMax(int maxNum) {
        currentProgress.setMax(maxNum);
    }

    public void setProgress(int i) {
        currentProgress.setProgress(i);
    }

    @Override
    protected void onPostExecute(final String success) {
        taskCallback.onSuccess();
    }

    /**
     * The request body is {"jsonFiles": <stored date text>} with the date sent as a string value;
     * with no stored date it sends "[]". Only an exact reply of "true" wrapped in quotes, as a
     * JSON-encoded string, counts; a bare true, an empty reply or an exception all give false.
     */
    public boolean CheckUpdate() {
        boolean updateNeeded = false;

        String currMaxDate = GetMaxDateCurrentFile();
        if (currMaxDate.equals("")) {
            currMaxDate = "[]";
        }

        try {
            JSONObject impObj_Check = new JSONObject();
            impObj_Check.put("jsonFiles", currMaxDate);
            String returnJSON_Check = HTTP_Request(ServerUrl + "/Updater/Check", impObj_Check.toString(), 3000, 3000);
            if (returnJSON_Check.equals("")) {
                // no response from the server
            } else {
                if (returnJSON_Check
                        .equals("\"true\"")) {
                    updateNeeded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateNeeded;
    }

    /**
     * Returns a two-slot array: the parsed JSONArray and the unescaped text it was parsed from,
     * which is later stored as jsonFileList.txt. If parsing throws, both slots stay null.
     */
    public Object[] GetCompareList() {
        Object[] returnArray = new Object[2];
        String compareList = GetCompareListCurrentFile();
        if (compareList.equals("")) {
            compareList = "[]";
        }
        try {
            JSONObject impObj_Compare = new JSONObject();
            impObj_Compare.put("jsonFiles", compareList);
            String returnJSON_Compare = HTTP_Request(ServerUrl + "/Updater/Compare", impObj_Compare.toString(), 3000, 3000);
            if (returnJSON_Compare
                    .equals("")) {
                returnArray[0] = "";
                returnArray[1] = "";
            } else {
                // The reply is expected to be a JSON string that wraps an escaped array. Its first
                // and last characters are dropped and each \" becomes ", so a reply of
                // "[{\"fileName\":\"a.png\"}]" becomes [{"fileName":"a.png"}].
                String returnJSON_Update = returnJSON_Compare.substring(1, returnJSON_Compare.length() - 1)
                        .replace("\\\"", "\"");
                JSONArray jsonArray = new JSONArray(returnJSON_Update);
                returnArray[0] = jsonArray;
                returnArray[1] = returnJSON_Update;
            }
        } catch (Exception e) {
        }
        return returnArray;
    }

    /**
     * Picks the largest fileDate by String.compareTo, so it orders dates correctly only if they
     * use a lexicographically sortable form. An empty array returns "". If an entry lacks
     * fileDate, the loop stops and the largest date seen so far is returned.
     */
    public String GetMaxDate(JSONArray fileArray) {
        String currMaxDate = "";
        try {
            for (int i = 0; i < fileArray.length(); i++) {
                String tempDate = fileArray.getJSONObject(i).getString("fileDate");
                if (tempDate.compareTo(currMaxDate) > 0) {
                    currMaxDate = tempDate;
                }
            }
        } catch (Exception e) {
        }
        return currMaxDate;
    }

    /**
     * Works on a staged copy. App_New is cleared and seeded with App, the entries are applied
     * there, and App is replaced only after every entry is handled. A failed download returns
     * false before the swap, leaving App unchanged. Any exception, including the RuntimeException
     * that CreateFile or CopyPath throws, also gives false.
     */
    public boolean UpdateFiles(JSONArray fileArray) {
        boolean success = false;
        try {
            String newDir;
            String orgDir;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                newDir = currentContext.getExternalFilesDir("App_New").getPath();
                orgDir = currentContext.getExternalFilesDir("App").getPath();
            } else {
                newDir = currentContext.getFilesDir().getPath() + "/App_New";
                orgDir = currentContext.getFilesDir().getPath() + "/App";
            }
            DeletePath(newDir);
            CopyPath(orgDir, newDir);
            for (int i = 0; i < fileArray.length(); i++) {
                // Progress is 1-based, so the last entry sets it to length, which equals the max
                // set in doInBackground.
                setProgress(i+1);
                JSONObject obj = fileArray.getJSONObject(i);
                String action = obj.getString("fileAction");
                String url = obj.getString("fileUrl");
                String fileName = obj.getString("fileName");
                // Any action other than "add" or "delete" is skipped without error.
                if (action.equals("add")) {
                    InputStream is = Download_FromUrl(url);
                    if (is != null) {
                        CreateFile(fileName, is);
                    } else {
                        return false;
                    }
                } else if (action.equals("delete") && isInsideDir(newDir, fileName)) {
                    DeletePath(newDir + "/" + fileName);
                }
            }
            // The swap is delete-then-rename, so for a short time there is no App folder at all.
            DeletePath(orgDir);
            RenamePath(newDir, orgDir);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Picks the connection class by scheme, case-insensitively. Both branches return "" on any
     * failure, which callers treat as "no response".
     */
    private String HTTP_Request(String urlStr, String body, int connectTimeout, int readTimeout) {
        if (urlStr.toUpperCase().startsWith("HTTPS://")) {
            return https(urlStr, body, connectTimeout, readTimeout);
        } else {
            return http(urlStr, body, connectTimeout, readTimeout);
        }
    }

    /**
     * Posts the body as UTF-8 JSON and joins the response lines without their line breaks, because
     * readLine strips them. A non-2xx status makes getInputStream throw, so it also ends in "".
     */
    private String http(String urlStr, String body, int connectTimeout, int readTimeout) {
        String result = "";
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.connect();
            //Send request
            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            bw.write(body);
            bw.flush();
            bw.close();

            //Get Response
            BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream()), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            result = sb.toString();
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same request and read sequence as http, but it casts to HttpsURLConnection; it is reached
     * only for https URLs, where that cast holds.
     */
    private String https(String urlStr, String body, int connectTimeout, int readTimeout) {
        String result = "";
        try {
            URL url = new URL(urlStr);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.connect();
            //Send request
            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            bw.write(body);
            bw.flush();
            bw.close();

            //Get Response
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    (urlConnection.getInputStream()), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            result = sb.toString();
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens a default GET and returns the open stream, or null if opening fails. The caller must
     * close it, which CreateFile does on the paths where it writes or rejects.
     */
    private InputStream Download_FromUrl(String fileURL) {
        InputStream inputStream = null;
        try {
            URL url = new URL(fileURL);

            URLConnection urlCon = url.openConnection();
            inputStream = urlCon.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * fileName is a path relative to App_New with "/" separators. Each part becomes a directory,
     * except a last part that contains a dot, which becomes the file the stream is copied into.
     * For example, "img/logo.png" runs mkdirs on App_New/img/ and then writes
     * App_New/img/logo.png. If the last part has no dot, as in "data/readme", only directories are
     * made and the stream is never read.
     */
    public void CreateFile(String fileName, InputStream in) {
        try {
            String newDir;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                newDir = currentContext.getExternalFilesDir("App_New").getPath();
            } else {
                newDir = currentContext.getFilesDir().getPath() + "/App_New";
            }

            // A name that resolves outside App_New is dropped quietly, so UpdateFiles goes on with
            // the next entry.
            if (!isInsideDir(newDir, fileName)) {
                in.close();
                return;
            }

            String[] fileComponents = fileName.split("/");
            String tempPath = "";
            for (int i = 0; i < fileComponents.length; i++) {
                // A dot in a parent part such as "v1.2/a.txt" still makes a directory, because
                // only the last part is tested.
                if (fileComponents[i].contains(".") && fileComponents.length - 1 == i) {
                    tempPath += fileComponents[i];
                    // false truncates any copy of the file carried over from App by CopyPath.
                    FileOutputStream out = new FileOutputStream(new File(newDir + "/" + tempPath), false);
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                } else {
                    tempPath += fileComponents[i] + "/";
                    File f = new File(newDir + "/" + tempPath);
                    f.mkdirs();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped as unchecked so the failure leaves this void method; UpdateFiles catches it
            // and reports false.
            throw new RuntimeException(e);
        }
    }

    /**
     * Both paths are canonicalized, so ".." and symlinks are resolved before the prefix test. The
     * appended separator means a sibling such as App_NewX is not inside, and an empty name that
     * resolves to the base itself is not inside either. Example: a base of /f/App_New with
     * "../App/x" resolves to /f/App/x, which gives false.
     */
    private static boolean isInsideDir(String dir, String relativeName) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, relativeName).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    public static void DeletePath(String path) {
        File file = new File(path);
        deleteRecursive(file);
    }

    /**
     * Children are deleted before their parent because File.delete removes only empty directories.
     * A path that does not exist is neither a directory nor deletable, so the call just does
     * nothing.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Uses File.renameTo and discards its boolean result.
     */
    public void RenamePath(String from, String to) {
        File oldFile = new File(from);
        File newFile = new File(to);
        oldFile.renameTo(newFile);
    }

    /**
     * Recurses depth-first, so each mkdir runs after its parent already exists. Files are copied
     * in 1 KB chunks. A source that does not exist is skipped, and an I/O error is rethrown
     * unchecked, ending UpdateFiles with false.
     */
    public void CopyPath(String from, String to) {
        try {
            File sourceLocation = new File(from);
            File targetLocation = new File(to);
            if (sourceLocation.isDirectory()) {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                }

                String[] children = sourceLocation.list();
                for (int i = 0; i < children.length; i++) {
                    CopyPath(sourceLocation + "/" + children[i],
                            targetLocation + "/" + children[i]);
                }
            } else if (sourceLocation.exists()) {

                InputStream in = new FileInputStream(sourceLocation);

                OutputStream out = new FileOutputStream(targetLocation);

                // Copy the bits from instream to outstream
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns "" both when maxDateFile.txt is missing and when reading it fails; CheckUpdate maps
     * that to "[]".
     */
    public String GetMaxDateCurrentFile() {
        String readedContent = "";
        String file = "maxDateFile.txt";
        String path;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = currentContext.getExternalFilesDir("").getPath();
        } else {
            path = currentContext.getFilesDir().getPath();
        }
        try {
            File fl = new File(path + "/" + file);
            if (fl.exists()) {
                FileInputStream fin = new FileInputStream(fl);
                readedContent = convertStreamToString(fin);
                fin.close();
            }
        } catch (Exception e) {
        }

        return readedContent;
    }

    /**
     * Same lookup as GetMaxDateCurrentFile but for jsonFileList.txt, the list stored by the last
     * successful update.
     */
    public String GetCompareListCurrentFile() {
        String readedContent = "";
        String file = "jsonFileList.txt";
        String path;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = currentContext.getExternalFilesDir("").getPath();
        } else {
            path = currentContext.getFilesDir().getPath();
        }
        try {
            File fl = new File(path + "/" + file);
            if (fl.exists()) {
                FileInputStream fin = new FileInputStream(fl);
                readedContent = convertStreamToString(fin);
                fin.close();
            }
        } catch (Exception e) {
        }

        return readedContent;
    }

    /**
     * Overwrites the file on each call. Text is encoded with the platform default charset while
     * convertStreamToString decodes UTF-8. Errors are only printed, so callers continue as if the
     * write worked.
     */
    public void WriteToFile(String fileName, String fileText) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = currentContext.getExternalFilesDir("").getPath();
        } else {
            path = currentContext.getFilesDir().getPath();
        }
        try {
            FileOutputStream outputStream = new FileOutputStream(new File(path + "/" + fileName), false);
            outputStream.write(fileText.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the stream itself in finally, even when reading fails, so a caller's own close that
     * follows is a repeat; a null stream gives "".
     */
    public String convertStreamToString(InputStream is) throws IOException {
        //
        // To convert the InputStream to String we use the
        // Reader.read(char[] buffer) method. We iterate until the
        // Reader return -1 which means there's no more data to
        // read. We use the StringWriter class to produce the string.
        //
        String s;
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            s = writer.toString();
        } else {
            s = "";
        }
        return s;
    }

}
