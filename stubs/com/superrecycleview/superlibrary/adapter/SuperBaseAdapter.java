/* Stand-in for SuperRecycleView's SuperBaseAdapter (the app's variant; library not served): rows
 * from mData under one header row (position 0, SuperRecyclerView's refresh header) and, while load
 * more is on, one footer row. Click positions count the header, convert gets the data index. */
package com.superrecycleview.superlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SuperBaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;

    protected List<T> mData;
    private OnItemClickListener mOnItemClickListener;
    private View headerView;
    private View footerView;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** A child click reaches the item click listener with the clicked child and its row position. */
    public class OnItemChildClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View child = v;
            ViewParent parent = v.getParent();
            while (parent instanceof View && !(parent instanceof RecyclerView)) {
                child = (View) parent;
                parent = parent.getParent();
            }
            if (parent != null && mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, ((RecyclerView) parent).getChildAdapterPosition(child));
            }
        }
    }

    public SuperBaseAdapter(Context context) {
        this(context, null);
    }

    public SuperBaseAdapter(Context context, List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(BaseViewHolder holder, T item, int position);

    protected abstract int getItemViewLayoutId(int position, T item);

    @SuppressWarnings("unchecked")
    public void setDatas(List<? extends T> data) {
        mData = data == null ? new ArrayList<T>() : (List<T>) data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /** Called by SuperRecyclerView; a null footer removes the footer row. */
    public void setHeaderAndFooter(View header, View footer) {
        headerView = header;
        footerView = footer;
        notifyDataSetChanged();
    }

    public int getDataCount() {
        return mData.size();
    }

    @Override
    public int getItemCount() {
        return mData.size() + (footerView == null ? 1 : 2);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        if (position > mData.size()) {
            return TYPE_FOOTER;
        }
        return getItemViewLayoutId(position - 1, mData.get(position - 1));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            View view = viewType == TYPE_HEADER ? headerView : footerView;
            return new BaseViewHolder(view != null ? view : new View(parent.getContext()));
        }
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        if (position == 0 || position > mData.size()) {
            return;
        }
        convert(holder, mData.get(position - 1), position - 1);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }
}
