package cn.melletor.guard.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.GuideFragment;

/**
 * First-start screen that hosts GuideFragment, shown with the action bar hidden.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new GuideFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view, which sets up the action bar that is hidden
        // next.
        super.onCreate(savedInstanceState);

        hideActionBar();
    }
}
