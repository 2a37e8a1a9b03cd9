/*
 * Feeds an ExpandableListView with channel groups and their channels: getGroupView and
 * getChildView inflate or reuse rows through holder objects, then bindGroupView and bindView copy
 * Group and Channel fields onto them. Each channel row also stores its group and child position in
 * text views, so the TV guide button can find its channel again from the row alone. Two channel
 * lists are kept: mChildDataFilter holds the full list handed to the filter, while mChildData is
 * what the list shows and is replaced by setChannelsData. Selection and expanded state are written
 * into the Channel and Group objects themselves. setListView must be called first, since the click
 * listener, dividers, empty view and expand methods all do nothing while mListView is null.
 */
package com.calvezo.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.util.Log;
import com.calvezo.app.filter.ChannelFilter;
import com.calvezo.app.util.ImageLoader;

import java.util.Iterator;
import java.util.List;

public class ChannelsAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Used for inflating rows and building placeholder views; the inflater is obtained from it
     * once in the constructor.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private ChannelFilter mFilter;
    /**
     * Stays null until setListView is called.
     */
    private ExpandableListView mListView;

    private List<Group> mGroupData;
    /**
     * Channels currently shown, one inner list per group, indexed the same way as mGroupData.
     */
    private List<List<Channel>> mChildData;

    /**
     * Full unfiltered channel list. It is given to the filter and used as the baseline count in
     * setChannelsData.
     */
    private List<List<Channel>> mChildDataFilter;

    private ImageLoader mImageLoader;

    /**
     * Cached child-row views. groupPos and channelPos hold positions as text so a click inside the
     * row can map back to a Channel.
     */
    public static class ChildViewHolder {
        public LinearLayout layout;
        public TextView channelId;
        public TextView groupPos;
        public TextView channelPos;
        public TextView channelName;
        public ImageView freeIndicator;
        public ImageView logoImg;
        public ImageView typeImg;
        public ImageButton tvGuideImg;
    }

    public static class GroupViewHolder {
        public TextView groupTitle;
        public ImageView logoImg;
    }

    /**
     * The child list is stored as both the shown and the full list, so the two are the same object
     * until setChannelsData replaces mChildData.
     */
    public ChannelsAdapter(Context context, List<Group> group, List<List<Channel>> child) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mGroupData = group;
        this.mChildData = child;
        this.mChildDataFilter = child; // initially they are same
        this.mImageLoader = new ImageLoader(mContext);
    }

    /**
     * mOnItemClick is a field initializer and exists before this runs, so the listener attached
     * here is never null.
     */
    public void setListView(ExpandableListView listView) {
        this.mListView = listView;
        if(this.mListView != null)
            this.mListView.setOnChildClickListener(mOnItemClick);
    }

    public Object getGroup(int groupPosition) {
        return this.mGroupData.get(groupPosition);
    }

    /**
     * Ids are plain positions; together with hasStableIds returning true, the list treats a
     * position as the same item across refreshes.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public int getGroupCount() {
        return this.mGroupData.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView = convertView;
        GroupViewHolder holder;

        // empty groups get a blank placeholder layout
        if(getChildrenCount(groupPosition) <= 0)
            return new FrameLayout(mContext);

        // a recycled placeholder can't be reused for a real group
        if(groupView != null && groupView instanceof FrameLayout)
            groupView = null;

        if(groupView == null) {
            groupView = newGroupView(parent);

            holder = new GroupViewHolder();
            holder.groupTitle = (TextView) groupView.findViewById(R.id.channels_list_group_title);
            holder.logoImg = (ImageView) groupView.findViewById(R.id.channels_list_group_logo);
            groupView.setTag(holder);
        } else {
            holder = (GroupViewHolder) groupView.getTag();
        }

        // Bind the data efficiently with the holder
        bindGroupView(holder, (Group) getGroup(groupPosition), groupPosition);

        return groupView;
    }

    /**
     * Creates a new view
     * @param parent
     */
    private View newGroupView(ViewGroup parent) {
        return mInflater.inflate(R.layout.channels_list_group, parent, false);
    }

    /**
     * Bind raw data to views by holder
     * @param viewHolder
     * @param group
     * @param position
     */
    private void bindGroupView(GroupViewHolder viewHolder, Group group, int position) {
        if(viewHolder.groupTitle != null) {
            viewHolder.groupTitle.setText(group.getTitle());
        }

        if(viewHolder.logoImg != null) {
            // The default logo is set before any load, so a reused header never keeps the previous
            // group's logo while the new one loads or when this group has no logo URL.
            viewHolder.logoImg.setImageResource(R.drawable.channels_list_group_logo);
            String logoUrl = group.getLogo();
            if(logoUrl.length() > 0) {
                mImageLoader.displayImage(logoUrl, viewHolder.logoImg, R.drawable.channels_list_group_logo);
            }
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        return this.mChildData.get(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Out-of-range positions and errors while reading the inner list give 0, which getGroupView
     * turns into the empty placeholder.
     */
    public int getChildrenCount(int groupPosition) {
        int result = 0;
        int groupCount = this.mChildData.size();

        if((groupPosition >= 0) && (groupPosition < groupCount)) {
            try {
                result = this.mChildData.get(groupPosition).size();
            } catch(Exception exception) {
                Log.d("ChannelsAdapter: " + exception.getMessage());
            }
        }

        return result;
    }

    /**
     * Only new rows get the holder and the TV guide click handler; reused rows keep both and are
     * just rebound below.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        // Using ViewHolder pattern to prevent repeated ID lookups, storing the child references to the views in the convertView
        if(convertView == null) {
            convertView = newChildView(isLastChild, parent);

            holder = new ChildViewHolder();
            holder.layout = (LinearLayout) convertView;
            holder.channelId = (TextView) convertView.findViewById(R.id.channels_list_item_id);
            holder.groupPos = (TextView) convertView.findViewById(R.id.channels_list_item_groupid);
            holder.channelPos = (TextView) convertView.findViewById(R.id.channels_list_item_childid);
            holder.channelName = (TextView) convertView.findViewById(R.id.channels_list_item_title);
            holder.freeIndicator = (ImageView)convertView.findViewById(R.id.channels_list_item_free_indicator);
            holder.logoImg = (ImageView) convertView.findViewById(R.id.channels_list_item_logo);
            holder.tvGuideImg = (ImageButton) convertView.findViewById(R.id.channels_list_item_tvguide);
            holder.typeImg = (ImageView) convertView.findViewById(R.id.channels_list_item_type);

            holder.tvGuideImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's parent's parent is taken to be the row's root LinearLayout,
                    // which holds the hidden position fields.
                    Channel channel = getChannelByLayout((View) v.getParent().getParent());
                    if(channel != null)
                        onTVGuideClick(channel);
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        Channel childData = (Channel) getChild(groupPosition, childPosition);
        bindView(holder, childData, groupPosition, childPosition);

        return convertView;
    }

    /**
     * Creates a new view for a channel list item
     * @param isLastChild
     * @param parent
     */
    private View newChildView(boolean isLastChild, ViewGroup parent) {
        return mInflater.inflate(R.layout.channels_list_item, parent, false);
    }

    /**
     * Reads the group and child positions that bindView wrote into the row and looks the channel
     * up in mChildData. Any failure leaves a position at -1 and the method returns null.
     */
    private Channel getChannelByLayout(View row) {
        int groupPos = -1;
        int childPos = -1;

        try {
            LinearLayout layout = (LinearLayout)row;
            TextView groupTextView = (TextView) layout.findViewById(R.id.channels_list_item_groupid);
            TextView childTextView = (TextView) layout.findViewById(R.id.channels_list_item_childid);
            groupPos = Integer.parseInt(groupTextView.getText().toString());
            childPos = Integer.parseInt(childTextView.getText().toString());
        } catch(Exception exception) {
            Log.d("ChannelAdapter: Cant get channel from layout");
        }

        // getting channel data from adapter
        if(groupPos >= 0 && childPos >= 0) {
            Channel channel = (Channel) getChild(groupPos, childPos);
            if(channel != null) return channel;
        }
        return null;
    }

    /**
     * Bind raw data to views by holder
     * @param viewHolder
     * @param channel
     * @param groupPos
     * @param childPos
     */
    private void bindView(ChildViewHolder viewHolder, Channel channel, int groupPos, int childPos) {
        if(viewHolder.channelId != null) {
            // The id and position fields are rewritten on every bind, because a reused row still
            // holds the numbers of whatever channel it last showed.
            viewHolder.channelId.setText(Integer.toString(channel.getId()));
        }
        if(viewHolder.groupPos != null) {
            viewHolder.groupPos.setText(Integer.toString(groupPos));
        }
        if(viewHolder.channelPos != null) {
            viewHolder.channelPos.setText(Integer.toString(childPos));
        }
        if(viewHolder.channelName != null) {
            viewHolder.channelName.setText(channel.getTitle());
        }
        if(viewHolder.freeIndicator != null) {
            // A channel that is free in either mode gets the free icon. The parental icon set
            // afterwards replaces either one when the channel is not watchable.
            if(channel.isFree() || channel.isFreeSdMode()) {
                viewHolder.freeIndicator.setImageResource(R.drawable.channels_list_item_free);
            } else {
                viewHolder.freeIndicator.setImageResource(R.drawable.channels_list_item_paid);
            }
            if(!channel.isWatchable()) viewHolder.freeIndicator.setImageResource(R.drawable.channels_list_item_parental);
        }
        if(viewHolder.logoImg != null) {
            // Reset to the default logo before loading, as with group headers, so a reused row
            // does not briefly show another channel's logo.
            viewHolder.logoImg.setImageResource(R.drawable.channels_list_item_logo);

            String logoUrl = channel.getLogo();
            if(logoUrl.length() > 0) {
                mImageLoader.displayImage(logoUrl, viewHolder.logoImg, R.drawable.channels_list_item_logo);
            }
        }
        if(viewHolder.tvGuideImg != null) {
            // "vod" and "vox" channels always get an enabled button showing the vod icon, even if
            // they have no TV guide. Other types get an enabled guide button only when
            // isHasTvGuide is true; otherwise it is disabled.
            if(channel.getType().equals("vod") || channel.getType().equals("vox")) {
                viewHolder.tvGuideImg.setBackgroundResource(R.drawable.channels_list_item_tvguide_btn);
                viewHolder.tvGuideImg.setImageResource(R.drawable.channels_list_item_vod);
                viewHolder.tvGuideImg.setEnabled(true);
            } else if(channel.isHasTvGuide()) {
                viewHolder.tvGuideImg.setBackgroundResource(R.drawable.channels_list_item_tvguide_btn);
                viewHolder.tvGuideImg.setImageResource(R.drawable.channels_list_item_tvguide);
                viewHolder.tvGuideImg.setEnabled(true);
            } else {
                viewHolder.tvGuideImg.setBackgroundResource(R.color.channels_list_item_tvguide_disabled);
                viewHolder.tvGuideImg.setImageResource(R.drawable.channels_list_item_tvguide_disabled);
                viewHolder.tvGuideImg.setEnabled(false);
            }
        }
        if(viewHolder.typeImg != null) {
            // Visibility is restored first because a reused row may have been hidden by an earlier
            // unknown-type channel.
            viewHolder.typeImg.setVisibility(View.VISIBLE);
            if(channel.getType().equals("live")) {
                viewHolder.typeImg.setImageResource(R.drawable.channels_list_item_type_live);
            } else if(channel.getType().equals("vod")) {
                viewHolder.typeImg.setImageResource(R.drawable.channels_list_item_type_vod);
            } else if(channel.getType().equals("vox")) {
                viewHolder.typeImg.setImageResource(R.drawable.channels_list_item_type_vox);
            } else { // unknown channel type - we don't show any image
                viewHolder.typeImg.setVisibility(View.GONE);
            }
        }
        // The background is set in both branches so a reused row drops the highlight of a
        // previously selected channel.
        if(channel.isSelected()) { // show selected state
            viewHolder.layout.setBackgroundResource(R.drawable.channels_list_item_selected);
        } else {
            viewHolder.layout.setBackgroundResource(R.drawable.channels_list_item_normal);
        }
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Created lazily, once. It receives the full list, so later calls to setChannelsData do not
     * change the filter's source.
     */
    @Override
    public Filter getFilter() {
        if(this.mFilter == null) {
            this.mFilter = new ChannelFilter(this, this.mChildDataFilter);
        }
        return this.mFilter;
    }

    /**
     * Updating internal data of this Adapter
     * @param channels
     */
    public void setChannelsData(List<List<Channel>> channels) {
        // Only the shown list is replaced. mChildDataFilter keeps the full data, and the totals of
        // the two are compared to tell whether a filter is active.
        this.mChildData = channels;

        // hiding divider while a filter is applied
        if(this.mListView != null) {
            // Example: 10 channels in total and a filter result of 4 gives 4 != 10, so the divider
            // is removed. A result with all 10 restores the 1-pixel transparent divider.
            if(getAllChannelsCount(this.mChildData) != getAllChannelsCount(this.mChildDataFilter)) {
                this.mListView.setDivider(null);
            } else {
                this.mListView.setDivider(new ColorDrawable(Color.TRANSPARENT)); // normal divider between groups
                this.mListView.setDividerHeight(1);
            }
        }
    }

    /**
     * Adds up the sizes of all inner lists, e.g. [[a,b],[c]] gives 3.
     */
    private int getAllChannelsCount(List<List<Channel>> list) {
        int result = 0;
        Iterator<List<Channel>> iterator = list.iterator();
        while(iterator.hasNext()){
            List<Channel> childList = iterator.next();
            result += childList.size();
        }
        return result;
    }

    /**
     * Toggle empty view on/off by searching for it
     * @param isEmpty
     */
    public void setEmptyView(boolean isEmpty) {
        if(this.mListView != null) {
            // The list's parent is cast to RelativeLayout, and the empty text is looked up in that
            // parent.
            RelativeLayout parentView = (RelativeLayout)this.mListView.getParent();
            TextView emptyText = (TextView) parentView.findViewById(R.id.channels_list_emptyholder);
            if(emptyText != null) {
                // The list is hidden only when it is currently visible. Asking for the empty state
                // again while it is already shown changes nothing.
                if(isEmpty && mListView.getVisibility() == View.VISIBLE) {
                    this.mListView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                } else if(!isEmpty) {
                    emptyText.setVisibility(View.GONE);
                    this.mListView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Expand all channels groups
     */
    public void expandAll() {
        if(this.mListView != null) {
            int groupCount = getGroupCount();
            for(int i = 0; i < groupCount; i++) {
                this.mListView.expandGroup(i);
            }
        }
    }

    /**
     * Expand only saved channels groups
     */
    public void expandSaved() {
        expandSaved(false);
    }

    /**
     * Expand only saved channels groups, expandNonEmpty - for initial expand
     * @param expandNonEmpty
     */
    public void expandSaved(boolean expandNonEmpty) {
        if(this.mListView != null) {
            int groupCount = getGroupCount();
            for(int i = 0; i < groupCount; i++) {

                Group group = (Group) getGroup(i);
                if(group.isExpanded()) {
                    this.mListView.expandGroup(i);
                } else {
                    if(expandNonEmpty ) {
                        if(getChildrenCount(i) > 0) {
                            this.mListView.expandGroup(i);
                        } else {
                            this.mListView.collapseGroup(i);
                        }
                    } else {
                        this.mListView.collapseGroup(i);
                    }
                }
            }
        }
    }

    /**
     * Records the state in the Group so a later expandSaved can restore it after the list is
     * rebuilt.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);

        Group group = (Group) getGroup(groupPosition);
        if(group != null) {
            group.setExpanded(false);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);

        Group group = (Group) getGroup(groupPosition);
        if(group != null) {
            group.setExpanded(true);
        }
    }

    /**
     * Selects channel in list for UI
     * @param channelId
     */
    public void setSelected(int channelId) {
        setSelectedData(channelId, mChildData);
        setSelectedData(channelId, mChildDataFilter);
        notifyDataSetChanged();
    }

    /**
     * Changing internal data for selection
     * @param channelId
     * @param childList
     */
    private void setSelectedData(int channelId, List<List<Channel>> childList) {
        // Every channel is cleared first and then any channel whose id matches is marked, so after
        // one pass at most the matching ids remain selected.
        Iterator<List<Channel>> listIterator = childList.iterator();
        while(listIterator.hasNext()){
            List<Channel> channelsList = listIterator.next();
            Iterator<Channel> channelIterator = channelsList.iterator();
            while(channelIterator.hasNext()) {
                Channel item = channelIterator.next();
                item.setSelected(false);

                if(item.getId() == channelId) {
                    item.setSelected(true);
                }
            }
        }
    }

    /**
     * Resets selection
     */
    public void resetSelection() {
        // Passing -1 clears every selection unless some channel has id -1.
        setSelected(-1);
    }

    /**
     * Returns the flat list position of the group row holding the channel, 0 if not found
     * @param channelId
     */
    public int getChannelPosition(int channelId) {
        // Counts one slot for each group header and one for each channel in mChildData. Example:
        // [[a,b],[c]] searching for c: the first header is 0, a and b take 1 and 2, and the second
        // header is 3 with c matching, so 3 is returned. A channel that is not found also yields
        // 0, the same value as the first group.
        boolean stop = false;
        int position = -1;
        int groupPos = -1;
        Iterator<List<Channel>> listIterator = mChildData.iterator();

        while(listIterator.hasNext()){
            position++;
            groupPos = position;
            List<Channel> channelsList = listIterator.next();

            Iterator<Channel> channelIterator = channelsList.iterator();
            while(channelIterator.hasNext()) {
                Channel item = channelIterator.next();

                if(item.getId() == channelId) {
                    stop = true;
                    break;
                }
                position++;
            }

            if(stop) break;
        }

        return stop ? groupPos : 0;
    }

    /**
     * Looks the channel up in mChildData by the clicked positions. Returning false does not report
     * the click as consumed to the list.
     */
    private ExpandableListView.OnChildClickListener mOnItemClick = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
                                    int childPosition, long id) {
            Channel channel = (Channel) getChild(groupPosition, childPosition);
            if(channel != null) onChannelClick(channel);
            return false;
        }
    };

    /**
     * Performs selection and plays channel on Phone|Tablet
     * @param channel
     */
    private void onChannelClick(Channel channel) {
        // The row is marked selected before playback is requested through the MainActivity
        // singleton.
        setSelected(channel.getId());
        MainActivity.getInstance().playChannel(channel.getId());
    }

    /**
     * Opens TV Guide programs for channel
     * @param channel
     */
    private void onTVGuideClick(Channel channel) {
        // The button's meaning follows the same type rule as bindView: vod and vox channels open
        // the vod screen, and every other type opens the TV guide for the channel's id and title.
        if(channel.getType().equals("vod") || channel.getType().equals("vox")){
            MainActivity.getInstance().showVod(channel);
        } else {
            MainActivity.getInstance().showTvGuide(channel.getId(), channel.getTitle());
        }
    }

}
