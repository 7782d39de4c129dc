// Stand-in for the base recycler adapter of a library that no registry serves: reports clicks on
// an item view to an OnItemClickListener. On the real RecyclerView.
package com.zhy.adapter.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zhy.adapter.recyclerview.base.ViewHolder;

public abstract class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    private OnItemClickListener listener;

    /** Sets the item click listener. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Reports clicks and long clicks on the holder's item view to the listener. */
    protected void setListener(final ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, holder, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                return listener != null && position != RecyclerView.NO_POSITION
                        && listener.onItemLongClick(v, holder, position);
            }
        });
    }

    public interface OnItemClickListener {

        /** An item was clicked. */
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        /** An item was long clicked; returns whether the long click was consumed. */
        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
