package cn.melletor.guard.fragment;

import android.view.View;

import cn.melletor.guard.R;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Navigator;

/**
 * Shown on the first start only: the start button ends the first start and opens login.
 */
public class GuideFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_guide;
    }

    @Override
    protected void initView() {
        getView().findViewById(R.id.btn_start).setOnClickListener(this);
    }

    /**
     * Nothing to load; the screen holds only the start button.
     */
    @Override
    protected void loadData() {

    }

    @Override
    public void onClick(View v) {
        // Set to false before login opens, so the first start counts as done even if login is then
        // left.
        ConnectionPreferences.putBoolean(getContext(), "FirstStart", false);
        Navigator.openLogin(getContext(), true);
    }
}
