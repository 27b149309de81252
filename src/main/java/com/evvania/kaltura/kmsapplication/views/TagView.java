/*
 * Shows tags as text views built in code, each with 4dp-based margin and padding, its own text
 * color and a shared background and text size. The setters store values in the adapter and redraw
 * all items.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.utils.Tag;

import java.util.ArrayList;

/**
 * A horizontal row of tags, each a text on the background set with setTagBackgroundRes.
 */
public class TagView extends RecyclerView {
    private final TagAdapter mAdapter = new TagAdapter();

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(mAdapter);
    }

    @NonNull
    @Override
    public TagAdapter getAdapter() {
        // Typed return lets callers reach setTagTextSize without a cast.
        return mAdapter;
    }

    public void setTagList(ArrayList<Tag> tags) {
        // The list is kept as given, not copied; a null list makes getItemCount throw.
        mAdapter.mTags = tags;
        mAdapter.notifyDataSetChanged();
    }

    public void setTagBackgroundRes(int backgroundRes) {
        mAdapter.mBackgroundRes = backgroundRes;
        mAdapter.notifyDataSetChanged();
    }

    public static class TagAdapter extends RecyclerView.Adapter<ViewHolder> {
        private ArrayList<Tag> mTags = new ArrayList<>();
        private int mBackgroundRes;
        private int mTextSizeSp = 12;

        public void setTagTextSize(int textSizeSp) {
            mTextSizeSp = textSizeSp;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 4dp in pixels: 8dp end margin, 8dp horizontal and 4dp vertical padding.
            int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, parent.getResources().getDisplayMetrics());
            params.setMarginEnd(gap * 2);
            text.setLayoutParams(params);
            text.setPadding(gap * 2, gap, gap * 2, gap);
            return new ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            Tag tag = mTags.get(position);
            text.setText(tag.getText());
            // Color.parseColor throws IllegalArgumentException for text it can't parse.
            text.setTextColor(Color.parseColor(tag.getColorHex()));
            // In sp, 12 unless setTagTextSize changed it.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);
            // Before setTagBackgroundRes is called this is 0, which leaves the tag with no
            // background.
            text.setBackgroundResource(mBackgroundRes);
        }

        @Override
        public int getItemCount() {
            return mTags.size();
        }
    }
}
