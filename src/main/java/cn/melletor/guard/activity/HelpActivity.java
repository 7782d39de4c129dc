package cn.melletor.guard.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.HelpFragment;

/**
 * Screen shown after an SOS that hosts HelpFragment, with the action bar hidden.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new HelpFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view, which sets up the action bar that is hidden
        // next.
        super.onCreate(savedInstanceState);

        hideActionBar();
    }
}
