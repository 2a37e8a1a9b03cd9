/*
 * Shows a TV guide as a list whose rows expand and collapse, and follows the currently airing
 * programme. List positions map to guide ids by adding one. A background scroller thread polls the
 * guide's active record and posts SCROLL_TO to a main-thread handler, which expands that row and
 * scrolls to it. Play and DVR icons in each row either return the channel to the calling activity
 * or queue a recording task. Expanded state lives on the shared guide items, so every toggle ends
 * with notifyDataSetChanged to rebind the visible rows.
 */
package com.calvezo.app.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.Settings;
import com.calvezo.app.activity.TvGuideActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.api.util.Log;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * List adapter over one TVGuide. The scroller thread it starts runs until stopActions is called.
 */
public class TvguideAdapter extends BaseAdapter {

	/**
	 * Background poller that watches which guide record is active and asks the UI thread to expand
	 * and scroll to it when that record changes.
	 */
	private class TvguideScroller implements Runnable {

		/**
		 * Poll interval. After stop() the loop ends only once the current sleep finishes, so the
		 * thread can run for up to this long afterwards.
		 */
		private static final int UPDATE_TIME_SEC = 10;

		/**
		 * Last active record already reported, so each change produces a single SCROLL_TO. It
		 * starts at -1 so the first active record (always > 0) is reported.
		 */
		private int _lastSelection;
		/**
		 * Volatile because stop() is called from the UI thread while run() reads the flag on the
		 * poller thread.
		 */
		private volatile boolean _isStarted;
		private TVGuide _tvguide;
		private Handler mHandler;
		
		/**
		 * Clears every item's expanded state before the thread starts, then starts polling at
		 * once, so building the adapter starts the thread.
		 */
		public TvguideScroller(Handler handler, TVGuide tvguide) {
			mHandler = handler;
			_tvguide = tvguide;
			_lastSelection = -1;
			_isStarted = true;
			_tvguide.resetExpandedState();
			new Thread(this).start();
		}
		
		public void stop() {
			_isStarted = false;
		}
		
		/**
		 * Any exception, including an interrupt during sleep, is only logged and the loop goes on.
		 * Only clearing _isStarted ends the thread.
		 */
		public void run() {
		    while (_isStarted) {
		    	try {
		    		execTask();
		    		Thread.sleep(UPDATE_TIME_SEC * 1000);
		    	} catch (Exception e) {
		    		Log.d("TvguideScroller: " + e.getMessage());
		    	}
		    }
		}
		
