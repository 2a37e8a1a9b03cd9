package com.calvezo.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.localrecordings.DvrDatabaseHelper;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.app.service.filedownloader.DownloadInfo;
import com.calvezo.app.service.filedownloader.DownloadScheduler;
import com.calvezo.app.service.filedownloader.IDownloadStateListener;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.Command.DvrListCommand;
import com.calvezo.app.util.AsyncTaskManager.OnTaskCompleteListener;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.DvrLoader;
import com.calvezo.app.util.IDvrAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's recordings: those on the server and those downloaded to this device. A server
 * recording can be removed or, once recorded, downloaded; a local one removed with its file.
 */
public class RecordingsActivity extends Activity implements OnTaskCompleteListener, IDvrAction,
        IDownloadStateListener {

    private AsyncTaskManager mAsyncTaskManager;
    private ArrayAdapter<Dvr> mAdapter;
    private final List<Dvr> mDvrs = new ArrayList<Dvr>();
    /** Downloads started here, by DownloadInfo id, with the recording each one stores. */
    private final Map<Long, Dvr> mDownloads = new HashMap<Long, Dvr>();

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long secondaryId = intent.getLongExtra(DownloadHelper.EXTRA_DOWNLOAD_ID, -1);
            DownloadScheduler scheduler = DownloadScheduler.getInstance();
            DownloadHelper helper = DownloadHelper.getInstance();
            if (scheduler != null && helper != null) {
                DownloadInfo info = scheduler.getDownloadInfo(secondaryId, true);
                if (info != null) {
                    info.setStatus(helper.requestDownloadStatus(info.getId()));
                    scheduler.addOrUpdateDownload(info);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordings);

        mAdapter = new ArrayAdapter<Dvr>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mDvrs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Dvr dvr = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(dvr.getTitle());
                String details = DateFormat.format("yyyy-MM-dd kk:mm", dvr.getStartTime() * 1000L) + "  " + dvr.getStatusValue();
                if (!TextUtils.isEmpty(dvr.getChannelName())) {
                    details = dvr.getChannelName() + "  " + details;
                }
                if (dvr.isLocal()) {
                    details += "  (" + getString(R.string.recordings_local) + ")";
                }
                ((TextView) view.findViewById(android.R.id.text2)).setText(details);
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.recordings_list);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.recordings_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(mDvrs.get(position));
            }
        });

        DownloadHelper.registerFileDownloadCompleteBroadcastReceiver(this, mDownloadReceiver);
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        if (scheduler != null) {
            scheduler.addDownloadStateListener(this);
        }

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        load();
    }

    private void load() {
        Task task = new Task(new DvrListCommand());
        task.setMessage(getString(R.string.loading_recordings));
        mAsyncTaskManager.setupTask(task);
    }

    @Override
    public void onTaskComplete(Task task) {
        mDvrs.clear();
        if (!API.getInstance().isLoggedIn()) {
            Toast.makeText(this, R.string.recordings_reclogin, Toast.LENGTH_LONG).show();
        } else {
            Dvr[] dvrs = (Dvr[]) task.getResult();
            if (dvrs == null) {
                Toast.makeText(this, R.string.error_recordings, Toast.LENGTH_LONG).show();
            } else {
                mDvrs.addAll(Arrays.asList(dvrs));
            }
            DvrDatabaseHelper helper = DvrDatabaseHelper.getInstance(this);
            if (helper != null) {
                mDvrs.addAll(helper.getDvrList(API.getInstance().getUser(), dvrs));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void showActions(final Dvr dvr) {
        final boolean downloadable = !dvr.isLocal() && dvr.getStatusCode() == Dvr.Status.STATUS_RECORDED.getCode()
                && !TextUtils.isEmpty(dvr.getDownloadUrl());
        String[] actions = downloadable
                ? new String[]{getString(R.string.recordings_remove), getString(R.string.recordings_download)}
                : new String[]{getString(R.string.recordings_remove)};
        new AlertDialog.Builder(this)
                .setTitle(dvr.getTitle())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            download(dvr);
                        } else if (dvr.isLocal()) {
                            removeLocal(dvr);
                        } else {
                            new DvrLoader(RecordingsActivity.this, RecordingsActivity.this).remove(dvr.getId());
                        }
                    }
                })
                .show();
    }

    private void removeLocal(Dvr dvr) {
        DvrDatabaseHelper helper = DvrDatabaseHelper.getInstance(this);
        if (helper != null && helper.removeDvr(API.getInstance().getUser(), dvr)) {
            new File(dvr.getDownloadUrl()).delete();
        }
        load();
    }

    private void download(Dvr dvr) {
        DownloadHelper.informUserInformedDownloadResumingIsNotPossible(this, null);
        DownloadHelper helper = DownloadHelper.getInstance();
        if (helper == null) {
            Toast.makeText(this, R.string.recordings_no_sdcard, Toast.LENGTH_LONG).show();
            return;
        }
        String url = dvr.getDownloadUrl();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "."
                + getPackageName() + File.separator + "recordings";
        long id = helper.enqueue(url, path, dvr.getTitle() + "." + DownloadHelper.getFileExtensionByUrl(url));
        if (id != DownloadHelper.UNDETERMINED_DOWNLOAD_ID) {
            mDownloads.put(id, dvr);
            Toast.makeText(this, R.string.recordings_download_started, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateDvr(boolean result, int action) {
        Toast.makeText(this, result ? R.string.recordings_removed : R.string.recordings_remove_failed,
                Toast.LENGTH_LONG).show();
        load();
    }

    /**
     * A finished download keeps the recording locally, its download URL now the file's path.
     */
    @Override
    public void downloadStateChanged(final DownloadInfo downloadInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dvr dvr = mDownloads.get(downloadInfo.getId());
                DvrDatabaseHelper helper = DvrDatabaseHelper.getInstance(RecordingsActivity.this);
                if (dvr != null && helper != null && downloadInfo.getStatus() == DownloadHelper.STATUS_SUCCESSFUL) {
                    mDownloads.remove(downloadInfo.getId());
                    dvr.setDownloadUrl(downloadInfo.getFilePath());
                    helper.addDvr(API.getInstance().getUser(), dvr);
                    load();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        DownloadHelper.unregisterFileDownloadBroadcastReceiver(this, mDownloadReceiver);
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        if (scheduler != null) {
            scheduler.removeDownloadStateListener(this);
        }
        super.onDestroy();
    }
}
