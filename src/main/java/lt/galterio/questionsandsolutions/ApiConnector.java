/*
 * Sends a parameter map to SERVER_URL as a background task and hands the response body back. The
 * constructor stores an optional context for a progress dialog and the map; doInBackground calls
 * postData, which moves "action" out of the map and folds the remaining pairs into a single "data"
 * field through constructApiData. The body is kept in returnedString, and any connection failure
 * is kept in error. onPostExecute closes the dialog, then runs the reflective callback on obj,
 * then fragmentCallback.onTaskDone.
 */
package lt.galterio.questionsandsolutions;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApiConnector extends AsyncTask<String, Void, String> {
	// The system property "qna.server" points the app at another server, such as the stand-in in stubs/.
	public static final String SERVER_URL = System.getProperty("qna.server", "http://www.app-server.example/cms/connector");

	/**
	 * postData changes this map in place: it removes "action" and adds "data", so a map reused for
	 * a second request already holds a stale "data" entry.
	 */
	HashMap<String, String> postParams ;

	/**
	 * Invoked on obj with this task as its only argument, so the target method must take one
	 * parameter that accepts an ApiConnector.
	 */
	Method callback;
	Object obj;
	public String returnedString;
	ProgressDialog dialog;
	/*
	Context instance
	 */
	Context dialogContext;
	//fragment callback param
	FragmentCallback fragmentCallback;
	/**
	 * Empty after a successful request; GET and postData put a user-facing message here when an
	 * exception occurs, so callers can tell a failed request from an empty body.
	 */
	String error ="";
	ProgressDialog mDialog;

	/**
	 * A null context leaves dialogContext unset, and onPreExecute then shows no progress dialog.
	 */
	public ApiConnector(Context c, HashMap<String, String> params) {
		if (c != null)
			this.dialogContext = c;
		if (params != null)
			this.postParams = params;
	}

	/**
	 * Pairs are joined in HashMap iteration order, with no URL-encoding. For example, {a=1, b=2}
	 * may give "a=1&b=2", then "<40 hex chars>?a=1&b=2". That string is passed to MCrypt.encrypt,
	 * hex-encoded and then Base64-encoded.
	 */
	public String constructApiData (HashMap<String, String> params) {
		StringBuilder query = new StringBuilder("");
		for (Map.Entry<String, String> entry : params.entrySet()){
			query.append(entry.getKey() + "=" + entry.getValue() + "&");
		}
		// Drops the trailing '&'; an empty map adds nothing, so the guard prevents deleting at
		// index -1.
		if (query.length() > 0)
			query.deleteCharAt(query.length()-1);
		String signedQuery = sha1(query.toString()) + "?" + query.toString();
		String encrypted = "";
		MCrypt mcrypt = new MCrypt();
		/* Encrypt */
		try {
			encrypted = MCrypt.bytesToHex(mcrypt.encrypt(signedQuery));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(encrypted.getBytes(), Base64.DEFAULT);
	}

	/**
	 * A 20-byte digest becomes 40 uppercase hex characters, two per byte. The input bytes use the
	 * platform default charset, and a missing algorithm yields an empty string.
	 */
	public String sha1(String input) {
		String sha1 = "";
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
			mDigest.update(input.getBytes());
			byte[] result = mDigest.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				sb.append(String.format("%02X", result[i] & 0xFF));
			}
			sha1 = sb.toString();
		}
		catch(NoSuchAlgorithmException ex){
			ex.printStackTrace();
		}
		return sha1;
	}

	@Override
	protected void onPreExecute() {
		if (dialogContext != null) {
			dialog = new ProgressDialog(dialogContext);
			dialog.setMessage("Please wait..");
			dialog.show();
		}
		Log.d("on Pre execute", "------------------------");
	}

	@Override
	protected String doInBackground(String... params) {
		// The varargs from execute are ignored; the request is built only from postParams.
		returnedString = postData();
		return returnedString;
	}

	@Override
	protected void onPostExecute(String result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		returnedString = result;
		if (callback != null) {
			try {
				// The reflective callback always runs before fragmentCallback, and a failure in it
				// is only printed.
				callback.invoke(obj, this);
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		if (fragmentCallback != null) {
			fragmentCallback.onTaskDone();
		}
		Log.d("on post result", result);
	}
	// fetch the given url and return its body as String
	public String GET(String url){
		String result = "";
		try {
			URL urlObject = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
			try{
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				if (in != null) {
					result = convertInputStreamToString(in);
				} else {
					result = "";
				}
			} finally {
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			error = "Could not connect to server. Try again later.";
		} catch (IOException e) {
			e.printStackTrace();
			error = "Could not connect to server. Try again later.";
		}
		return result;
	}
	// post the encrypted params to the server and return the response body
	public String postData() {
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		//connection timeout
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		//socket read timeout
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(SERVER_URL);
		String result = "";
		try {
			String action = "";
			// "action" is removed before constructApiData runs, so it travels as a plain form
			// field and is not part of the digest.
			if (postParams != null && !postParams.isEmpty() ) {
				if (postParams.containsKey("action")) {
					action = postParams.get("action");
					postParams.remove("action");
				}
				postParams.put("data", constructApiData(postParams));
			}
			// The form always carries exactly "data" and "action"; action is empty when the map
			// had none.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("data", postParams.get("data").toString()));
			nameValuePairs.add(new BasicNameValuePair("action", action));
			if (postParams != null && !postParams.isEmpty() ) {
				for (String key : postParams.keySet()) {
					Log.d("POSTING TO SERVER :", key);
				}
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			result = convertInputStreamToString(is);
  		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error = "Could not connect to server.";
		} catch (IOException e) {
			e.printStackTrace();
			error = "Could not connect to server.";
		}
		return result;
	}

	/**
	 * Lines are concatenated without their breaks, so "a\nb" becomes "ab". The reader uses the
	 * default charset, and the stream is closed here.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}
}