		/**
		 * Active records are 1-based ids, so a record of 5 is sent as list position 4. A value of
		 * 0 or below is treated as nothing active and sends nothing.
		 */
		private void execTask() {
			int activeRecord = _tvguide.getActiveRecord();
			if (activeRecord > 0) {
				if (activeRecord != _lastSelection) {
					_lastSelection = activeRecord;
					// The handler delivers the message on its own thread, so toggleWithScroll
					// never touches views from the poller thread.
					Message msg = mHandler.obtainMessage(SCROLL_TO);
					msg.arg1 = activeRecord - 1;
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		RelativeLayout	layoutExpanded;
		RelativeLayout	layoutCollapsed;
		
		TextView tvguideId;
		TextView separator;
		TextView tvguideTime;
		TextView tvguideTitle;
		ImageView tvguideActive;
		ImageView tvguideDvr;
		
		ImageView expActive;
		ImageView expDvr;
		TextView expTime;
		TextView expTitle;
		TextView expTimeFull;
		TextView expCategory;
		TextView expDescription;
	}

	/**
	 * Message code the scroller sends and mHandler handles.
	 */
	public final static int SCROLL_TO = 1;
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	private TVGuide mTVGuide;
    private TvguideScroller mScroller;
    
    private boolean mIsTimeFormat24;
    private int mMinimumTimeWidth;
    private ListView mListView;
    /**
     * Channel passed back on play and used for recordings. Both click listeners do nothing while
     * it is 0 or negative.
     */
    private int mChannelId;
    
    public TvguideAdapter(Context context, TVGuide tvguide) {
    	mContext = context;
    	mInflater = LayoutInflater.from(context);
    	mTVGuide = tvguide;
        // mHandler is a field initializer, and those run before the constructor body, so the
        // scroller gets a non-null handler here even though the field is declared further down.
        mScroller = new TvguideScroller(mHandler, tvguide);
        mIsTimeFormat24 = (Settings.getInstance().getApplication().isTvguide24format());
        // The 24-hour format gets a narrower minimum time column. For example, 50 dp becomes 100
        // px at 320 dpi.
        if (mIsTimeFormat24) {
        	mMinimumTimeWidth = getDpPixels(50);
        } else {
        	mMinimumTimeWidth = getDpPixels(80);
        }
    }
    
    public void setListView(ListView listView) {
    	mListView = listView;
    }
    
    /** Set current channel id */
    public void setChannelId(int channelId) {
    	mChannelId = channelId;
    }
    
    /** Get current channel id */
    public int getChannelId() {
    	return mChannelId;
    }
    
    /** Get tvguide item */
	public Object getItem(int position) {
		// Guide ids are 1-based, so position 0 reads item 1.
		int id = getId(position);
		return mTVGuide.getItem(id);
	}
	
    /** Get tvguide item id */
	public long getItemId(int position) {
		return getId(position);
	}

	/** Get tvguide items count */
	public int getCount() {
		return mTVGuide.count();
	}
	
	/** Expand tvguide item */
	public void expand(int position) {
		setExpanded(position, true);
	}
	
	/** Collapse tvguide item */
	public void collapse(int position) {
		setExpanded(position, false);
	}
	
	/** Collapse all tvguide items */
	public void collapseAll() {
		// Clears the flag on every item in the guide's table, not just the visible rows, and
		// rebinds once at the end.
		Hashtable items = mTVGuide.getItems();
		if (items == null) {
			return;
		}
		Enumeration keys = items.keys();
		while (keys.hasMoreElements()) {
			TVGuideItem item = (TVGuideItem) items.get(keys.nextElement());
			item.setExpanded(false);
		}
		notifyDataSetChanged();
	}
	
	/** Toggle tvguide item by position */
	public void toggle(int position) {
		int id = getId(position);
		TVGuideItem item = mTVGuide.getItem(id);
		if (item != null) {
			setExpanded(position, !item.isExpanded());
		}
	}

	/** Toggle tvguide item by position 
	 * allows only one item to be expanded
	 * */
	public void toggleOne(int position) {
		int id = getId(position);
		TVGuideItem item = mTVGuide.getItem(id);
		
		// The new state is read before collapseAll, because collapseAll would clear this item's
		// flag and the toggle would then always expand.
		boolean isExpanded = !item.isExpanded();
		collapseAll();
		setExpanded(position, isExpanded);
	}

	/** Toggle tvguide item by position
	 * allows only one item to be expanded
	 * and scroll list to postion
	 * */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void toggleWithScroll(int position) {
		int id = getId(position);
		TVGuideItem item = mTVGuide.getItem(id);			
		
		// Same read-before-collapse order as toggleOne, so only one row is ever expanded.
		boolean isExpanded = !item.isExpanded();
		collapseAll();
		setExpanded(position, isExpanded);
		
		// Scrolls only when the row was expanded, not when it was collapsed. Older platforms
		// without smooth scrolling jump straight to the row.
		if (isExpanded && mListView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				mListView.smoothScrollToPosition(position);
			} else {
				mListView.setSelection(position);
			}
		}
	}
	
	/** Stop the scroller that follows the active record */
	public void stopActions() {
		mScroller.stop();
	}

	/** Set expanded state to tvguide item */
	private void setExpanded(int position, boolean flag) {
		// A missing item is skipped, but the list is still rebound.
		int id = getId(position);
		TVGuideItem item = mTVGuide.getItem(id);
		if (item != null) {
			item.setExpanded(flag);
		}
		notifyDataSetChanged();		
	}
	
	/** Get view of position position */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A new row is inflated only when no recycled view is offered. The click listeners are
		// attached only here, because they are shared and find their item from the row itself
		// rather than from the position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tvguide_list_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.layoutExpanded = (RelativeLayout) convertView.findViewById(R.id.tvguide_list_item_expanded_layout);
			holder.layoutCollapsed = (RelativeLayout) convertView.findViewById(R.id.tvguide_list_item_collapsed_layout);
			
			holder.tvguideId = (TextView) convertView.findViewById(R.id.tvguide_list_item_id);
			holder.separator = (TextView) convertView.findViewById(R.id.tvguide_list_item_separator);
			holder.tvguideTime = (TextView) convertView.findViewById(R.id.tvguide_list_item_time);
			holder.tvguideTitle = (TextView) convertView.findViewById(R.id.tvguide_list_item_title);
			holder.tvguideActive = (ImageView) convertView.findViewById(R.id.tvguide_list_item_active);
			holder.tvguideDvr = (ImageView) convertView.findViewById(R.id.tvguide_list_item_dvr);

			holder.expActive = (ImageView)convertView.findViewById(R.id.tvguide_list_item_exp_active);
			holder.expDvr = (ImageView)convertView.findViewById(R.id.tvguide_list_item_exp_dvr);
			holder.expTime = (TextView)convertView.findViewById(R.id.tvguide_list_item_exp_time);
			holder.expTitle = (TextView)convertView.findViewById(R.id.tvguide_list_item_exp_title);
			holder.expTimeFull = (TextView)convertView.findViewById(R.id.tvguide_list_item_exp_time_full);
			holder.expCategory = (TextView)convertView.findViewById(R.id.tvguide_list_item_exp_category);
			holder.expDescription = (TextView)convertView.findViewById(R.id.tvguide_list_item_exp_desc);

			if (holder.tvguideActive != null) {
				holder.tvguideActive.setOnClickListener(mOnPlayListener);
			}
			if (holder.expActive != null) {
				holder.expActive.setOnClickListener(mOnPlayListener);
			}
			
			if (holder.tvguideDvr != null) {
				holder.tvguideDvr.setOnClickListener(mOnDvrListener);
			}
			if (holder.expDvr != null) {
				holder.expDvr.setOnClickListener(mOnDvrListener);
			}
			
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its holder and listeners. bindData overwrites everything that
			// depends on the item.
			holder = (ViewHolder) convertView.getTag();
		}
		
