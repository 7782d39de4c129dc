/*
 * Activity whose only customization is returning a new PathListFragment from its createFragment
 * override.
 */
package cn.melletor.guard.activity;

import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.PathListFragment;

public class PathListActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PathListFragment();
    }
}
