// Stand-in for the view holder of a recycler adapter library that no registry serves: holds one
// item view of com.zhy.adapter.recyclerview.CommonAdapter.
package com.zhy.adapter.recyclerview.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    /** Sets the text of the TextView with the given id inside the item view. */
    public void setText(int viewId, String text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
    }
}
