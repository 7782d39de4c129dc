// Stand-in for the single-layout recycler adapter of a library that no registry serves, under the
// name the app calls it by: inflates one layout per item, lets the subclass bind it, reports
// clicks to a com.zhy.a.a.b.a_2 listener. On the real RecyclerView.
package com.zhy.a.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.a.a.a.c;

import java.util.List;

public abstract class a_2<T> extends RecyclerView.Adapter<c> {

    private final Context context;
    private final int layoutId;
    private final List<T> items;
    private com.zhy.a.a.b.a_2 listener;

    public a_2(Context context, int layoutId, List<T> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    /** Binds the model at position to the holder's views. */
    protected abstract void a(c holder, T model, int position);

    /** Sets the item click listener. */
    public void a(com.zhy.a.a.b.a_2 listener) {
        this.listener = listener;
    }

    @Override
    public c onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        final c holder = new c(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.a(v, holder, position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                return listener != null && position != RecyclerView.NO_POSITION
                        && listener.b(v, holder, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(c holder, int position) {
        a(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
