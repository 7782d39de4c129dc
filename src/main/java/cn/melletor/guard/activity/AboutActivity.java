/*
 * Supplies AboutFragment to BaseActivity, which adds it with the intent extras as its arguments.
 */
package cn.melletor.guard.activity;

import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.AboutFragment;

/**
 * Screen that only hosts AboutFragment.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new AboutFragment();
    }
}