		int id = getId(position);
		bindData(holder, id);
				
		return convertView;			
	}

	/** Find tvguide item in listview by layout item */
	private TVGuideItem getTVGuideItemByLayout(View layout) {
		int position = -1;
		try {
			RelativeLayout rl = (RelativeLayout) layout;
			TextView tv = (TextView) rl.findViewById(R.id.tvguide_list_item_id);
			position = Integer.parseInt(tv.getText().toString());
		} catch (Exception e) {
			Log.d("TvguideAdapter: Cant get tvguide item from layout");
			position = -1;
		}
		if (position >= 0) {
			TVGuideItem item = (TVGuideItem)getItem(position);
			if (item != null) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Maps a 0-based list position to the guide's 1-based id. The scroller and
	 * getTVGuideItemByLayout apply the reverse by subtracting one.
	 */
	private int getId(int position) {
		return position + 1;
	}
	
	/**
	 * Rows whose id has no item are left as they were, including the values from any earlier
	 * binding.
	 */
	private void bindData(ViewHolder holder, int id) {
		TVGuideItem item = mTVGuide.getItem(id);
		if (item != null) {
			if (holder.tvguideId != null) {
				// Stores the position, not the id, for getTVGuideItemByLayout to read back.
				holder.tvguideId.setText(Integer.toString(id - 1));
			}
			if (holder.tvguideDvr != null) {
				if (item.isAllowDvr()) {
					holder.tvguideDvr.setVisibility(View.VISIBLE);
				} else {
					holder.tvguideDvr.setVisibility(View.GONE);
				}
			}
			if (holder.expDvr != null) {
				if (item.isAllowDvr()) {
					holder.expDvr.setVisibility(View.VISIBLE);
				} else {
					holder.expDvr.setVisibility(View.GONE);
				}
			}
			
			// setVisualStyle must run after setVisualData, because hideEmptyText checks the text
			// that was just set.
			setSeparator(holder, item);
			setVisualData(holder, item);
			setVisualStyle(holder, item);
		}
	}
	
	private void setSeparator(ViewHolder holder, TVGuideItem item) {
		if (item.isSeparator()) {
			holder.separator.setVisibility(View.VISIBLE);
			// Consume clicks so the separator does not act as the list item
			holder.separator.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		} else {
			holder.separator.setVisibility(View.GONE);
		}		
	}
	
	private void setVisualData(ViewHolder holder, TVGuideItem item) {
		// Set on every bind, because recycled rows come from the same layout while the format is
		// fixed per adapter.
		holder.tvguideTime.setMinimumWidth(mMinimumTimeWidth);
		holder.expTime.setMinimumWidth(mMinimumTimeWidth);
		
		// Reset all values
		holder.separator.setText("");		
		holder.tvguideTime.setText("");
		holder.tvguideTitle.setText("");
		holder.expTime.setText("");
		holder.expTitle.setText("");
		holder.expTimeFull.setText("");
		holder.expCategory.setText("");
		holder.expDescription.setText("");

		// Set actual values
		holder.separator.setText(item.getSeparatorTitle());
		String time = "";
		if (mIsTimeFormat24) {
			time = item.getStartTime24();
		} else {
			time = item.getStartTime();
		}
		holder.tvguideTime.setText(time);
		holder.tvguideTitle.setText(item.getProgrammeName());
		holder.expTime.setText(time);
		holder.expTitle.setText(item.getProgrammeName());
		holder.expTimeFull.setText(item.getFullTimeString());
		holder.expCategory.setText(item.getProgrammeCategory());
		// The description is HTML and is shown as styled, spannable text.
		holder.expDescription.setText(Html.fromHtml(item.getProgrammeDescription()), TextView.BufferType.SPANNABLE);
	}
	
	private void setVisualStyle(ViewHolder holder, TVGuideItem item) {
		if (item.isExpanded()) {
			setExpandedStyle(holder);
		} else {
			setCollapsedStyle(holder);
		}
		setActiveStyle(holder, item.isActive());
	}
	
	private void setExpandedStyle(ViewHolder holder) {
		holder.layoutCollapsed.setVisibility(View.GONE);
		holder.layoutExpanded.setVisibility(View.VISIBLE);
		
		// Category and description rows are hidden when empty, so an expanded item without them
		// leaves no blank space.
		hideEmptyText(holder.expCategory);
		hideEmptyText(holder.expDescription);		
	}
	
	private void setCollapsedStyle(ViewHolder holder) {
		holder.layoutExpanded.setVisibility(View.GONE);
		holder.layoutCollapsed.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Compares the displayed text as a string, so spans from Html.fromHtml count as empty only
	 * when they render no characters.
	 */
	private void hideEmptyText(TextView tv) {
		if (tv.getText().toString().equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	private void setActiveStyle(ViewHolder holder, boolean isActive) {
		if (isActive) {
			holder.tvguideActive.setVisibility(View.VISIBLE);
			holder.expActive.setVisibility(View.VISIBLE);
		} else {
			holder.tvguideActive.setVisibility(View.GONE);
			holder.expActive.setVisibility(View.GONE);
		}
	}
	
	/** Process update message from scroller */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
             switch (msg.what) {
             	case SCROLL_TO:
            		int position = msg.arg1;
            		if (position >= 0) {
                 		toggleWithScroll(position);
            		}
             		break;
             }			
         }
     };

    private View.OnClickListener mOnPlayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Plays the adapter's current channel, not anything taken from the clicked row.
			int channelId = getChannelId();
			if (channelId > 0) {
				onPlayClick(channelId);
			}
		}
	};
	
    /** Return the channel to play to the calling activity */
	public void onPlayClick(int channelId) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("channel", channelId);			
		TvGuideActivity.getInstance().setResult(1, resultIntent);			
		TvGuideActivity.getInstance().finish();		
	}

