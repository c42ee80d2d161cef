/*
 * Puts possibly encoded strings into text views, web views and action bar titles. When the cached
 * user's isCseUser flag is set and encoding types are given, the value is decoded in the order of
 * those types and then set; otherwise the raw value is set at once. Decoding runs inside a
 * Runnable posted to the view or to a Handler, so the public setters return before the view
 * changes. A failed step is logged, and the value stays as it was before that step.
 */
package com.jaldevan.secure.email.encryption;

import android.app.ActionBar;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaldevan.secure.email.JaldevanApplication;
import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.utils.HtmlUtils;
import com.elralin.pgp.PGPException;

import java.io.IOException;

public class ViewUtils {
    private ViewUtils() {}

    /**
     * An empty encryptionType list takes the direct path even when isCse holds.
     */
    public static void setTextViewValue(final TextView textView, int valueType, final String value, int... encryptionType) {
        if(isCse() && encryptionType != null && encryptionType.length > 0) {
            decryptAndSet(textView, valueType, value, encryptionType);
        }
        else {
            setValue(textView, valueType, value);
        }
    }

    public static void setWebViewValue(final WebView webView, int valueType, final String value, int... encryptionType) {
        if(isCse() && encryptionType != null && encryptionType.length > 0) {
            decryptAndSetWeb(webView, valueType, value, encryptionType);
        }
        else {
            setValueWeb(webView, value);
        }
    }

    public static void appendTextViewValue(final TextView textView, int valueType, final String value, int... encryptionType) {
        if(isCse() && encryptionType != null && encryptionType.length > 0) {
            decryptAndAppend(textView, valueType, value, encryptionType);
        }
        else {
            appendValue(textView, valueType, value);
        }
    }

    private static void decryptAndAppend(final TextView textView, final int valueType, final String value, final int... encryptionType) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                String result = decryptValue(value, encryptionType);
                appendValue(textView, valueType, result);
                textView.removeCallbacks(this);
            }

        });
    }

    /**
     * Unlike the setters above, this one and setActionBarTitle post a decode job whenever isCse
     * holds, even with no types; decryptValue then returns the value unchanged, so only the update
     * is deferred.
     */
    public static void setTextViewValueWithFormat(final TextView view, final String format, final int valueType, final String value, int... encryptionType) {
        if(isCse()) {
            decryptAndSetWithFormat(view, format, valueType, value, encryptionType);
        }
        else {
            setValueWithFormat(view, format, valueType, value);
        }
    }

    public static void setActionBarTitle(ActionBar actionBar, final String title, int... encryptionType) {
        if(isCse()) {
            decryptAndSet(actionBar, title, encryptionType);
        }
        else {
            setTitle(actionBar, title);
        }
    }

    private static void decryptAndSet(final TextView textView, final int valueType, final String value, final int... encryptionType) {
        // View.post queues the job on the UI thread, and holds it until the view is attached if it
        // is not attached yet.
        textView.post(new Runnable() {
            @Override
            public void run() {
                String result = decryptValue(value, encryptionType);
                setValue(textView, valueType, result);
                textView.removeCallbacks(this);
            }

        });
    }

    private static void decryptAndSetWeb(final WebView webView, final int valueType, final String value, final int... encryptionTypes) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                String result = decryptValue(value, encryptionTypes);
                setValueWeb(webView, result);
                webView.removeCallbacks(this);
            }
        });
    }

    private static void decryptAndSetWithFormat(final TextView textView, final String format, final int valueType,
                                                final String value, final int... encryptionType) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                String result = decryptValue(value, encryptionType);
                setValueWithFormat(textView, format, valueType, result);
                textView.removeCallbacks(this);
            }
        });
    }

    private static void decryptAndSet(final ActionBar actionBar, final String title, final int... encryptionType) {
        // A Handler created here binds to the calling thread's Looper and throws if that thread
        // has none; the title is then set on that same thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String result = decryptValue(title, encryptionType);
                setTitle(actionBar, result);
                handler.removeCallbacks(this);
            }
        });
    }

    /**
     * Applies the types left to right, each to the previous result: {GPG, BASE64} first
     * PGP-decrypts, then Base64-decodes the decrypted text. Unknown type codes are skipped.
     */
    private static String decryptValue(String value, int... encryptionType) {
        String result = value;
        for(int type : encryptionType) {
            switch (type) {
                case EncryptionType.GPG: {
                    result = decryptGPG(result);
                    break;
                }
                case EncryptionType.BASE64: {
                    result = decryptBase64(result);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the shared manager's current private key and password; on IOException or PGPException
     * it logs and returns the input, since the assignment did not happen.
     */
    private static String decryptGPG(String value) {
        try {
            value = EncryptionManager.getInstance().getDecryptor().decryptString(value);
        }
        catch (IOException | PGPException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
        }
        return value;
    }

    /**
     * Malformed Base64 is caught and the encoded text is returned as is; the error message is
     * loaded before the try, so it is fetched even when decoding succeeds.
     */
    private static String decryptBase64(String value) {
        String errorMessage = JaldevanApplication.getContext().getString(R.string.error_decrypt_message);
        try {
            return Base64Helper.decodeString(value);
        }
        catch (Exception ex) {
            Log.e("JALDEVAN_DEBUG", errorMessage);
            return value;
        }
    }

    /**
     * Only PLAIN and HTML are handled; any other valueType leaves the view untouched, as in
     * appendValue.
     */
    private static void setValue(TextView target, int valueType, String value) {
        switch (valueType) {
            case ValueType.PLAIN: {
                target.setText(value);
                break;
            }
            case ValueType.HTML: {
                setHtmlValue(target, value);
                break;
            }
        }
    }

    /**
     * Loads with a null base URL as text/html in utf-8; valueType plays no part for web views.
     */
    private static void setValueWeb(WebView webView, String value) {
        webView.loadDataWithBaseURL(null, value, "text/html", "utf-8", null);
    }

    private static void appendValue(TextView target, int valueType, String value) {
        switch (valueType) {
            case ValueType.PLAIN: {
                target.append(value);
                break;
            }
            case ValueType.HTML: {
                appendHtmlValue(target, value);
                break;
            }
        }
    }

    /**
     * Appending passes the value through HtmlUtils.fromHtml before Android's Html parser, whereas
     * setHtmlValue parses it directly.
     */
    private static void appendHtmlValue(TextView target, String value) {
        target.append(Html.fromHtml(HtmlUtils.fromHtml(value)));
    }

    /**
     * The decoded value fills the format's first specifier: format "From: %s" with value "a" gives
     * "From: a", which is then set as plain text or HTML.
     */
    private static void setValueWithFormat(TextView target, String format, int valueType, String value) {
        setValue(target, valueType, String.format(format, value));
    }

    private static void setHtmlValue(TextView target, String value) {
        target.setText(Html.fromHtml(value));
    }

    private static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * Reads the flag anew on every call, so a change to the cached user applies to the next
     * update.
     */
    private static boolean isCse() {
        return CacheManager.getInstance().getUser().isCseUser();
    }

    /**
     * decryptValue compares each element for equality, so an OR of GPG and BASE64 matches neither
     * case and is skipped.
     */
    public final static class EncryptionType {
        private EncryptionType() {}

        public static final int GPG = 0x00000400;
        public static final int BASE64 = 0x00000800;
    }

    public final static class ValueType {
        private ValueType() {}

        public static final int PLAIN = 0x00000080;
        public static final int HTML = 0x00000100;
    }
}
