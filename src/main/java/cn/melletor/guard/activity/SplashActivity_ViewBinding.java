/*
 * ButterKnife binding for SplashActivity: the constructor looks up splash_main_view in the source
 * view as a RelativeLayout and stores it in mLayoutView. unbind clears that field and throws
 * IllegalStateException if it is called again.
 */
package cn.melletor.guard.activity;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.melletor.guard.R;

public class SplashActivity_ViewBinding implements Unbinder {
    private SplashActivity target;

    public SplashActivity_ViewBinding(SplashActivity target, View source) {
        this.target = target;

        target.mLayoutView = Utils.findRequiredViewAsType(source, R.id.splash_main_view, "field 'mLayoutView'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        SplashActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLayoutView = null;
    }
}
