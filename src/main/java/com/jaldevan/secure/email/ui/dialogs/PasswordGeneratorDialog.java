/*
 * Generates a random password of 8, 10, 12, 16 or 24 characters, depending on which button is
 * pressed, and passes it to the callback before closing. Each press draws fresh bits from a new
 * SecureRandom.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jaldevan.secure.email.R;

import java.math.BigInteger;
import java.security.SecureRandom;

public class PasswordGeneratorDialog extends Dialog implements View.OnClickListener {

    private Callback callback;

    public PasswordGeneratorDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password_generator);
        setTitle(R.string.dialog_password_generator_title);
        setListeners();
    }

    /**
     * All five length buttons share this dialog as their click handler, and the handler tells them
     * apart by view id.
     */
    private void setListeners() {
        findViewById(R.id.button_8).setOnClickListener(this);
        findViewById(R.id.button_10).setOnClickListener(this);
        findViewById(R.id.button_12).setOnClickListener(this);
        findViewById(R.id.button_16).setOnClickListener(this);
        findViewById(R.id.button_24).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String password;
        // 130 random bits written in base 32, cut to the length of the pressed button
        BigInteger randomPass = new BigInteger(130, new SecureRandom());
        switch (view.getId()) {
            case R.id.button_8:
                password = randomPass.toString(32).substring(0, 8);
                break;
            case R.id.button_10:
                password = randomPass.toString(32).substring(0, 10);
                break;
            case R.id.button_12:
                password = randomPass.toString(32).substring(0, 12);
                break;
            case R.id.button_16:
                password = randomPass.toString(32).substring(0, 16);
                break;
            case R.id.button_24:
                password = randomPass.toString(32).substring(0, 24);
                break;
            // Any other view id falls back to the 8-character length.
            default:
                password = randomPass.toString(32).substring(0, 8);
                break;
        }
        // With no callback, the password is dropped and the dialog still closes.
        if (callback != null)
            callback.actionDone(password);
        dismiss();
    }

    public interface Callback {
        void actionDone(String password);
    }
}
