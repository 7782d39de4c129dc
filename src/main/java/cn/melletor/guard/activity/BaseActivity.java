/*
 * Each screen names its fragment, and onCreate adds that fragment only once. The dialog receiver
 * is registered only from onResume to onPause, so a broadcast dialog appears only on the screen in
 * front and is dismissed when that screen leaves.
 */
package cn.melletor.guard.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cn.melletor.guard.R;

/**
 * Base of the app's screens: hosts createFragment() in the container, with the intent extras as
 * the fragment's arguments, and shows the dialogs that ConnectionService broadcasts while the
 * screen is in front.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Called only when the container is empty, so a restored fragment is not replaced.
     */
    protected abstract Fragment createFragment();

    /**
     * The single broadcast dialog on screen, or null.
     */
    private AlertDialog dialog;

    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast first closes the current dialog. The hide-all action therefore only
            // dismisses it, and the show action replaces the dialog instead of stacking a second
            // one.
            hideDialog();
            if ("IntentFilterForDialogsInBaseActivity".equals(intent.getAction())) {
                dialog = new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(intent.getStringExtra("EXTRA_BROADCAST_DIALOG_TITLE"))
                        .setMessage(intent.getStringExtra("EXTRA_BROADCAST_DIALOG_MESSAGE"))
                        .create();
                dialog.show();
            }
        }
    };

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void showBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    private void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even if already dismissed, so a closed dialog is not kept.
        dialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        FragmentManager fm = getSupportFragmentManager();
        // After a rotation or restore, the fragment manager has already brought back the fragment,
        // so a second one is not added.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            Fragment fragment = createFragment();
            // With no extras the arguments are null.
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled by showBackButton simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("IntentFilterForDialogsInBaseActivity");
        filter.addAction("IntentFilterForDialogsInBaseActivityToHideAllDialogs");
        registerReceiver(dialogReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistered before the dialog is hidden, so no later broadcast can open a dialog on a
        // screen that is leaving the front.
        unregisterReceiver(dialogReceiver);
        hideDialog();
        super.onPause();
    }
}
