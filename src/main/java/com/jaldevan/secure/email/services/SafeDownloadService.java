/*
 * Loads a password-locker database either from a remote URL or from a local cache file, and
 * reports the result by broadcast. When a URL is given, onHandleIntent fetches the text through
 * makeRequest and responseToString. Otherwise it reads sourceFile through cacheFileToString. The
 * text then passes through decryptIfCse and is handed, with the file name and id, to
 * PasswordLocker.createDatabaseFromBuffer. A success broadcast carries no extras, and a failure
 * broadcast carries the exception.
 */
package com.jaldevan.secure.email.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.network.RequestExecutionException;
import com.jaldevan.secure.email.encryption.AESHelper;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.elralin.pgp.PGPException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SafeDownloadService extends IntentService {
	public static final String ACTION_SUCCESS = "com.jaldevan.secure.email.services.SafeDownloadService.ACTION_SUCCESS";
	public static final String ACTION_ERROR = "com.jaldevan.secure.email.services.SafeDownloadService.ACTION_ERROR";

	public static final String TAG_ERROR = "ERROR";

	public static final String KEY_SOURCE_URL = "SOURCE_URL";
	public static final String KEY_SOURCE_FILE = "SOURCE_FILE";
	public static final String KEY_FILE_NAME = "FILE_NAME";
	public static final String KEY_FILE_ID = "FILE_ID";

	/**
	 * Created on the first request and reused for later intents on the same instance.
	 */
	private HttpClient httpClient;

	public SafeDownloadService() {
		super(SafeDownloadService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(KEY_SOURCE_URL);
		String sourceFile = intent.getStringExtra(KEY_SOURCE_FILE);
		String name = intent.getStringExtra(KEY_FILE_NAME);
		// A missing id arrives as Long.MIN_VALUE and is passed to createDatabaseFromBuffer as is.
		long id = intent.getLongExtra(KEY_FILE_ID, Long.MIN_VALUE);

		try {
			String responseString = null;

			// A URL takes priority; sourceFile is read only when no URL was supplied.
			if (url != null)
			{
				HttpResponse response = makeRequest(url);
				responseString = responseToString(response);
			}
			else
			{
				responseString = cacheFileToString(sourceFile);
			}

			// Both sources pass the same CSE check. Non-CSE cache text was already AES-decrypted
			// in cacheFileToString, while non-CSE network text goes on unchanged.
			responseString = decryptIfCse(responseString);

			PasswordLocker.getInstance().createDatabaseFromBuffer(name, id, responseString);

			sendSuccessBroadcast();
		} catch (Exception e) {
			Log.e("JALDEVAN_DEBUG",String.valueOf(e.getMessage()));
			sendErrorBroadcast(e);
		}

	}

	/**
	 * Returns the input unchanged for non-CSE users. For CSE users, checked decryptor exceptions
	 * are rethrown unchecked so this method declares none, and onHandleIntent still catches them.
	 */
	private String decryptIfCse(String responseString) {
		if (CacheManager.getInstance().getUser().isCseUser())
		{
			try
			{
				responseString = EncryptionManager.getInstance().getDecryptor().decryptString(responseString);
			} catch (IOException | PGPException e) {
				throw new IllegalStateException(e);
			}
		}
		return responseString;
	}

	/**
	 * Builds a GET with the current login token set as the token parameter, the same way as the
	 * cache download.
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

	/**
	 * Decodes with the platform default charset and appends one char at a time until end of
	 * stream; an empty stream gives an empty string.
	 */
	private String readStringFromStream(InputStream input) throws IOException {
		StringBuilder buffer = new StringBuilder();
		InputStreamReader streamReader = new InputStreamReader(input);
		BufferedReader bufferedReader = new BufferedReader(streamReader);

		int ch;
		while ((ch = bufferedReader.read()) != -1) {
			buffer.append((char) ch);
		}

		streamReader.close();
		bufferedReader.close();

		return buffer.toString();
	}

	private String responseToString(HttpResponse response) throws IOException,
			RequestExecutionException {
		// A 500 status, for example, throws with the connection-failed text followed by "500"
		// before the body is read.
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new RequestExecutionException(getApplicationContext().getString(
					R.string.error_connection_failed)
					+ statusCode);
		}

		final InputStream inputStream = response.getEntity().getContent();

		// The finally closes the entity stream even when decoding throws.
		try {
			return readStringFromStream(inputStream);
		} finally {
			// close stream
			inputStream.close();
		}
	}

	/**
	 * Non-CSE cache files are written AES-encrypted by CacheDownloadService, so they are wrapped
	 * in a decryption stream here. CSE files are read as stored and decrypted later by
	 * decryptIfCse.
	 */
	private String cacheFileToString(String fileName) throws IOException,
			RequestExecutionException, GeneralSecurityException {
		InputStream input = new FileInputStream(fileName);

		//if AES decrypt
		if (!CacheManager.getInstance().getUser().isCseUser()) {
			// input is reassigned to the wrapper, so the finally closes the wrapper rather than
			// only the raw file stream.
			input = AESHelper.openDecryptionStream(CacheManager.getInstance().getDatabase().getPassphrase(), input);
		}

		try {
			return readStringFromStream(input);
		} finally {
			input.close();
		}
	}

	/**
	 * Carries no data; a receiver learns only that the database was created.
	 */
	private void sendSuccessBroadcast() {
		Intent success = new Intent(ACTION_SUCCESS);
		success.setPackage(getPackageName());
		getApplicationContext().sendBroadcast(success);
	}

	private void sendErrorBroadcast(Exception e) {
		Intent error = new Intent(ACTION_ERROR);
		error.putExtra(TAG_ERROR, e);
		error.setPackage(getPackageName());
		getApplicationContext().sendBroadcast(error);
	}
}
