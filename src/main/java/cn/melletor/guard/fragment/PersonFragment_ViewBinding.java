/*
 * Wires PersonFragment to its layout. The constructor binds three text fields and rl_about, and
 * attaches click listeners to four views that all forward to the fragment's single onClick. Each
 * clicked view is also kept in its own field. unbind first nulls the fragment's fields, then
 * detaches each listener and clears these view fields.
 */
package cn.melletor.guard.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.melletor.guard.R;

public class PersonFragment_ViewBinding implements Unbinder {
  private PersonFragment target;

  /**
   * Kept only so unbind can remove the listener; btn_modify has no field on the fragment.
   */
  private View viewModify;

  private View viewAbout;

  private View viewOfficial;

  private View viewExit;

  public PersonFragment_ViewBinding(final PersonFragment target, View source) {
    this.target = target;

    View view;
    target.tv_phone = Utils.findRequiredViewAsType(source, R.id.tv_phone, "field 'tv_phone'", TextView.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tv_name'", TextView.class);
    target.tv_car_num = Utils.findRequiredViewAsType(source, R.id.tv_car_num, "field 'tv_car_num'", TextView.class);
    // rl_about is both a field and a click target, so a single lookup feeds both the cast into the
    // field and the listener below.
    view = Utils.findRequiredView(source, R.id.rl_about, "field 'rl_about' and method 'onClick'");
    target.rl_about = Utils.castView(view, R.id.rl_about, "field 'rl_about'", RelativeLayout.class);
    viewAbout = view;
    // DebouncingOnClickListener ignores further clicks on any debounced view until the main thread
    // handles a re-enable it posts, so a quick double tap runs onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_modify, "method 'onClick'");
    viewModify = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_official, "method 'onClick'");
    viewOfficial = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_exit, "method 'onClick'");
    viewExit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    PersonFragment target = this.target;
    // Calling unbind twice throws, since target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_phone = null;
    target.tv_name = null;
    target.tv_car_num = null;
    target.rl_about = null;

    viewAbout.setOnClickListener(null);
    viewAbout = null;
    viewModify.setOnClickListener(null);
    viewModify = null;
    viewOfficial.setOnClickListener(null);
    viewOfficial = null;
    viewExit.setOnClickListener(null);
    viewExit = null;
  }
}
