/*
 * Filters grouped channels for a ChannelsAdapter: performFiltering builds new lists on the
 * Filter's worker thread, and publishResults hands them to the adapter on the UI thread. Typed
 * text expands every group; clearing it restores the saved expansion.
 */
package com.calvezo.app.filter;

import android.widget.Filter;

import com.calvezo.app.adapter.ChannelsAdapter;
import com.calvezo.app.api.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the channels whose tags (title and group) contain the typed text, in any case. Each
 * group keeps its place, so group positions stay valid.
 */
public class ChannelFilter extends Filter {

    private ChannelsAdapter mAdapter;
    /**
     * The unfiltered lists, one per group; read on each pass and never changed here.
     */
    private List<List<Channel>> mChannels;

    public ChannelFilter(ChannelsAdapter adapter, List<List<Channel>> channels) {
        mAdapter = adapter;
        mChannels = channels;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Trimmed and lower-cased in Locale.US like the tags, so " News " matches a channel tagged
        // "Evening news".
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.US);
        List<List<Channel>> result = new ArrayList<List<Channel>>();
        int count = 0;
        for (List<Channel> group : mChannels) {
            List<Channel> kept = new ArrayList<Channel>();
            for (Channel channel : group) {
                // An empty text keeps every channel, so a null or blank constraint gives back the
                // full lists.
                if (text.length() == 0 || channel.getTags().toLowerCase(Locale.US).contains(text)) {
                    kept.add(channel);
                }
            }
            count += kept.size();
            result.add(kept);
        }
        FilterResults results = new FilterResults();
        results.values = result;
        // Total kept across all groups; 0 makes the adapter show its empty view.
        results.count = count;
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        mAdapter.setChannelsData((List<List<Channel>>) results.values);
        mAdapter.notifyDataSetChanged();
        mAdapter.setEmptyView(results.count == 0);
        // Trimmed again here, so text of only spaces counts as empty and restores the saved
        // expansion.
        if (constraint != null && constraint.toString().trim().length() > 0) {
            mAdapter.expandAll();
        } else {
            mAdapter.expandSaved();
        }
    }
}
