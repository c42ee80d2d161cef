/*
 * Edits a signature's name and content, and on OK reports the same Signature object, changed in
 * place, to the callback. Given null, it starts from a new Signature built with Integer.MIN_VALUE,
 * two empty strings and false.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.Signature;

public class SignatureDialog extends Dialog implements View.OnClickListener {

    private EditText editName;

    private EditText editContent;

    private Callback callback;

    private Signature signature;

    /**
     *
     * @param context
     * @param signature signature that would be edited. If you pass null,
     *                  new signature will be created
     * @param callback listener which will notify about successful
     *                 changing of signature
     */
    public SignatureDialog(Context context, Signature signature, Callback callback) {
        super(context);
        if(signature == null){
            this.signature = new Signature(Integer.MIN_VALUE, "", "", false);
        }else {
            this.signature = signature;
        }
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_signature);
        initControls();
        setListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.diallog_signature_ok:
                // The fields are written back only when a callback exists; either way the case
                // falls through to dismiss, so OK and Cancel both close the dialog.
                if (callback != null) {
                    signature.setName(editName.getText().toString());
                    signature.setContent(editContent.getText().toString());
                    callback.onSignatureChanged(signature);
                }
            case R.id.diallog_signature_cancel:
                dismiss();
        }
    }

    /**
     * Pre-fills both fields from the signature, which are empty for a new one.
     */
    private void initControls() {
        editName = findViewById(R.id.diallog_signature_name);
        editContent = findViewById(R.id.diallog_signature_content);
        editName.setText(signature.getName());
        editContent.setText(signature.getContent());
    }

    private void setListeners() {
        findViewById(R.id.diallog_signature_ok).setOnClickListener(this);
        findViewById(R.id.diallog_signature_cancel).setOnClickListener(this);
    }

    public interface Callback {
        void onSignatureChanged(Signature signature);
    }
}
