package com.jaldevan.secure.email.ui;

import android.content.Context;

import com.jaldevan.secure.email.R;

public final class UIHelper {

    private UIHelper() {
    }

    /** True on tablet-size screens, where the layouts show the drawer beside the content. */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }
}
