package com.evvania.kaltura.kmsapplication.adapters;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.views.SwipeLayout;
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider;
import com.evvania.kaltura.kmsapplication.views.preview.Viewable;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;

import java.util.ArrayList;

/**
 * Base of the entry lists: the entries (a null one stands for the "loading more" row), the screen
 * they are shown on, the preview views of the bound rows by position, and the position last
 * played.
 */
public abstract class GeneralListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PreviewProvider {

    protected ArrayList<KMSEntry> mEntryList;
    protected KMSActivity mActivity;
    protected SparseArray<Viewable> mViews = new SparseArray<>();
    protected int mCurrentPosition;

    /**
     * The binding every entry row shares: a recycled row comes back with its swipe layout closed.
     */
    protected void onBindViewHolder(KMSEntry entry, RecyclerView.ViewHolder holder) {
        if (holder instanceof GeneralViewHolder && ((GeneralViewHolder) holder).swipeLayout != null) {
            ((GeneralViewHolder) holder).swipeLayout.close(false);
        }
    }

    /**
     * A row of R.layout.entry_list_item: the entry's surface slides over the actions below it.
     */
    public abstract class GeneralViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        public View bottomWrapper1;
        public ViewGroup bottomWrapper2;

        public GeneralViewHolder(View v) {
            super(v);
            swipeLayout = v.findViewById(R.id.swipe_layout);
        }

        protected abstract void removeEntryFromList(String entryId);
    }
}
