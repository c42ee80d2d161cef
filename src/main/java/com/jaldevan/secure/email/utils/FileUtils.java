/*
 * Static helpers for splitting file names around DOT_STRING, looking up MIME types, reading and
 * writing whole text files, and deleting a folder under external storage. The private constructor
 * keeps the class from being instantiated.
 */
package com.jaldevan.secure.email.utils;

import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.jaldevan.secure.email.core.StringConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Splits at the last DOT_STRING only, so a name with several separators keeps every part
	 * except the final one; a name with no separator is returned unchanged.
	 */
	public static String getFileNameWithoutExtension(String fileName) {
		String withoutExtension = "";

		int position = fileName.lastIndexOf(StringConstants.DOT_STRING);

		if (position != -1) {
			withoutExtension = fileName.substring(0, position);
		} else {
			withoutExtension = fileName;
		}

		return withoutExtension;
	}

	/**
	 * Gets the extension of a file name, like "png" or "jpg".
	 * 
	 * @return Extension without the dot("."); "" if there is no extension.
	 */
	public static String getFileExtension(String fileName) {
		String ext = "";

		int position = fileName.lastIndexOf(StringConstants.DOT_STRING);

		if (position != -1) {
			ext = fileName.substring(position + 1, fileName.length());
		}

		return ext;
	}

	public static String determineMimeType(String fileName) {
		String extension = getFileExtension(fileName);
		String mimeType = "";

		// The extension is never null here, but getMimeTypeFromExtension returns null when it has
		// no mapping, so the result can be null.
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		return mimeType;
	}

	public static String getStringFromFile(File file) throws IOException {
		String data;

		InputStream inputStream = new FileInputStream(file);
		data = convertStreamToString(inputStream);
		inputStream.close();

		return data;
	}

	public static void writeToFile(File file, String data) throws IOException {
		OutputStream outputStream = new FileOutputStream(file);
		// getBytes uses the platform default charset, and reading uses the default charset too.
		outputStream.write(data.getBytes());
		outputStream.close();
	}

	public static void removeFolder(String folderName) {
		File folder = new File(Environment.getExternalStorageDirectory(), folderName);

		// listFiles returns null when the folder is missing or is not a directory.
		File[] files = folder.listFiles();
		
		if(files != null) {
			for (File file : files) {
				// Only direct children are deleted; a non-empty subdirectory fails to delete, and
				// then the folder delete below fails too.
				if (file.delete()) {
					Log.i("MAILAPP_DEBUG", "file removed");
				}
			}
		}
		
		if (folder.delete()) {
			Log.i("MAILAPP_DEBUG", "folder removed");
		}

	}
	
	public static String convertStreamToString(InputStream inputStream) throws IOException {
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		
		StringBuilder stringBuilder = new StringBuilder();

		String line = "";
		// readLine strips each line terminator, and CRLF is appended after every line including
		// the last, so empty input gives "".
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(StringConstants.CRLF);
		}

		inputStreamReader.close();
		// Closing either reader also closes the wrapped input stream.
		bufferedReader.close();

		return stringBuilder.toString();
	}
}
