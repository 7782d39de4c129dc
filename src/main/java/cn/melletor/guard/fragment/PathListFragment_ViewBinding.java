/*
 * On construction, finds PathListFragment's required RecyclerView by id; unbind clears that field.
 * A second unbind throws IllegalStateException.
 */
package cn.melletor.guard.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.melletor.guard.R;

public class PathListFragment_ViewBinding implements Unbinder {
  private PathListFragment target;

  public PathListFragment_ViewBinding(PathListFragment target, View source) {
    this.target = target;

    // Fails if the layout has no view with this id of type RecyclerView.
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PathListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recycler = null;
  }
}
