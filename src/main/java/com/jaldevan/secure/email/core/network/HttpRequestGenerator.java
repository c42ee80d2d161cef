/*
 * Builds Apache HttpClient requests for API commands by appending each command's URL to a
 * hostname. generateRequest picks the request shape from the command type: a fixed set of types
 * become bare GETs, file upload becomes a multipart POST, and every other type becomes a
 * form-encoded POST. Parameters come from the command's params, and the multipart path also reads
 * its extra and serializable extras. The class keeps no state, and its static methods are the only
 * entry points.
 */
package com.jaldevan.secure.email.core.network;

import android.util.Log;

import com.jaldevan.secure.email.core.APICommand;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.StringConstants;
import com.jaldevan.secure.email.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

public class HttpRequestGenerator {

	public static final String ACCEPT = "Accept";
	public static final String CONTENT_TYPE = "Content-type";
	public static final String X_REQUESTED_WITH = "X-Requested-With";
	public static final String XML_HTTP_REQUEST = "XMLHttpRequest";
	private static final String APPLICATION_JSON = "application/json";
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

	private HttpRequestGenerator(){
		
	}
	public static HttpRequestBase generateRequest(String hostname,
			APICommand command) throws UnsupportedEncodingException {

		switch (command.getType()) {
		case CommandType.GET_DATACENTERS:
		case CommandType.SESSION_REFRESH:
		case CommandType.FILE_STORAGE_LIST_TRASH:
		case CommandType.MAIL_LIST_FOLDERS:
		case CommandType.SIGNATURES_GET_ALL:
		case CommandType.SETTINGS_GET:
		case CommandType.CONTACTS_LIST_GROUPS:
		case CommandType.CONTACTS_LIST_ITEMS:
		case CommandType.FILE_STORAGE_SHARE_OWNERS:
		case CommandType.FILE_STORAGE_SHARED_FILES:
		case CommandType.PK_GET_IDS:
			// GET requests never read the command's params, so these types send no parameters.
			return generateGetRequest(hostname, command);

		case CommandType.FILE_STORAGE_UPLOAD_FILE:
			return generateMultiPartRequest(hostname, command);
	
		default:
			return generatePostRequest(hostname, command);

		}
	}

	private static HttpPost generatePostRequest(String hostname,
			APICommand command) throws UnsupportedEncodingException {
		// The body holds the command params as UTF-8 name=value pairs, and the headers ask for a
		// JSON reply and mark the request with X-Requested-With.
		HttpPost postRequest = new HttpPost(hostname + command.getUrl());
		List<NameValuePair> params = command.getParams();
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params,
				HTTP.UTF_8);
		formEntity.setContentEncoding(HTTP.UTF_8);
		formEntity.setContentType(APPLICATION_JSON);
		postRequest.setEntity(formEntity);
		postRequest.addHeader(ACCEPT, APPLICATION_JSON);
		postRequest.addHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED);
		postRequest.addHeader(X_REQUESTED_WITH, XML_HTTP_REQUEST);
		return postRequest;
	}

	/**
	 * The file part is chosen in order: non-empty serializable extras win; otherwise a File extra
	 * is sent as is; otherwise the extra is cast to a String array, so any other type throws
	 * ClassCastException.
	 */
	private static HttpPost generateMultiPartRequest(String hostname, APICommand command){
		HttpPost postRequest = new HttpPost(hostname + command.getUrl());
		Object fileData = command.getExtra();
		List<Serializable> attachmentData = command.getSerializableExtras(); 
		MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null,
				Charset.forName(HTTP.UTF_8));
		try {
			List<NameValuePair> params = command.getParams();
			for (NameValuePair nameValuePair : params) {
				multipartEntity.addPart(nameValuePair.getName(), 
						new StringBody(nameValuePair.getValue(), Charset.forName(HTTP.UTF_8)));
				
			}
			// getSerializableExtras must not return null here.
			if(!attachmentData.isEmpty()){
				addAttachmentData(attachmentData, multipartEntity);
			}else{
				if(fileData instanceof File){
					multipartEntity.addPart("file", new FileBody((File)fileData));
				}else{
					addSafeData((String[])fileData, multipartEntity);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("JALDEVAN_DEBUG", e.getMessage());
		}
		postRequest.setEntity(multipartEntity);
		return postRequest;
	}

	/**
	 * Index 0 is the part's filename and index 1 its text content; a null array adds no file part.
	 */
	private static void addSafeData(String[] fileData, MultipartEntity multipartEntity) {
		if(fileData != null){
			multipartEntity.addPart("file", new ByteArrayBody(fileData[1].getBytes(), fileData[0]));
		}
	}
	
	/**
	 * Only index 0 (the File) and index 2 (the name) are read, so the list needs at least three
	 * entries.
	 */
	private static void addAttachmentData(List<Serializable> attachmentData, MultipartEntity multipartEntity){
		// The file is read as a string and turned back into bytes with the platform default
		// charset.
		String content = getFileContent((File)attachmentData.get(0)); 
		String attachName = (String)attachmentData.get(2);
		multipartEntity.addPart("file", 
				new ByteArrayBody(content.getBytes(), attachName));
	}


	/**
	 * A read failure is logged and gives an empty string, so an empty file part is uploaded.
	 */
	private static String getFileContent(File file) {
		String content = StringConstants.EMPTY ; 
		try {
			content = FileUtils.getStringFromFile(file);
		} catch (IOException e) {
			Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
		}

		return content;
	}
	private static HttpGet generateGetRequest(String hostname, APICommand command) {
		return new HttpGet(hostname + command.getUrl());
	}

}
