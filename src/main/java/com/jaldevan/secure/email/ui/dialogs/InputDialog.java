/*
 * Prompts for a line of text with OK and Cancel buttons and hands non-empty input to a listener.
 * Text passed to setData before showing is put into the field each time the dialog starts.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jaldevan.secure.email.R;

public class InputDialog extends Dialog implements View.OnClickListener {

    private EditText input;

    private OnInputDoneListener listener;

    private String data;

    public InputDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        input = findViewById(R.id.dialog_input_edit);
        findViewById(R.id.dialog_input_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_input_ok).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so text typed during an earlier showing is replaced by data,
        // or cleared if data is null.
        input.setText(data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_input_cancel:
                dismiss();
                break;
            case R.id.dialog_input_ok:
                // An empty field keeps the dialog open and just moves focus back to it.
                if (TextUtils.isEmpty(input.getText())) {
                    input.requestFocus();
                    return;
                }

                if (listener != null) {
                    listener.onInputDone(input.getText().toString());
                    // The field is emptied only after the listener has read the text.
                    input.getText().clear();
                }
                dismiss();

                break;
        }
    }

    public void setListener(OnInputDoneListener listener) {
        this.listener = listener;
    }

    public void setData(String data) {
        this.data = data;
    }

    public interface OnInputDoneListener {
        void onInputDone(String output);
    }
}
