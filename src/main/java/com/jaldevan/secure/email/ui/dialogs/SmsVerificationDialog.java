/*
 * Asks for an SMS code in a dialog that cannot be cancelled and passes the entered text to the
 * callback on confirm. setCode lets the host fill in a received code.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldevan.secure.email.R;

public class SmsVerificationDialog extends Dialog  implements View.OnClickListener{

    private EditText editSmsCode;

    private SmsVerificationDialog.Callback callback;



    public SmsVerificationDialog(Context context, SmsVerificationDialog.Callback callback) {
        super(context);

        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.verification_dialog_title);
        setContentView(R.layout.dialog_sms_verification);
        // Back presses do not close it; the only way out is a non-empty code.
        setCancelable(false);

        findViewById(R.id.button_verification_confirm).setOnClickListener(this);

        editSmsCode = findViewById(R.id.edit_sms_code);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_verification_confirm){
            // An empty field shows a toast and keeps the dialog open, with focus on the field.
            if(TextUtils.isEmpty(editSmsCode.getText())){
                Toast.makeText(getContext(), R.string.empty_field,
                        Toast.LENGTH_SHORT).show();
                editSmsCode.requestFocus();
                return;
            }
            if(callback != null){
                callback.confirmSmsCode(editSmsCode.getText().toString());
            }
            // Dismisses after any non-empty code, even when there is no callback.
            dismiss();
        }
    }

    /**
     * It will be used for writing received sms code to edit text
     */
    public void setCode(String code){
        // Works only after onCreate, since editSmsCode is looked up there.
        editSmsCode.setText(code);
    }

    public interface Callback {
        void confirmSmsCode(String code);
    }
}
