/*
 * Lists my page's sections with their entry counts. buildDynamicSections rebuilds the section list
 * from the portal config and runs once in the constructor. setNumOfEntriesForSection supplies the
 * counts as one map. Neither method notifies the adapter, so the owner must refresh it after
 * calling either.
 */
package com.evvania.kaltura.kmsapplication.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.MyPageActivity;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * My page's sections, one row each with its number of entries: "MyMedia", "MyHistory",
 * "WatchLater" (each where the portal's config offers it) and "MyDownloads". A tap gives the
 * listener the section's key.
 */
public class MyPageAdapter extends RecyclerView.Adapter<MyPageAdapter.SectionViewHolder> {
    private final MyPageActivity mActivity;
    private final MyPageAdapterListener mListener;
    private final ArrayList<String> mSections = new ArrayList<>();
    /**
     * Not final because setNumOfEntriesForSection replaces the whole map rather than merging into
     * it.
     */
    private HashMap<String, Integer> mNumOfEntries = new HashMap<>();

    public MyPageAdapter(MyPageActivity activity, MyPageAdapterListener listener) {
        mActivity = activity;
        mListener = listener;
        buildDynamicSections();
    }

    public void buildDynamicSections() {
        KMSConfig config = KMS.getInstance(mActivity).getConfig();
        // Cleared first so that calling this again does not duplicate the sections.
        mSections.clear();
        mSections.add("MyMedia");
        // History shows even with no config loaded, but watch later needs a loaded config that
        // enables it. With a null config the sections are MyMedia, MyHistory and MyDownloads.
        if (config == null || config.isHistoryEnabled()) {
            mSections.add("MyHistory");
        }
        if (config != null && config.isWatchLaterEnabled()) {
            mSections.add("WatchLater");
        }
        mSections.add("MyDownloads");
    }

    /**
     * Sections left out of the map show no number.
     */
    public void setNumOfEntriesForSection(HashMap<String, Integer> numOfEntries) {
        // The map is kept as given, not copied, so later changes to it show at the next bind.
        mNumOfEntries = numOfEntries;
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_page_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        String section = mSections.get(position);
        holder.title.setText(getTitleResId(section));
        Integer count = mNumOfEntries.get(section);
        // Example: 1 gives the singular text, 0 or 5 the plural format with the number, and a
        // section with no key gives an empty text.
        holder.count.setText(count == null ? "" : count == 1 ? mActivity.getString(R.string.one_media) : mActivity.getString(R.string.x_medias, count));
        // The section key is captured at each bind, so a recycled row reports the section it now
        // shows.
        holder.itemView.setOnClickListener(v -> mListener.onMyPageItemClicked(section));
    }

    @Override
    public int getItemCount() {
        return mSections.size();
    }

    private static int getTitleResId(String section) {
        switch (section) {
            case "MyMedia":
                return R.string.my_media_title;
            case "MyHistory":
                return R.string.my_history_title;
            case "WatchLater":
                return R.string.watch_later_title;
            // MyDownloads, and any key not matched above, gets the downloads title.
            default:
                return R.string.my_download_title;
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;

        SectionViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.section_title);
            count = view.findViewById(R.id.section_count);
        }
    }

    public interface MyPageAdapterListener {
        void onMyPageItemClicked(String adapterNameType);
    }
}