    private View.OnClickListener mOnDvrListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			// Climbs two parents from the clicked icon to reach the row layout that holds the
			// hidden id. A row where that lookup fails gives null and the click does nothing.
			TVGuideItem item = getTVGuideItemByLayout((View)v.getParent().getParent());
			if (item != null) {
				int channelId = getChannelId();
				if (channelId > 0) {
					onDvrClick(item, channelId);
				}
			}
		}
	};
	
	/** Add item to DVR recordings */
	public void onDvrClick(TVGuideItem item, int channelId) {
		// Recording needs a logged-in session. Otherwise the user only sees a long toast.
		if (!API.getInstance().isLoggedIn()) {
			Toast.makeText(mContext, mContext.getString(R.string.recordings_reclogin), Toast.LENGTH_LONG).show();
			return;
		}
		
		String programme = item.getProgramme();
		long startdatetime = item.getStartdatetime();
		// Every field a recording needs must be present and positive, or only an internal-error
		// toast is shown.
		if (mContext != null && channelId > 0 && programme != null && programme.length() > 0 && startdatetime > 0) {
			Log.d("Add to dvr: " + channelId + ": " + programme);
			sendRecord(channelId, programme, startdatetime);
			// The item is marked as not recordable so the DVR icon disappears after the rebind and
			// the same programme is not queued twice from this list.
			item.setAllowDvr(false);
			notifyDataSetChanged();
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.error_internal), Toast.LENGTH_SHORT).show();
		}
	}

	public void sendRecord(int channelId, String programme, long startdatetime) {
		// Requires the adapter to be built with a TvGuideActivity as its context. The task is
		// handed to that activity's task manager, which shows the loading message.
		TvGuideActivity context = (TvGuideActivity)mContext;
		Task record = new Task(new RecordCommand(channelId, programme, startdatetime));
		record.setMessage(mContext.getString(R.string.loading_record_save));							
		context.getAsyncTaskManager().setupTask(record);
	}

	private int getDpPixels(int size) {
		// Converts dp to pixels using the ratio of density to the 160 dpi baseline. For example,
		// 80 dp at 240 dpi gives 80 × 1.5 = 120 px. The result is truncated to an int.
		return (int) (size * (mContext.getResources().getDisplayMetrics().densityDpi / 160f));
	}
}
