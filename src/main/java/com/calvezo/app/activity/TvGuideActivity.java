package com.calvezo.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.adapter.TvguideAdapter;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Command.RecordCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.TVGuideCommand;
import com.calvezo.app.util.AsyncTaskManager.OnTaskCompleteListener;
import com.calvezo.app.util.AsyncTaskManager.Task;

/**
 * One channel's TV guide. Returns result 1 with the extra "channel" when the user picks play.
 */
public class TvGuideActivity extends Activity implements OnTaskCompleteListener {

    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_CHANNEL_TITLE = "channel_title";

    private static TvGuideActivity mInstance;

    private AsyncTaskManager mAsyncTaskManager;
    private TvguideAdapter mAdapter;
    private ListView mListView;
    private int mChannelId;

    public static TvGuideActivity getInstance() {
        return mInstance;
    }

    public AsyncTaskManager getAsyncTaskManager() {
        return mAsyncTaskManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        setContentView(R.layout.tvguide);

        mChannelId = getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0);
        ((TextView) findViewById(R.id.tvguide_title)).setText(getIntent().getStringExtra(EXTRA_CHANNEL_TITLE));
        mListView = (ListView) findViewById(R.id.tvguide_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.toggleWithScroll(position);
            }
        });

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        Task task = new Task(new TVGuideCommand(mChannelId));
        task.setMessage(getString(R.string.loading_tvguide));
        mAsyncTaskManager.setupTask(task);
    }

    @Override
    public void onTaskComplete(Task task) {
        if (task.getCommand() instanceof RecordCommand) {
            boolean saved = Boolean.TRUE.equals(task.getResult());
            Toast.makeText(this, saved ? R.string.recordings_saved : R.string.recordings_save_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }
        TVGuide guide = (TVGuide) task.getResult();
        if (guide == null) {
            Toast.makeText(this, R.string.error_tvguide, Toast.LENGTH_LONG).show();
            return;
        }
        mAdapter = new TvguideAdapter(this, guide);
        mAdapter.setChannelId(mChannelId);
        mListView.setAdapter(mAdapter);
        mAdapter.setListView(mListView);
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            mAdapter.stopActions();
        }
        super.onDestroy();
    }
}
