// Stand-in for the view holder of a recycler adapter library that no registry serves, under the
// name the app calls it by: holds one item view of com.zhy.a.a.a_2.
package com.zhy.a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class c extends RecyclerView.ViewHolder {

    public c(View itemView) {
        super(itemView);
    }

    /** Sets the text of the TextView with the given id inside the item view. */
    public void a(int viewId, String text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
    }
}
