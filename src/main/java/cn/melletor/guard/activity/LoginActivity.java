/*
 * Login screen activity: supplies a new LoginFragment through createFragment and calls
 * hideActionBar right after the inherited onCreate runs.
 */
package cn.melletor.guard.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.melletor.guard.fragment.LoginFragment;

public class LoginActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return new LoginFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
    }
}
