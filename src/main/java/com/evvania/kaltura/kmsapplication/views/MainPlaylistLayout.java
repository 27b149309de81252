/*
 * Shows one playlist as a title row above a pager of large entry cards, each sized from the screen
 * width. The constructor copies the entries and reuses the single-row layout for its title and
 * show-all link. It then hides that layout's list and adds the pager in its place. The pager's
 * adapter builds cards with SinglePlaylistLayout.bindCard and records each card's preview view by
 * position. The preview helper is attached to the pager with this view as its provider and reads
 * that map through getPreviewChild.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.utils.PreviewHelper;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider;
import com.evvania.kaltura.kmsapplication.views.preview.Viewable;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist;

import java.util.ArrayList;

/**
 * The first home playlist: its entries as large pages, one at a time, the page in view showing its
 * preview. Tapping a page plays the playlist from that entry; tapping the title opens the playlist.
 */
public class MainPlaylistLayout extends LinearLayout implements PreviewProvider {

    private final ViewPager mViewPager;
    private final SparseArray<Viewable> mViews = new SparseArray<>();

    public MainPlaylistLayout(final KMSActivity activity, final KMSPlaylist playlist, PreviewHelper previewHelper) {
        super(activity);
        setOrientation(VERTICAL);
        // Copied once here; the pages and play both use this list.
        final ArrayList<KMSEntry> entries = new ArrayList<>(playlist.getEntries().getObjects());
        // Only a playlist of exactly this type passes its channel to the playlist page; other
        // types pass null.
        final boolean isChannel = "custom_channel".equals(playlist.getType());

        TextView title = (TextView) LayoutInflater.from(activity).inflate(R.layout.single_playlist_layout, this, true).findViewById(R.id.playlist_title);
        title.setText(playlist.getName());
        OnClickListener openPlaylist = v -> SinglePlaylistLayout.openPlaylistPage(activity, playlist.getPlaylistId(), playlist.getName(),
                playlist.getThumbnailUrl(), isChannel ? playlist.getFromChannel() : null);
        title.setOnClickListener(openPlaylist);
        findViewById(R.id.playlist_show_all).setOnClickListener(openPlaylist);
        // The large pages take the place of the row's list
        ((ViewGroup) findViewById(R.id.playlist_recycler_view).getParent()).setVisibility(GONE);

        // The thumbnail height is 16:9 of the screen width: 1080 px gives 607, because integer
        // division drops the fraction.
        final int width = getResources().getDisplayMetrics().widthPixels;
        mViewPager = new ViewPager(activity);
        // Each pager gets its own generated id, so several pagers in one view tree do not share an
        // id.
        mViewPager.setId(View.generateViewId());
        // The pager is the thumbnail height plus 64 dp for the rest of the card.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, width * 9 / 16 + Utils.dpToPx(64)));
        mViewPager.setAdapter(new PagerAdapter() {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                View page = LayoutInflater.from(activity).inflate(R.layout.playlist_entry_card, container, false);
                page.findViewById(R.id.card_thumbnail_container).getLayoutParams().height = width * 9 / 16;
                // Keyed by page position and filled as pages are made; destroyItem removes the
                // key, so the map holds only pages that exist.
                mViews.put(position, SinglePlaylistLayout.bindCard(page, entries.get(position), playlist.getIsDetailsView()));
                // Plays all entries from this page's position, which each page captures.
                page.setOnClickListener(v -> SinglePlaylistLayout.play(activity, entries, position, null, null, playlist.getName(), false, 0));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object page) {
                mViews.remove(position);
                container.removeView((View) page);
            }

            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object page) {
                return view == page;
            }
        });
        // This layout is the provider the helper asks for the child to preview.
        previewHelper.attachScrollParent(mViewPager, this);
    }

    /**
     * -1 asks for the page in view.
     */
    @Override
    public Viewable getPreviewChild(int position) {
        // A page the pager has not made, or has destroyed, gives null.
        return mViews.get(position == -1 ? mViewPager.getCurrentItem() : position);
    }
}
