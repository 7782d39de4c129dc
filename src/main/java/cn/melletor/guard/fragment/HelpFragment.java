package cn.melletor.guard.fragment;

import android.view.View;

import cn.melletor.guard.R;

/**
 * Shown after the SOS has been sent; the close button leaves the screen.
 */
public class HelpFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_help;
    }

    @Override
    protected void initView() {
        getView().findViewById(R.id.btn_close).setOnClickListener(this);
    }

    /**
     * Nothing to load; the screen holds only the close button.
     */
    @Override
    protected void loadData() {

    }

    @Override
    public void onClick(View v) {
        // Closes the hosting HelpActivity; nothing is sent or stored.
        activity.finish();
    }
}
