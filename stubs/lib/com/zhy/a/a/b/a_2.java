// Stand-in for the item click listener of a recycler adapter library that no registry serves,
// under the name the app calls it by: set on com.zhy.a.a.a_2.
package com.zhy.a.a.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface a_2 {

    /** An item was clicked. */
    void a(View view, RecyclerView.ViewHolder holder, int position);

    /** An item was long clicked; returns whether the long click was consumed. */
    boolean b(View view, RecyclerView.ViewHolder holder, int position);
}
