/*
 * Turns the server's html and plain strings into a Body and an optional attachment list, choosing
 * the path by whether the cached user is a CSE user. For a CSE user the html is decrypted, falling
 * back to the raw text on failure, and parsed as a CseBody XML document. If both parts come out
 * empty, the decrypted text is parsed as a multipart mail for bodies and attachments. Otherwise a
 * size check guards a UsualBody. The attachment list is null except on the multipart path.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.jaldevan.secure.email.core.BigMessageException;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.MultipartMailParser;
import com.jaldevan.secure.email.encryption.EncryptionManager;
import com.elralin.pgp.PGPException;

import java.io.IOException;
import java.util.List;

public class BodyFactory {

    private BodyFactory() {

    }

    /**
     * BigMessageException can only come from the non-CSE path; the CSE path never checks size.
     */
    public static Pair<Body, List<MessageAttachment>> getBodyWithAttachments(String html, String plain) throws BigMessageException {

        return isCse() ? parseCseOrEncryptedMultipartMessage(html, plain): parseUsual(html, plain) ;
    }

    private static Pair<Body, List<MessageAttachment>> parseUsual(String html, String plain) throws BigMessageException {
        // The limit is 4 * 1024 * 1024 = 4194304 characters combined; for example 3000000 html
        // plus 1200000 plain gives 4200000 and throws.
        if (html.length() + plain.length() > 4194304) {
            throw new BigMessageException("Message is too big");
        }
        Body body = new UsualBody(html, plain);

        return new Pair<>(body, null);
    }

    private static Pair<Body, List<MessageAttachment>> parseCseOrEncryptedMultipartMessage(String html, String plain) {
        Body body;
        String decryptedString = decrypt(html);
        body = CseBody.parse(decryptedString);
        // An empty CseBody is what CseBody.parse returns when the XML cannot be read, so this
        // falls through to multipart parsing.
        if (TextUtils.isEmpty(body.getPlain()) && TextUtils.isEmpty(body.getHtml()))
            return parseMultipartMessage(decryptedString, plain);

        return new Pair<>(body, null);
    }

    /**
     * If parsing throws IOException, html stays the whole decrypted text and plain keeps the
     * caller's value, yet attachments are still read from the parser.
     */
    private static Pair<Body, List<MessageAttachment>> parseMultipartMessage(String decryptedString, String plain) {
        String html = decryptedString;
        List<MessageAttachment> attachments = null;
        MultipartMailParser multipartMailParser = new MultipartMailParser();
        try {
            multipartMailParser.parse(decryptedString);
            html = multipartMailParser.getHtmlBody();
            plain = multipartMailParser.getPlainBody();
        } catch (IOException e) {
            Log.e("JALDEVAN_DEBUG",e.getMessage());
        }
        Body body = new UsualBody(html, plain);
        attachments = multipartMailParser.getAttachments();
        return new Pair<>(body, attachments);
    }

    private static boolean isCse(){
        return CacheManager.getInstance().getUser().isCseUser();
    }

    private static String decrypt(String encryptedString) {
        // On any decryption failure the input is returned unchanged, so callers cannot tell
        // decrypted from raw text.
        String decryptedString = encryptedString;
        try {
           decryptedString = EncryptionManager.getInstance().getDecryptor().decryptString(encryptedString);
        } catch (IOException | PGPException e) {
            Log.e("JALDEVAN_DEBUG",e.getMessage());
        }
        return decryptedString;
    }
}
