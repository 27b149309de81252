/*
 * Shows one TextView row per stored portal address and passes the tapped row's address to the
 * listener. The list is kept as given, not copied, so its owner must notify the adapter after
 * changing it.
 */
package com.evvania.kaltura.kmsapplication.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.R;

import java.util.ArrayList;

/**
 * The portal addresses used before; a tap hands the address to the listener.
 */
public class SavedInstanceUrlAdapter extends RecyclerView.Adapter<SavedInstanceUrlAdapter.UrlViewHolder> {

    private final ArrayList<String> mUrls;
    private final OnUrlSuggestionClicked mListener;

    public interface OnUrlSuggestionClicked {
        void onSuggestionTextClicked(String url);
    }

    public SavedInstanceUrlAdapter(ArrayList<String> urls, OnUrlSuggestionClicked listener) {
        mUrls = urls;
        mListener = listener;
    }

    @NonNull
    @Override
    public UrlViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item layout's root must be a TextView, because it is cast here and the holder keeps
        // it as its only view.
        return new UrlViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_instance_url_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UrlViewHolder holder, int position) {
        String url = mUrls.get(position);
        holder.mUrlText.setText(url);
        // The listener captures this row's url again at each bind, so a recycled row reports its
        // new address.
        holder.mUrlText.setOnClickListener(v -> mListener.onSuggestionTextClicked(url));
    }

    @Override
    public int getItemCount() {
        return mUrls.size();
    }

    static class UrlViewHolder extends RecyclerView.ViewHolder {
        final TextView mUrlText;

        UrlViewHolder(TextView itemView) {
            super(itemView);
            mUrlText = itemView;
        }
    }
}
