/*
 * Decrypts a local file into a second path on a worker thread and reports the result by broadcast.
 * onHandleIntent picks the decryptor from the current user. CSE users go through
 * EncryptionManager's decryptor, and all other users go through decryptAES256File with the
 * database passphrase. A success broadcast carries the destination path, and any exception is sent
 * as an error broadcast instead.
 */
package com.jaldevan.secure.email.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.network.RequestExecutionException;
import com.jaldevan.secure.email.encryption.AESHelper;
import com.jaldevan.secure.email.encryption.EncryptionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.CipherInputStream;

import org.apache.http.client.HttpClient;

public class FileDecryptorService extends IntentService {


	public static final String ACTION_SUCCESS = "com.jaldevan.secure.email.services.FileDecryptorService.ACTION_SUCCESS";
	public static final String ACTION_ERROR = "com.jaldevan.secure.email.services.FileDecryptorService.ACTION_ERROR";

	public static final String TAG_ERROR = "ERROR";

	public static final String KEY_SOURCE_PATH = "SOURCE_PATH";
	public static final String KEY_DESTINATION_PATH = "DESTINATION_PATH";
	public static final String TAG_DESTINATION = "DESTINATION";

	private HttpClient httpClient;

	public FileDecryptorService() {
		super(FileDecryptorService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Reading the extras is inside the try as well, so every exception here ends as an error
		// broadcast.
		try {
			String sourcePath = intent.getStringExtra(KEY_SOURCE_PATH);
			String destinationPath = intent.getStringExtra(KEY_DESTINATION_PATH);

			if (CacheManager.getInstance().getUser().isCseUser())
			{
				EncryptionManager.getInstance().getDecryptor().decryptFile(sourcePath, destinationPath);

			}
			else
			{
				decryptAES256File(sourcePath, destinationPath);
			}

			sendSuccessBroadcast(destinationPath);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("JALDEVAN_DEBUG",String.valueOf(e.getMessage()));
			sendErrorBroadcast(e);
		}
	}

	/**
	 * Wraps the source file in an AES decryption stream and copies the plaintext byte by byte into
	 * destinationPath.
	 */
	private void decryptAES256File(String sourcePath, String destinationPath) throws IOException, RequestExecutionException, GeneralSecurityException {
		InputStream fis = new FileInputStream(sourcePath);

		CipherInputStream cis = AESHelper.openDecryptionStream(CacheManager.getInstance().getDatabase().getPassphrase(), fis);
		try
		{
			// The message includes the source size, so an empty source shows as "file size is 0
			// bytes".
			if (cis == null)
			{
				long size = new File(sourcePath).length();
				throw new IOException(String.format("Could not open decryption stream (file size is %d bytes)", size));
			}

			// The destination is opened only after the decryption stream exists, so a failed open
			// leaves no destination file behind.
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(destinationPath));
			try
			{
				int inByte;
				while ((inByte = cis.read()) != -1)
				{
					fos.write(inByte);
				}
			}
			finally
			{
				// Closing flushes the buffer into the destination before the input streams are
				// closed.
				fos.close();
			}
		}
		finally
		{
			// Closes the cipher stream when there is one, then the raw file stream, which is
			// closed even when the cipher stream was null.
			if (cis != null)
			{
				cis.close();
			}
			fis.close();
		}
	}

	private void sendSuccessBroadcast(String file) {
		Intent success = new Intent(ACTION_SUCCESS);
		success.putExtra(TAG_DESTINATION, file);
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
