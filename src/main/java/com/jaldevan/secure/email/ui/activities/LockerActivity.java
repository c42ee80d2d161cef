/*
 * Hosts the password locker's screens in one content frame, starting with CategoriesFragment. It
 * finishes at once unless CacheManager reports the database opened and PasswordLocker holds a
 * managed database. Both Up and Back go through upOrExit, which leaves the activity from the
 * categories view and otherwise pops the fragment back stack.
 */
package com.jaldevan.secure.email.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.locker.PasswordLocker;
import com.jaldevan.secure.email.ui.UIHelper;
import com.jaldevan.secure.email.ui.fragments.CategoriesFragment;

/**
 * Shows the opened password locker database: its categories, then a category's entries.
 */
public class LockerActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks must pass; otherwise the activity closes before any layout or fragment is
        // set up.
        if (!CacheManager.getInstance().isDatabaseOpened() || PasswordLocker.getInstance().getManagedDatabase() == null) {
            finish();
            return;
        }

        // The fragments show their progress in the action bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        if (!UIHelper.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // setContentView comes after requestWindowFeature, which Android accepts only before
        // content is set.
        setContentView(R.layout.activity_locker);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the shown fragment itself, so only a fresh
        // start adds CategoriesFragment; adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new CategoriesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            upOrExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        upOrExit();
    }

    // Leaves the locker from its categories, otherwise goes back to them
    private void upOrExit() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Finishing is chosen only when the categories list is the fragment currently in the
        // frame.
        if (fragment instanceof CategoriesFragment) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
