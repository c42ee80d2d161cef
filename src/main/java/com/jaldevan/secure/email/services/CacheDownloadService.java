/*
 * Downloads a URL into a local cache file on a worker thread and reports the outcome by broadcast.
 * onHandleIntent reads the source URL, the destination path and a caller-chosen long from the
 * intent. It then runs makeRequest and responseToFile, and finally sends one of two broadcasts
 * limited to this app's package. The HTTP client is created lazily and reused for later intents.
 * Cached bytes are written as received for CSE users and AES-encrypted for everyone else.
 */
package com.jaldevan.secure.email.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.network.RequestExecutionException;
import com.jaldevan.secure.email.encryption.AESHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class CacheDownloadService extends IntentService {
	/**
	 * Success broadcasts carry TAG_DESTINATION and TAG_EXTRA; error broadcasts carry TAG_ERROR and
	 * TAG_EXTRA.
	 */
	public static final String ACTION_SUCCESS = "com.jaldevan.secure.email.services.CacheDownloadService.ACTION_SUCCESS";
	public static final String ACTION_ERROR = "com.jaldevan.secure.email.services.CacheDownloadService.ACTION_ERROR";

	public static final String TAG_ERROR = "ERROR";

	/**
	 * Keys read from the starting intent; KEY_EXTRA and TAG_EXTRA are both "EXTRA", so the value
	 * goes in and comes back out under the same name.
	 */
	public static final String KEY_SOURCE_URL = "SOURCE_URL";
	public static final String KEY_DESTINATION_FILE = "DESTINATION_FILE";
	public static final String KEY_EXTRA = "EXTRA";
	public static final String TAG_DESTINATION = "DESTINATION";
	public static final String TAG_EXTRA = "EXTRA";

	/**
	 * Created on the first request and kept for later intents, which IntentService handles one at
	 * a time on its single worker thread.
	 */
	private HttpClient httpClient;

	public CacheDownloadService() {
		super(CacheDownloadService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(KEY_SOURCE_URL);
		String destinationFile = intent.getStringExtra(KEY_DESTINATION_FILE);
		// A missing extra becomes -1; the boxed value is echoed unchanged in both broadcasts so a
		// receiver can match the result to its request.
		Long extra = intent.getLongExtra(KEY_EXTRA, -1);

		try {
			HttpResponse response = makeRequest(url);
			responseToFile(response, destinationFile);

			sendSuccessBroadcast(destinationFile, extra);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("JALDEVAN_DEBUG",String.valueOf(e.getMessage()));
			sendErrorBroadcast(e,extra);
		}
	}

	/**
	 * Builds a GET for the URL and sets the current login token as the request parameter named
	 * token before executing it.
	 */
	private HttpResponse makeRequest(String url) throws IOException {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		HttpGet httpGet = new HttpGet(url);

		HttpParams params = new BasicHttpParams();
		params.setParameter("token", CacheManager.getInstance().getLoginResponse().getToken());
		httpGet.setParams(params);

		return httpClient.execute(httpGet);
	}

	private void responseToFile(HttpResponse response, String destinationFile) throws IOException,
			RequestExecutionException, GeneralSecurityException {
		int statusCode = response.getStatusLine().getStatusCode();
		// A 404, for example, throws with the connection-failed string followed by "404", before
		// any file is opened.
		if (statusCode < 200 || statusCode >= 300) {
			throw new RequestExecutionException(getApplicationContext().getString(
					R.string.error_connection_failed)
					+ statusCode);
		}

		HttpEntity entity = response.getEntity();

		BufferedInputStream bis = new BufferedInputStream(entity.getContent());
		try {
			OutputStream fileStream = new FileOutputStream(destinationFile);
			// fos starts as the raw file stream and may be replaced by a wrapper; fileStream keeps
			// the raw reference so the file is still closed in the finally when the wrapper could
			// not be built.
			OutputStream fos = fileStream;
			try {
				// Non-CSE bytes are encrypted with the database passphrase, which
				// FileDecryptorService and SafeDownloadService reverse with the AES decryption
				// stream when they read non-CSE files.
				if (CacheManager.getInstance().getUser().isCseUser())
				{
					fos = new BufferedOutputStream(fos);
				}
				else {
					fos = AESHelper.openEncryptionStream(CacheManager.getInstance().getDatabase().getPassphrase(), fos);
				}

				// Only the encrypting branch can produce null here; it becomes an IOException so
				// the caller sends an error broadcast.
				if (fos == null) {
					throw new IOException("Could not open encryption stream");
				}

				int inByte;
				while ((inByte = bis.read()) != -1) {
					fos.write(inByte);
				}
			} finally {
				// The wrapper is closed first so its buffered bytes reach the file, then the raw
				// stream.
				if (fos != null) {
					fos.close();
				}
				fileStream.close();
			}
		} finally {
			bis.close();
		}
	}

	private void sendSuccessBroadcast(String file,Long extra) {
		Intent success = new Intent(ACTION_SUCCESS);
		success.putExtra(TAG_DESTINATION, file);
		success.putExtra(TAG_EXTRA,extra);
		// setPackage limits delivery to receivers inside this app.
		success.setPackage(getPackageName());
		getApplicationContext().sendBroadcast(success);
	}

	private void sendErrorBroadcast(Exception e,Long extra) {
		Intent error = new Intent(ACTION_ERROR);
		// Throwable is Serializable, so receivers can read the exception back with
		// getSerializableExtra.
		error.putExtra(TAG_ERROR, e);
		error.putExtra(TAG_EXTRA,extra);
		error.setPackage(getPackageName());
		getApplicationContext().sendBroadcast(error);
	}

}
