/*
 * Binds LoginFragment's two input fields and its verify button, and routes both button taps to the
 * fragment's onClick through debouncing listeners; unbind clears the fields and detaches the
 * listeners, and a second call to unbind throws.
 */
package cn.melletor.guard.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.melletor.guard.R;

public class LoginFragment_ViewBinding implements Unbinder {

    private LoginFragment target;

    private View verifyView;

    private View loginView;

    public LoginFragment_ViewBinding(final LoginFragment target, View source) {
        this.target = target;

        target.edt_phone = Utils.findRequiredViewAsType(source,
                R.id.edt_phone, "field 'edt_phone'", EditText.class);
        target.edt_verify = Utils.findRequiredViewAsType(source,
                R.id.edt_verify, "field 'edt_verify'", EditText.class);
        // The verify button is looked up once; that one view serves as the type-checked btn_verify
        // field and as the click target.
        verifyView = Utils.findRequiredView(source,
                R.id.btn_verify, "field 'btn_verify' and method 'onClick'");
        target.btn_verify = Utils.castView(verifyView,
                R.id.btn_verify, "field 'btn_verify'", Button.class);
        verifyView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        loginView = Utils.findRequiredView(source, R.id.btn_login, "method 'onClick'");
        loginView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    /**
     * target is nulled first so a repeated unbind throws. Clearing the listeners drops the
     * anonymous listeners that hold the fragment.
     */
    @Override
    public void unbind() {
        LoginFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.edt_phone = null;
        target.edt_verify = null;
        target.btn_verify = null;

        verifyView.setOnClickListener(null);
        verifyView = null;
        loginView.setOnClickListener(null);
        loginView = null;
    }
}
