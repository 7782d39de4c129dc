/*
 * Abstract base for a page bound to an OfflineMapActivity: subclasses supply the layout and
 * abstract steps, while the attached activity drives screen display and dp scaling.
 */
package com.amap.api.a;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps.offlinemap.OfflineMapActivity;

public abstract class b {
    protected OfflineMapActivity a = null;

    // Converts dp to pixels using the activity's screen density, rounded to the nearest pixel
    public int a(float dp) {
        if (this.a != null) {
            // At densityDpi 480 the factor is 3, so 10 dp gives 30.5, which truncates to 30.
            return (int) (dp * (this.a.getResources().getDisplayMetrics().densityDpi / 160.0F) + 0.5F);
        }
        return (int) dp;
    }

    public abstract void a();

    public void a(Bundle savedInstanceState) {
        // Requires an earlier a(OfflineMapActivity) call, otherwise this throws
        // NullPointerException.
        this.a.showScr();
    }

    public abstract void a(View view);

    public void a(OfflineMapActivity activity) {
        this.a = activity;
    }

    public boolean b() {
        return true;
    }

    public abstract RelativeLayout c();

    public abstract void d();

    public void e() {
    }

    public void f() {
    }

    public void g() {
    }

    public void h() {
    }
}
