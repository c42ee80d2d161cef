/*
 * Asks the user to confirm a step by typing a code and picking one image from a grid. The images
 * come from the login response held by CacheManager. The grid adapter keeps the chosen position,
 * with -1 meaning nothing is picked. On confirm, the code is checked first and then the image.
 * Only when both are present does the dialog pass the image's key and the code to the callback and
 * close.
 */
package com.jaldevan.secure.email.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.ui.adapters.ImageGridAdapter;

public class CompoundVerificationDialog extends Dialog implements View.OnClickListener {

    private Callback callback;
    private ImageGridAdapter gridAdapter;
    private EditText editSmsCode;

    public CompoundVerificationDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.verification_dialog_title);
        setContentView(R.layout.dialog_compound_verification);
        // Back presses and outside touches don't close it, which leaves the confirm button as the
        // user's way out.
        setCancelable(false);
        findViewById(R.id.button_verification_confirm).setOnClickListener(this);
        editSmsCode = findViewById(R.id.edit_sms_code);
        // A login response must already be cached when the dialog is first shown.
        gridAdapter = new ImageGridAdapter(getContext(), CacheManager.getInstance().getLoginResponse().getImages());
        GridView grid = findViewById(R.id.images_grid);
        grid.setAdapter(gridAdapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gridAdapter.setSelectedItemPosition(position);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_verification_confirm:
                if (TextUtils.isEmpty(editSmsCode.getText())) {
                    Toast.makeText(getContext(), R.string.empty_field, Toast.LENGTH_SHORT).show();
                    editSmsCode.requestFocus();
                    return;
                }
                if (gridAdapter.getSelectedItemPosition() == -1) {
                    Toast.makeText(getContext(), R.string.choose_image, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (callback != null) {
                    callback.confirmCompound(gridAdapter.getItem(gridAdapter.getSelectedItemPosition()).getKey(), editSmsCode.getText().toString());
                    // Clears the selection so that a later showing of this same dialog starts with
                    // no image picked.
                    gridAdapter.setSelectedItemPosition(-1);
                }
                dismiss();
                break;
        }
    }

    /**
     * Works only after onCreate has run, for example after show(), because the field is assigned
     * there.
     */
    public void setCode(String code) {
        editSmsCode.setText(code);
    }

    public interface Callback {
        void confirmCompound(int key, String code);
    }
}
