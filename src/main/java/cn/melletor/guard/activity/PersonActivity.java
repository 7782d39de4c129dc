/*
 * Activity whose only customization is returning a new PersonFragment from its createFragment
 * override.
 */
package cn.melletor.guard.activity;

import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.PersonFragment;

public class PersonActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new PersonFragment();
    }
}
