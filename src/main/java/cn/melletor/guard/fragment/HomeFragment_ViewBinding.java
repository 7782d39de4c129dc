/*
 * Wires HomeFragment to its inflated layout. The constructor looks up each required view by id and
 * assigns it to the fragment's fields. Four clickable views get debouncing click listeners that
 * forward to the fragment's onClick, and the help button gets a long-click listener that forwards
 * to onLongClick. unbind reverses all of this, and a second call to unbind throws.
 */
package cn.melletor.guard.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.melletor.guard.R;

/**
 * The clickable views are kept in fields only so that unbind can detach their listeners later.
 */
public class HomeFragment_ViewBinding implements Unbinder {

    private HomeFragment target;

    private View currentPathView;

    private View helpView;

    private View pathReportView;

    private View profileView;

    private View settingsView;

    /**
     * Each lookup fails with an exception that includes the given description string if the id is
     * missing from source or the view has the wrong type; this means a layout change surfaces at
     * binding time.
     */
    public HomeFragment_ViewBinding(final HomeFragment target, View source) {
        this.target = target;

        target.tv_car_num = Utils.findRequiredViewAsType(source, R.id.tv_car_num, "field 'tv_car_num'", TextView.class);
        target.tv_device_status = Utils.findRequiredViewAsType(source, R.id.tv_device_status, "field 'tv_device_status'", TextView.class);
        target.iv_device_status = Utils.findRequiredViewAsType(source, R.id.iv_device_status, "field 'iv_device_status'", ImageView.class);
        target.tv_net_status = Utils.findRequiredViewAsType(source, R.id.tv_net_status, "field 'tv_net_status'", TextView.class);
        target.iv_net_status = Utils.findRequiredViewAsType(source, R.id.iv_net_status, "field 'iv_net_status'", ImageView.class);

        target.tv_distance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'tv_distance'", TextView.class);
        target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
        target.tv_time2 = Utils.findRequiredViewAsType(source, R.id.tv_time2, "field 'tv_time2'", TextView.class);

        target.tv_acceleration = Utils.findRequiredViewAsType(source, R.id.tv_acceleration, "field 'tv_acceleration'", TextView.class);
        target.tv_crash = Utils.findRequiredViewAsType(source, R.id.tv_crash, "field 'tv_crash'", TextView.class);

        target.tv_current_time = Utils.findRequiredViewAsType(source, R.id.tv_current_time, "field 'tv_current_time'", TextView.class);

        currentPathView = Utils.findRequiredView(source, R.id.ll_current_path, "method 'onClick'");
        // ButterKnife's debouncing listener ignores clicks that arrive before its main-thread post
        // re-enables clicking, so a fast double tap reaches onClick once.
        currentPathView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });

        pathReportView = Utils.findRequiredView(source, R.id.ll_path_report, "method 'onClick'");
        pathReportView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });

        // The long click is not debounced, and the fragment's return value is passed straight
        // through, so the fragment decides whether the event is consumed.
        helpView = Utils.findRequiredView(source, R.id.btn_help, "method 'onLongClick'");
        helpView.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View p0) {
                return target.onLongClick(p0);
            }
        });
        profileView = Utils.findRequiredView(source, R.id.btn_profile, "method 'onClick'");
        profileView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });


        settingsView = Utils.findRequiredView(source, R.id.btn_settings, "method 'onClick'");
        settingsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    /**
     * target is cleared first, so a repeated call hits the check and throws. Setting the listeners
     * to null releases the anonymous listeners that capture the fragment.
     */
    @Override
    public void unbind() {
        HomeFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv_car_num = null;
        target.tv_device_status = null;
        target.iv_device_status = null;
        target.tv_net_status = null;
        target.iv_net_status = null;

        target.tv_distance = null;
        target.tv_time = null;
        target.tv_time2 = null;

        target.tv_acceleration = null;
        target.tv_crash = null;

        target.tv_current_time = null;


        currentPathView.setOnClickListener(null);
        currentPathView = null;

        helpView.setOnLongClickListener(null);
        helpView = null;
        pathReportView.setOnClickListener(null);
        pathReportView = null;
        profileView.setOnClickListener(null);
        profileView = null;

        settingsView.setOnClickListener(null);
        settingsView = null;
    }
}
