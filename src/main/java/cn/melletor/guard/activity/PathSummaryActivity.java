/*
 * Activity whose only customization is returning a new PathSummaryFragment from its createFragment
 * override.
 */
package cn.melletor.guard.activity;

import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.PathSummaryFragment;

public class PathSummaryActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PathSummaryFragment();
    }
}
