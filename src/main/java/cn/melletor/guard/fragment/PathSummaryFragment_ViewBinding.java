/*
 * On construction, looks up PathSummaryFragment's required RecyclerView; unbind nulls it and
 * throws if the bindings were already cleared.
 */
package cn.melletor.guard.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.melletor.guard.R;

public class PathSummaryFragment_ViewBinding implements Unbinder {
  private PathSummaryFragment target;

  public PathSummaryFragment_ViewBinding(PathSummaryFragment target, View source) {
    this.target = target;

    // The lookup fails with an error naming field 'recycler' if the id is missing or is not a
    // RecyclerView.
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PathSummaryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recycler = null;
  }
}
