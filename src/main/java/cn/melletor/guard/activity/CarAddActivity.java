/*
 * Supplies CarAddFragment to BaseActivity, whose intent extras such as "isFromPerson" become the
 * fragment's arguments.
 */
package cn.melletor.guard.activity;

import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.CarAddFragment;

/**
 * Screen that only hosts CarAddFragment.
 */
public class CarAddActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new CarAddFragment();
    }
}
