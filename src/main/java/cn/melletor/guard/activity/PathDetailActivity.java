/*
 * Activity whose only customization is returning a new PathDetailFragment from its createFragment
 * override.
 */
package cn.melletor.guard.activity;

import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.PathDetailFragment;

public class PathDetailActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PathDetailFragment();
    }
}
