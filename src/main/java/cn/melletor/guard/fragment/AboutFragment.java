/*
 * Sets the toolbar in initView. Then loadData looks up this package's versionName and shows it
 * after the label.
 */
package cn.melletor.guard.fragment;

import android.content.pm.PackageManager;
import android.widget.TextView;

import cn.melletor.guard.R;

/**
 * Shows the app name and the installed version.
 */
public class AboutFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    protected void initView() {
        setToolbarTitle("关于我们");
        initToolbar();
    }

    @Override
    protected void loadData() {
        TextView tv_version = getView().findViewById(R.id.tv_version);
        // If the package lookup fails, the text keeps the value the layout gives it.
        try {
            tv_version.setText("版本 " + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
