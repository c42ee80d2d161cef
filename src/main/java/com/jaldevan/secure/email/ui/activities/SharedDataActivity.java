/*
 * Hosts one content area that starts with OwnersListFragment, and sends both the action-bar home
 * button and the back key through upOrExit. onCreate must request the progress window feature
 * before setContentView, and then fills content_frame through switchFragment. upOrExit looks at
 * the first fragment the support manager reports: if that is a visible OwnersListFragment the
 * activity finishes, otherwise the back stack is popped.
 */
package com.jaldevan.secure.email.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.fragments.OwnersListFragment;

import java.util.List;

/**
 * Activity which displays shared data.
 */

public class SharedDataActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show progress icon in action bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Phones are locked to portrait, while tablets keep the default orientation.
        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_shared_data);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // No arguments are passed, so the first fragment gets no Bundle at all.
        switchFragment(OwnersListFragment.class, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                upOrExit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        upOrExit();
        super.onBackPressed();
    }

    // Switch current content fragment to new fragment
    private void switchFragment(Class<?> fragmentClass, Bundle args) {
        // Instantiate new fragment
        Fragment fragment = Fragment.instantiate(getApplicationContext(), fragmentClass.getName());

        // A null args leaves the fragment without arguments rather than giving it an empty Bundle.
        if (args != null) {
            fragment.setArguments(args);
        }

        // replace removes whatever fragment currently sits in content_frame before showing the new
        // one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    // Move to previous fragment or finish activity
    private void upOrExit() {
        // Get current content fragment
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // An empty list gives null, which falls through to popBackStack; otherwise index 0 is
        // taken as the current content fragment.
        Fragment fragment = fragments.isEmpty() ? null : fragments.get(0);

        if (fragment != null && fragment instanceof OwnersListFragment && fragment.isVisible()) {
            // If current fragment is OwnersListFragment exit activity
            finish();
        } else {
            // Move to previous fragment
            getSupportFragmentManager().popBackStack();
        }
    }
}
