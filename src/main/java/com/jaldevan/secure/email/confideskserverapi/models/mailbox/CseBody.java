/*
 * Maps a message body to XML with root element "root", "body" holding the HTML and "body_plain"
 * holding plain text. parse reads through a shared Persister and returns a new CseBody with both
 * fields null on any failure; toString writes the same shape back.
 */
package com.jaldevan.secure.email.confideskserverapi.models.mailbox;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = CseBody.TAG_ROOT)
public class CseBody implements Body {

    public static final String TAG_ROOT = "root";
    public static final String TAG_BODY = "body";
    public static final String TAG_PLAIN = "body_plain";

    @Element(name = TAG_BODY)
    private String html;
    @Element(name = TAG_PLAIN)
    private String plain;

    /**
     * One static serializer is shared by parse and toString.
     */
    private static Serializer serializer = new Persister();


    public static CseBody parse(String xml) {
        CseBody cseBody;
        try {
            cseBody = serializer.read(CseBody.class, xml);
        } catch (Exception e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            // Both fields stay null here, which callers can test with isEmpty on each part.
            cseBody = new CseBody();

        }
        return cseBody;
    }

    @Override
    public String getHtml() {
        return html;
    }

    @Override
    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public String getPlain() {
        return plain;
    }

    @Override
    public void setPlain(String plain) {
        this.plain = plain;
    }

    @Override
    public String toString() {
        // On a write failure whatever bytes were written are returned, possibly an empty string;
        // bytes decode with the platform default charset.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            serializer.write(this, outputStream);
        } catch (Exception e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
        return outputStream.toString();
    }
}
