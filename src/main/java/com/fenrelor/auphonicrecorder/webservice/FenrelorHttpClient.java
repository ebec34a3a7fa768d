/*
 * Sends authenticated GET and POST requests to a web API whose base URL comes from shared
 * preferences, and keeps the last response body and its parsed JSON object on the instance for the
 * getResponse helpers to read. Each get or post call goes through request, which resets the
 * previous result, stores the call's target and runs do_request. do_request authenticates with
 * either basic auth or an OAuth bearer token from AccountManager, writes any parameters and files
 * as a multipart body, and reads the success or error stream into response and resultJSON. On a
 * token error it can open the system add-account flow, and uploads report percentage progress
 * through an optional callback. Each request overwrites the shared per-request fields, so one
 * request must finish before the next starts on the same instance.
 */
package com.fenrelor.auphonicrecorder.webservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenrelorHttpClient {

    /**
     * Sent as the User-Agent header on every connection do_request opens.
     */
    public final String USER_AGENT = "Fenrelor Android Recorder";

    private final String CLIENT_ID = "YOUR_CLIENT_ID";
    private final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * do_request prepends this to each API path, so paths are passed with a leading slash, as in
     * /oauth2/token/.
     */
    public String API_BASE_URL = "https://fenrelor.com";

    /**
     * Used for preferences, AccountManager, MIME lookup for uploads, toasts and the add-account
     * prompt.
     */
    private Context c;

    private static String LTAG = "FenrelorHttpClient";

    private AccountManager mAccountManager;

    public static enum RequestType { GET, POST }
    /**
     * Target of the current request. request sets these fields and do_request reads them, so a
     * second request on this instance replaces them.
     */
    private String curApiURL = null;
    private RequestType curMethod;
    private String curParams = null;
    private String curFiles = null;

    /**
     * When false, a missing token does not open the add-account prompt. An error response then
     * also skips the status check and the toast.
     */
    public boolean showAccountLoginOnError = true;
    /**
     * Raw body of the last success or error response; null after clearRequest and when no token
     * was available.
     */
    public String response = null;
    /**
     * clearRequest leaves this object in place, but the getters refuse to read it while both flags
     * below are false.
     */
    public JSONObject resultJSON = null;
    private boolean haveResult = false;
    private boolean haveError = false;

    /**
     * Once setBasicAuth sets it, nothing here sets it back, so every later request uses basic
     * auth.
     */
    private boolean useBasicAuth = false;
    private String userName = null;
    private String userPassword = null;

    /**
     * 64 KiB: buffer size for the wrapped streams and the upper bound of each upload chunk.
     */
    protected static int MAX_BUFFER_SIZE = 1024*64;

    protected ProgressCallback progressCallback = null;

    /**
     * Receives upload progress as a whole percentage of the combined size of all files in one
     * request.
     */
    public interface ProgressCallback {
        void setProgress(int p);
    }

    /**
     * The context must be an Activity whenever the account prompt can run, because
     * addNewFenrelorAccount casts it.
     */
    public FenrelorHttpClient(Context con) {
        c = con;
        mAccountManager = AccountManager.get(c);
        API_BASE_URL = PreferenceManager.getDefaultSharedPreferences(c).getString("pref_apiBaseUrl", API_BASE_URL);
    }

    /**
     * Used to write decoded multipart values as raw UTF-8 bytes.
     */
    public static byte[] stringToUTF8(String strg) throws UnsupportedEncodingException {
        return strg.getBytes("UTF-8");
    }

    public void setBasicAuth(String username, String password) {
        userName = username;
        userPassword = password;
        useBasicAuth = true;
    }

    /**
     * Client credentials go in the basic auth header and the user's in the body. useBasicAuth
     * stays set for every later request on this instance. The user's values are URL-encoded, so
     * '&' or '=' in them cannot split the body into fields.
     */
    public void requestOAuthToken(String username, String password) throws IOException, JSONException, OperationCanceledException, AuthenticatorException {
        // Basic auth must be set before the post, or do_request would try to send a bearer token
        // for the token request itself.
        setBasicAuth(CLIENT_ID, CLIENT_SECRET);
        String POST_PARAMS = String.format("grant_type=password&client_id=%s&username=%s&password=%s", CLIENT_ID,
                URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        // The token fields arrive in resultJSON, where callers read them with getResponseJson.
        post("/oauth2/token/", POST_PARAMS);
    }

    public void registerProgressCallback(ProgressCallback pcb)
    {
        progressCallback = pcb;
    }

    /**
     * JSON Helper functions
     */

    public String getResponseJson(String key) throws JSONException {
        // Works after both success and error responses, because both leave a parsed resultJSON.
        // getString throws JSONException when the key is absent, and it turns numbers into text.
        if (!haveResult && !haveError) throw new JSONException("No result available.");
        return resultJSON.getString(key);
    }

    public String getResponseJson(String key1, String key2) throws JSONException {
        if (!haveResult && !haveError) throw new JSONException("No result available.");

        // For {"a":{"b":"x"}}, getResponseJson("a", "b") returns "x"; a missing level throws.
        JSONObject subDict = resultJSON.getJSONObject(key1);
        return subDict.getString(key2);
    }

    public List<String> getResponseList() throws JSONException {
        if (!haveResult && !haveError) throw new JSONException("No result available.");
        List<String> res = new ArrayList<String>();

        // Expects a top-level array under "data" and turns each element into a string.
        JSONArray jArray = resultJSON.getJSONArray("data");
        for(int i=0; i < jArray.length(); i++)
        {
            res.add(jArray.getString(i));
        }
        return res;
    }

    public List<String> getResponseList(String key) throws JSONException {
        if (!haveResult && !haveError) throw new JSONException("No result available.");
        List<String> res = new ArrayList<String>();

        JSONArray jArray = resultJSON.getJSONArray("data");
        for(int i=0; i < jArray.length(); i++)
        {
            // Every element of "data" must be an object holding key, or the whole call throws.
            JSONObject jObj = jArray.getJSONObject(i);
            res.add(jObj.getString(key));
        }
        return res;
    }

    public List<String> getResponseList(String key1, String key2) throws JSONException {
        if (!haveResult && !haveError) throw new JSONException("No result available.");
        List<String> res = new ArrayList<String>();

        JSONArray jArray = resultJSON.getJSONArray("data");
        for(int i=0; i < jArray.length(); i++)
        {
            JSONObject jObj = jArray.getJSONObject(i);
            JSONObject subDict = jObj.getJSONObject(key1);
            res.add(subDict.getString(key2));
        }
        return res;
    }

    public List<String> getResponseList(String key1, String key2, String defaultVal) throws JSONException {
        if (!haveResult && !haveError) throw new JSONException("No result available.");
        List<String> res = new ArrayList<String>();

        JSONArray jArray = resultJSON.getJSONArray("data");
        for(int i=0; i < jArray.length(); i++)
        {
            JSONObject jObj = jArray.getJSONObject(i);
            // A missing key1 still throws; only a missing key2 falls back to the default.
            JSONObject subDict = jObj.getJSONObject(key1);
            try {
                res.add(subDict.getString(key2));
            } catch (Exception e) {
                // For data [{"k":{}}] with key1 "k", key2 "v" and default "none", the list is
                // ["none"].
                res.add(defaultVal);
            }
        }
        return res;
    }

    /**
     * HTTP GET and POST requests
     */

    public void get(String apiUrl)
            throws IOException, JSONException, OperationCanceledException, AuthenticatorException {
        request(apiUrl, RequestType.GET, null, null);
    }

    public void post(String apiUrl, String params)
            throws IOException, JSONException, OperationCanceledException, AuthenticatorException {
        request(apiUrl, RequestType.POST, params, null);
    }

    /**
     * files holds field=path pairs joined by '&'; "audio=/sdcard/a.wav" uploads one part named
     * audio.
     */
    public void post(String apiUrl, String params, String files)
            throws IOException, JSONException, OperationCanceledException, AuthenticatorException {
        request(apiUrl, RequestType.POST, params, files);
    }

    /**
     * Fenrelor API requests
     */

    protected void request(String apiUrl, RequestType method, String params, String files)
            throws IOException, JSONException, OperationCanceledException, AuthenticatorException {
        // Clears the previous result first, so a request that returns early cannot leave an older
        // response looking current.
        clearRequest();
        curApiURL = apiUrl;
        curMethod = method;
        curParams = params;
        curFiles = files;

        do_request();
    }

    protected void do_request()
            throws IOException, JSONException, OperationCanceledException, AuthenticatorException {
        // configure request and connection
        HttpURLConnection urlConnection;
        URL url = new URL(API_BASE_URL+curApiURL);
        urlConnection = (HttpURLConnection) url.openConnection();

        // add Authentication: either add basic auth to connection, or get account and token for request header
        if (useBasicAuth) {
            // NO_WRAP keeps the encoded pair on one line, as a header value requires.
            String basicAuth = "Basic " + Base64.encodeToString((userName+":"+userPassword).getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", basicAuth);
        } else {
            // get account and add OAuth bearer header
            String authToken = getAuthToken();
            // Without a token no request is sent. response stays null and both flags stay false,
            // so every getter then throws.
            if (authToken == null) return;
            String bearerAuth = "Bearer " + authToken;
            urlConnection.setRequestProperty("Authorization", bearerAuth);
        }

        // Add debug message
        String msg = "";
        if (curMethod == RequestType.GET) msg += "GET request";
        else msg += "POST request";
        if (useBasicAuth)
            msg += ", user "+userName+",";
        else
            msg += ", token authentication,";
        msg += " to "+url.getPath();
        if (curParams != null) msg += ", with params";
        if (curFiles != null) msg += ", with files";
        Log.d(LTAG, msg);

        // add User-Agent and timeout
        urlConnection.setRequestProperty("User-Agent", USER_AGENT);
        // Connect and read each time out after 10 seconds; a timeout surfaces as an exception with
        // no error stream.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(10000);

        // POST: add params and files
        if (curMethod == RequestType.POST) {
            // HttpURLConnection defaults to GET, so only POST needs setting. A POST with neither
            // params nor files has no body.
            urlConnection.setRequestMethod("POST");
            if (curParams!=null || curFiles!=null)
                addMultipartFormParameters(urlConnection, curParams, curFiles);
        }

        // GET result: read InputStream after receiving response, then parse the JSON
        try {
            // getInputStream throws an IOException for HTTP error statuses, which moves control
            // into the catch that reads the error stream.
            InputStream inStream = new BufferedInputStream(urlConnection.getInputStream(), MAX_BUFFER_SIZE);
            response = httpStreamToString(inStream);
            resultJSON = new JSONObject(response);
            haveResult = true;
        } catch (Exception e) {
            // Without an error body (no network, a timeout, a success body that is not JSON) the
            // failure itself goes to the caller.
            if (urlConnection.getErrorStream() == null) throw e;
            InputStream inStream = new BufferedInputStream(urlConnection.getErrorStream(), MAX_BUFFER_SIZE);
            response = httpStreamToString(inStream);
            Log.d(LTAG, "ERROR RESPONSE :: " + response);
            // The error body must be JSON, or JSONException goes to the caller.
            resultJSON = new JSONObject(response);
            haveResult = false;
            haveError = true;
            if (!showAccountLoginOnError) return;

            // Check for authentication error - ask user for credentials again
            int statusCode = Integer.parseInt(getResponseJson("status_code"));
            String errorMsg = getResponseJson("error_message");

            // fixme: check error code for unauthorized
            boolean haveAuthenticationError = statusCode == 500 && errorMsg.contains("Token");
            // With basic auth a new account would not change the credentials sent, so that case
            // also leads to the toast.
            if (!useBasicAuth && haveAuthenticationError) {
                Log.d(LTAG, "Authentication error - try to re-add account!");
                addNewFenrelorAccount();
                return;
            }
            String userMsg = "Error in connection to fenrelor.com. ";
            userMsg += ".\nPlease check your network connection!";
            try {
                // makeText throws on a thread without a Looper; the empty catch drops the message
                // instead of failing the request.
                Toast.makeText(c, userMsg, Toast.LENGTH_LONG).show();
            } catch (Exception e2) {}

            return;
        } finally {
            // Runs on the early returns too, so the connection is released on every path through
            // the try.
            urlConnection.disconnect();
        }
    }

    // reset current request and results
    private void clearRequest()
    {
        // curMethod is not reset here, but request assigns it again right after.
        curApiURL = null;
        curParams = null;
        curFiles = null;
        haveResult = false;
        haveError = false;
        response = null;

    }

    /**
     * AccountManager helper functions
     */

    private String getAuthToken()
            throws OperationCanceledException, IOException, AuthenticatorException {
        String authToken = null;

        // get account and OAuth token
        try {
            // Uses the first "com.fenrelor" account. With none, the index exception leaves
            // authToken null. notifyAuthFailure=true makes AccountManager post a notification and
            // return null when the user must act.
            Account account = mAccountManager.getAccountsByType("com.fenrelor")[0];
            // blockingGetAuthToken must not run on the main thread, so do_request and its callers
            // belong on a background thread.
            authToken = mAccountManager.blockingGetAuthToken(account, "Full access", true);
        } catch (ArrayIndexOutOfBoundsException e) {}

        // A prompt opened here does not retry this request; the caller must repeat it once an
        // account exists.
        if (authToken==null && showAccountLoginOnError) {
            Log.d(LTAG, "No registered or valid account - add one!");
            addNewFenrelorAccount();
        }

        return authToken;
    }

    public void addNewFenrelorAccount() {
        String accountType = "com.fenrelor";
        String authTokenType = "Full access";
        // Passing the activity lets AccountManager start the login screen itself instead of
        // returning an intent.
        Activity parent = (Activity) c;
        AccountManagerCallback<Bundle> am_cb = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // The result is only awaited to surface errors, which are printed and not
                    // rethrown.
                    future.getResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mAccountManager.addAccount(accountType, authTokenType, null, null, parent, am_cb, null);
    }


    /**
     * Helper functions
     */

    private void addMultipartFormParameters(HttpURLConnection connection, String params, String files)
            throws IOException {
        String twoHyphens = "--";
        // The millisecond timestamp makes the boundary differ between requests; it must not appear
        // inside any part.
        String boundary =  "**************" + Long.toString(System.currentTimeMillis());
        String lineEnd = "\r\n";

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        // A chunk length of 0 picks the default chunk size, so the body streams out as it is
        // written and is not buffered whole.
        connection.setChunkedStreamingMode(0);

        DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream(), MAX_BUFFER_SIZE));

        // upload files
        if (files != null) {
            String [] postFiles = files.split("&");
            // The first pass sums all file sizes so the percentage covers the whole upload, not
            // each file.
            long fileLength = 0;
            for (String postFile : postFiles) {
                // kv[0] is the form field name and kv[1] the file path.
                String [] kv = postFile.split("=");
                fileLength += new File(kv[1]).length();
            }
            long bytesSent = 0;
            for (String postFile : postFiles) {
                String [] kv = postFile.split("=");

                File file = new File(kv[1]);

                // try-with-resources closes each file even when a write to the connection fails.
                try (BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file), MAX_BUFFER_SIZE)) {
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\""+kv[0]+"\"; filename=\""
                            + file.getName() + "\"" + lineEnd);

                    ContentResolver cR = c.getContentResolver();
                    // The MIME type is looked up from the file's URI and written into the part's
                    // Content-Type header.
                    String mime = cR.getType(Uri.fromFile(file));

                    outputStream.writeBytes("Content-Type: " + mime + lineEnd);
                    outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                    outputStream.writeBytes(lineEnd);
                    // Each chunk is sized by what the stream reports as available, capped at
                    // MAX_BUFFER_SIZE; the loop ends once a read returns 0 or -1.
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    float sentPerc;
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesSent += bufferSize;
                        // With 1 MiB and 3 MiB files, the percentage is 25 once the first file is
                        // sent.
                        sentPerc = ((float)bytesSent / fileLength) * 100.0f;

                        if (progressCallback != null)
                            progressCallback.setProgress((int) sentPerc);

                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    // The CRLF after the file bytes ends the part before the next boundary.
                    outputStream.writeBytes(lineEnd);
                    Log.d(LTAG, "Uploaded File: "+kv[1]+" - Key: "+kv[0]);
                }
            }
        }

        // upload params
        if (params != null) {
            // writeBytes keeps only the low byte of each char, so names must be ASCII. Values come
            // URL-encoded and are sent decoded as UTF-8.
            String [] posts = params.split("&");
            for (String post : posts) {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives name a and
                // value b=c.
                String [] kv = post.split("=", 2);
                outputStream.writeBytes("Content-Disposition: form-data; name=\""+kv[0]+"\"" + lineEnd);
                outputStream.writeBytes("Content-Type: text/plain; charset=utf-8" + lineEnd);
                outputStream.writeBytes(lineEnd);
                // "caf%C3%A9" decodes to café and goes out as its UTF-8 bytes.
                outputStream.write(stringToUTF8(URLDecoder.decode(kv[1], "UTF-8")));
                outputStream.writeBytes(lineEnd);
            }
        }

        // The boundary followed by "--" ends the body; file parts always come before parameter
        // parts.
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        outputStream.flush();
        // Closing finishes the chunked body, after which do_request reads the response.
        outputStream.close();

    }

    /**
     * Joins the response lines without line breaks, which leaves JSON intact. Returns null when
     * reading fails.
     */
    private String httpStreamToString(InputStream responseStream) {

        // collects the response lines
        StringBuffer buffer_string = new StringBuffer();
        InputStream httpFileStream = null;
        String _result = null;

        try
        {
            httpFileStream = new BufferedInputStream(responseStream);
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpFileStream));

            String inputLine = "";
            while ((inputLine = reader.readLine()) != null)
                buffer_string.append(inputLine);
            _result = buffer_string.toString();
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.i(LTAG, "Error reading InputStream");
            _result = null;
        }
        finally
        {
            if(httpFileStream != null)
            {
                try
                {
                    // Closing the wrapper also closes the connection's stream it was built on.
                    httpFileStream.close();
                }
                catch(IOException e)
                {
                    Log.i(LTAG, "Error closing InputStream");
                }
            }
        }

        return _result;
    }
}
