/*
 * Parses a raw MIME message string with mime4j: text/plain and text/html parts are appended to two
 * buffers, and other parts that carry a disposition are queued and then written as files into a
 * folder under external storage. parse walks the part tree first and writes the files only
 * afterwards, so the getters are meaningful only after parse returns. The buffers and lists are
 * never cleared, so calling parse twice on one instance appends the second message to the first.
 */
package com.jaldevan.secure.email.core;

import android.os.Environment;
import android.util.Log;

import com.jaldevan.secure.email.confideskserverapi.models.mailbox.ExtMessageAttachment;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MessageAttachment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Entity;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.MessageWriter;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;

public class MultipartMailParser {

	public static final String TMP_FOLDER = "/JaldevanDownloads/.ext_attachs";
	public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
	public static final String MIME_TYPE_TEXT_HTML = "text/html";

	private StringBuilder plainBody = new StringBuilder();
	private StringBuilder htmlBody = new StringBuilder();


	private List<BodyPart> attachmentsData = new ArrayList<BodyPart>();
	private List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();

	/**
	 * Returns true only when mime4j reads the string and its top-level body is multipart; an
	 * IOException is logged and yields false.
	 */
	public static boolean isValidMimeMessage(String messageString){
		boolean valid = false;
		InputStream stream = new ByteArrayInputStream(messageString.getBytes());
		try {
			Message message = new Message(stream);
			valid = message.isMultipart();
			stream.close();	
		} catch (IOException e) {
			Log.e("JALDEVAN_DEBUG", e.getMessage());

		}
		return valid;
	}

	public void parse(String messageString) throws IOException {
		InputStream stream = new ByteArrayInputStream(messageString.getBytes());
		Message message = new Message(stream);
		// A single-part message is read whole as text, so its body must be a TextBody or the cast
		// in getTxtPart fails.
		if(message.isMultipart()){
			parseBodyParts((Multipart) message.getBody());
		}else{
			String body = getTxtPart(message);
			this.plainBody.append(body);
		}
		stream.close();
		// Runs after the whole tree is walked, so a parse error leaves no attachment files.
		saveAttachments();

	}

	public String getPlainBody() {
		return plainBody.toString();
	}

	public String getHtmlBody() {
		return htmlBody.toString();
	}

	public List<MessageAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Recurses depth-first in document order; for example, a multipart/alternative inside
	 * multipart/mixed adds its text/plain child to plainBody and its text/html child to htmlBody.
	 */
	private void parseBodyParts(Multipart multipart) throws IOException {
		for (BodyPart part : multipart.getBodyParts()) {
			if(part.isMimeType(MIME_TYPE_TEXT_PLAIN)){
				String body = getTxtPart(part);
				this.plainBody.append(body);
			} else if(part.isMimeType(MIME_TYPE_TEXT_HTML)){
				String body = getTxtPart(part);
				this.htmlBody.append(body);
			} else{

				String dispositionType = part.getDispositionType();
				// A part with no Content-Disposition, or an empty one, is dropped rather than kept
				// as an attachment.
				if (dispositionType != null && !dispositionType.equals("")){
					attachmentsData.add(part);
				}
			} 
			// A multipart part matches neither text type, so its children are reached only through
			// this recursion.
			if(part.isMultipart()){
				Multipart mp = (Multipart) part.getBody(); 
				parseBodyParts(mp);
			}
		}
	}

	/**
	 * Decodes the body bytes with the charset the part declares.
	 */
	private  String getTxtPart(Entity part) throws IOException  {
		TextBody txt = (TextBody) part.getBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		txt.writeTo(out);
		return new String (out.toByteArray(), txt.getMimeCharset());
	}

	private void saveAttachments() throws IOException{
		for(BodyPart part : attachmentsData){
			saveAttachment(part); 
		}
	}

	private void saveAttachment(BodyPart part) throws IOException{
		File folder = createFolderIfNotExists(); 
		File attachmentFile = writeToFile(folder, part);
		addAttachment(attachmentFile);
	}

	private void addAttachment(File attachmentFile) {
		ExtMessageAttachment attachment = new ExtMessageAttachment();
		attachment.setLocalPath(attachmentFile.getAbsolutePath());
		// Size is read from the written file, so it reflects the bytes actually saved.
		attachment.setSize((int)attachmentFile.length());
		attachment.setName(attachmentFile.getName());
		this.attachments.add(attachment);

	}

	/**
	 * Two parts with the same filename map to the same file, and the later write replaces the
	 * earlier, yet each still gets its own attachment record.
	 */
	private  File writeToFile(File folder, BodyPart part) throws IOException{
		// keep only the last path segment so the file stays inside the folder
		File attachmentFile = new File(folder, new File(part.getFilename() != null ? part.getFilename() : "attachment").getName()); 
		if(!attachmentFile.exists()){
			attachmentFile.createNewFile(); 
		}
		// FileOutputStream truncates an existing file before writing.
		OutputStream out = new FileOutputStream(attachmentFile);
		try {
			MessageWriter.DEFAULT.writeBody(part.getBody(), out);
		} finally {
			out.close();
		}
		return attachmentFile; 
	}


	private  File createFolderIfNotExists(){
		// File(parent, child) joins the paths, so the leading slash in TMP_FOLDER still places the
		// folder under the storage root.
		File f = new File(Environment.getExternalStorageDirectory(), TMP_FOLDER); 
		if(!f.exists()){
			f.mkdirs();
		}
		return f; 
	}


}
