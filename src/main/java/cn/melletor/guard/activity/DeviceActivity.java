/*
 * Supplies DeviceFragment to BaseActivity, whose intent extras such as "isFromHome" become the
 * fragment's arguments.
 */
package cn.melletor.guard.activity;

import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.DeviceFragment;

/**
 * Screen that only hosts DeviceFragment.
 */
public class DeviceActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new DeviceFragment();
    }
}
