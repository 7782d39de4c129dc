/*
 * Connects PathDetailFragment to its inflated layout. The constructor finds each required view by
 * id, checks its type and stores it in the fragment's field, and unbind clears those fields again.
 */
package cn.melletor.guard.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.melletor.guard.R;

import com.amap.api.maps.MapView;

public class PathDetailFragment_ViewBinding implements Unbinder {
  private PathDetailFragment target;

  public PathDetailFragment_ViewBinding(PathDetailFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.mMapView = Utils.findRequiredViewAsType(source, R.id.map, "field 'mMapView'", MapView.class);
    target.tv_start = Utils.findRequiredViewAsType(source, R.id.tv_start, "field 'tv_start'", TextView.class);
    target.tv_end = Utils.findRequiredViewAsType(source, R.id.tv_end, "field 'tv_end'", TextView.class);
    target.tv_distance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'tv_distance'", TextView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
    target.tv_acceleration = Utils.findRequiredViewAsType(source, R.id.tv_acceleration, "field 'tv_acceleration'", TextView.class);
    target.tv_crash = Utils.findRequiredViewAsType(source, R.id.tv_crash, "field 'tv_crash'", TextView.class);
  }

  @Override
  public void unbind() {
    PathDetailFragment target = this.target;
    // A second unbind throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMapView = null;
    target.tv_start = null;
    target.tv_end = null;
    target.tv_distance = null;
    target.tv_time = null;
    target.tv_acceleration = null;
    target.tv_crash = null;
  }
}
