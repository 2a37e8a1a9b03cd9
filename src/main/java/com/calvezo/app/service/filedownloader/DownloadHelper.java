/*
 * Gives the app one entry point for file downloads, which run either through the system
 * DownloadManager or, below API 9, through the app's own DownloadService bound via a
 * ServiceConnection. Every download gets a DownloadInfo registered with DownloadScheduler, whose
 * id is the handle callers use; on the DownloadManager path that info also stores the system
 * download id as its secondary id, through which status, file path and removal are resolved.
 * DownloadManager status codes are translated into this class's STATUS_ constants, and the
 * broadcast action and extra names switch with the backend. getInstance returns null while the SD
 * card is missing, so callers should check each time.
 */
package com.calvezo.app.service.filedownloader;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.util.android.HttpClient;
import com.calvezo.app.util.FileSystemTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHelper {

    public static final String LOG_TAG = DownloadHelper.class.getName();

    public static final String EXTRA_DOWNLOAD_STATUS = "extra_download_status";
    /**
     * enqueue returns this when an argument is null, the SD card is missing or no scheduler
     * instance exists.
     */
    public static final long UNDETERMINED_DOWNLOAD_ID = Long.MIN_VALUE;
    /**
     * Own status codes, separate from DownloadManager's values; convertDownloadManagerStatus maps
     * between them.
     */
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_SUCCESSFUL = 3;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_DOESNT_EXIST = -1;

    /**
     * Fixed at class load and true only below API 9. The three constants below call methods that
     * read it, so it must stay declared before them; otherwise they would see the default false.
     */
    public static final boolean USE_LEGACY_DOWNLOAD_SERVICE = isUseLegacyDownloadService();
    public static final String ACTION_DOWNLOAD_COMPLETE = getActionDownloadComplete();
    public static final String ACTION_NOTIFICATION_CLICKED = getActionNotificationClicked();
    public static final String EXTRA_DOWNLOAD_ID = getExtraDownloadId();

    private static volatile DownloadHelper mInstance = null;
    /**
     * Taken from the application instance rather than from a caller.
     */
    private Context mContext = CalveZoTV.getInstance();
    /**
     * One connection object is reused for every bind and unbind, so unbindService receives the
     * same instance that was bound.
     */
    private ServiceConnection mDownloadServiceConnection = getDownloadServiceConnection();
    /**
     * Set and cleared only by the connection callbacks and unbindDownloadService; bindService
     * itself does not set it, so it stays false until onServiceConnected runs.
     */
    private boolean mIsDownloadServiceBound = false;
    private DownloadService mDownloadService;

    private DownloadHelper() {
    }

    /**
     * Unlike the database helper, a missing SD card only drops the reference and disconnects
     * nothing. A newly created helper calls connect inside the lock, which binds the service when
     * the legacy backend is in use.
     */
    public static DownloadHelper getInstance() {
        DownloadHelper instance = mInstance;
        if (!FileSystemTools.isSdCardAvailable()) {
            // SD card is not available
            instance = null;
            mInstance = null;
        } else {
            // SD card is available
            if (instance == null) {
                synchronized (DownloadHelper.class) {
                    instance = mInstance;
                    if (instance == null) {
                        instance = new DownloadHelper();
                        mInstance = instance;
                        mInstance.connect();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Binds only on the legacy backend and only while the bound flag is false.
     */
    public void connect() {
        if (USE_LEGACY_DOWNLOAD_SERVICE) {
            if (!mIsDownloadServiceBound) {
                bindDownloadService();
            }
        }
    }

    /**
     * Calls setPersistant(false) on the bound service before unbinding; when nothing is bound,
     * unbindDownloadService returns without doing anything.
     */
    public void disconnect() {
        if (USE_LEGACY_DOWNLOAD_SERVICE) {
            if (mIsDownloadServiceBound) {
                mDownloadService.setPersistant(false);
            }
            unbindDownloadService();
        }
    }

    private static boolean isUseLegacyDownloadService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) { // Value 9
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param url       example: http://download.thinkbroadband.com/5MB.zip
     * @param path      examples: /mnt/sdcard/testfolder ; /mnt/emmc/testfolder
     * @param fileName  example: test.zip
     * @return {@link com.calvezo.app.service.filedownloader.DownloadInfo#getId()}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public long enqueue(String url, String path, String fileName) {
        // Returns the scheduler's id for the new DownloadInfo, or UNDETERMINED_DOWNLOAD_ID when
        // the context or any argument is null, the SD card is missing, or DownloadScheduler has no
        // instance.
        long resultId = UNDETERMINED_DOWNLOAD_ID;
        if (mContext != null && url != null &&  path != null && fileName != null) {
            String dirPath;
            if (!FileSystemTools.isSdCardAvailable()) {
                // SD card is not available
                Log.d(LOG_TAG, "SD card is not available.");
            } else {
                // SD card is available
                // Verifying file path
                File dir = new File(path);
                if (!dir.exists() || !dir.isDirectory()) {
                    // Creates missing parent folders too, e.g. /mnt/sdcard/a/b when only
                    // /mnt/sdcard exists.
                    dir.mkdirs();
                }
                dirPath = path;

                // Formatting url
                String formattedUrl = HttpClient.getHttpConnectionString(url);

                // Verifying file name
                fileName = FileSystemTools.verifyFileName(fileName);

                DownloadScheduler downloadScheduler = DownloadScheduler.getInstance();
                if (downloadScheduler != null) {

                    // New file path supplemented by file name
                    path = new File(path, fileName).getPath();

                    // Recorded as pending; on the DownloadManager path later status reads come
                    // from the system, not from this object.
                    DownloadInfo info = new DownloadInfo(formattedUrl, path, STATUS_PENDING);
                    resultId = info.getId();

                    if (!USE_LEGACY_DOWNLOAD_SERVICE) {
                        // Verifying file path
                        dirPath = verifyPath(dirPath);
                        // Setup download path
                        File downloadFile = new File(path);
                        // DownloadManager takes the destination as a file URI built from the full
                        // path.
                        Uri sdCardPath = Uri.fromFile(downloadFile);
                        // Enqueuing the download in the system download manager
                        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(formattedUrl));
                        request.setDestinationUri(sdCardPath).setTitle(fileName);
                        // API 11 and up show the notification while running and after completion;
                        // older versions use the running-only flag.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Value 11
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        } else {
                            request.setShowRunningNotification(true);
                        }
                        // The system id is stored as the secondary id so remove and
                        // requestDownloadInfo can map the caller's id back to the system download;
                        // the info is saved only after enqueue succeeds.
                        long secondaryId = downloadManager.enqueue(request);
                        info.setSecondaryId(secondaryId);
                        downloadScheduler.addOrUpdateDownload(info);
                    } else {
                        // Legacy path: the info is saved first, then the service is started, so it
                        // keeps running independently of bindings, and bound so remove can reach
                        // it.
                        downloadScheduler.addOrUpdateDownload(info);
                        Intent intent = new Intent(mContext, DownloadService.class);
                        mContext.startService(intent);
                        bindDownloadService();
                    }

                }
            }
        } else {
            Log.e(LOG_TAG, "Arguments must not be null.");
        }
        return resultId;
    }

    public static String getFileExtensionByUrl(String url) {
        String extension = "";
        // Only a dot in the last path segment starts an extension.
        if (url != null && url.lastIndexOf(".") > url.lastIndexOf("/")) {
            extension = url.substring(url.lastIndexOf(".") + 1);
        }
        return extension;
    }

    /**
     * Takes scheduler ids. On the DownloadManager path they are translated to secondary ids and
     * removed from the system, which returns its own count; ids with no stored info are skipped,
     * and the scheduler entries are not removed here. On the legacy path the service removes them,
     * but if it is not bound yet the call only starts a bind and removes nothing.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized int remove(long... ids) {
        int numberOfRemovedDownloads = 0;
        if (ids != null && ids.length != 0) {

            if (!USE_LEGACY_DOWNLOAD_SERVICE) {
                DownloadScheduler scheduler = DownloadScheduler.getInstance();
                if (scheduler == null) {
                    return(numberOfRemovedDownloads);
                }
                List<DownloadInfo> infoList = scheduler.getDownloadInfoList(ids);
                List<Long> values = new ArrayList<Long>();
                for (DownloadInfo info : infoList) {
                    if (info != null) {
                        values.add(info.getSecondaryId());
                    }
                }
                if (values.size() > 0) {
                    // DownloadManager.remove needs a primitive long array, so the boxed list is
                    // copied into one.
                    long[] array = new long[values.size()];
                    for (int i = 0; i < values.size(); i++) {
                        array[i] = values.get(i);
                    }
                    DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    numberOfRemovedDownloads = manager.remove(array);
                }
            } else {
                DownloadService service = getDownloadService();
                if (service != null) {
                    numberOfRemovedDownloads = service.remove(ids);
                }
            }
            
            Log.d(LOG_TAG, "Download tasks deleted: " + numberOfRemovedDownloads);
        } else {
            Log.d(LOG_TAG, "Parameter is null or empty. Download tasks deleted: " + numberOfRemovedDownloads);
        }
        return numberOfRemovedDownloads;
    }

    /**
     * Any value not listed becomes STATUS_DOESNT_EXIST; for example DownloadManager.STATUS_RUNNING
     * becomes 2.
     */
    private int convertDownloadManagerStatus(int status) {
        int fixedStatus = DownloadHelper.STATUS_DOESNT_EXIST;
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                fixedStatus = DownloadHelper.STATUS_PAUSED;
                break;
            case DownloadManager.STATUS_PENDING:
                fixedStatus = DownloadHelper.STATUS_PENDING;
                break;
            case DownloadManager.STATUS_RUNNING:
                fixedStatus = DownloadHelper.STATUS_RUNNING;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                fixedStatus = DownloadHelper.STATUS_SUCCESSFUL;
                break;
            case DownloadManager.STATUS_FAILED:
                fixedStatus = DownloadHelper.STATUS_FAILED;
                break;
        }
        return fixedStatus;
    }

    /**
     * Lists downloads from the active backend; with activeDownloads true only paused, pending or
     * running ones are returned. DownloadManager's status constants are distinct bit flags, so
     * OR-ing them filters on all three. Entries from the system are rebuilt from the cursor's URL,
     * resolved file path and mapped status.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized List<DownloadInfo> requestDownloadsInfo(boolean activeDownloads) {
        List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();

        if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            if (activeDownloads) {
                query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            }
            Cursor cursor = downloadManager.query(query);
            while (cursor.moveToNext()) {
                String fileUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                String filePath;

                if (fileUriString == null) {
                    // No local URI reported; fall back to the stored file path
                    long primaryId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    DownloadScheduler downloadScheduler = DownloadScheduler.getInstance();
                    if (downloadScheduler == null) {
                        // Without a scheduler only this row is skipped; the loop goes on over the
                        // rest of the cursor.
                        continue;
                    }
                    DownloadInfo downloadInfo = downloadScheduler.getDownloadInfo(primaryId, true);
                    if (downloadInfo == null) {
                        filePath = null;
                    } else {
                        filePath = downloadInfo.getFilePath();
                    }
                } else {
                    Uri fileUri = Uri.parse(fileUriString);
                    filePath = FileSystemTools.getFilePathByUri(fileUri);
                }
                // Rows whose file path cannot be resolved are left out of the result.
                if (filePath == null) {
                    continue;
                }
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                status = convertDownloadManagerStatus(status);
                String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                DownloadInfo info = new DownloadInfo(url, filePath, status);
                infoList.add(info);
            }
            cursor.close();
        } else {
            DownloadScheduler downloadScheduler = DownloadScheduler.getInstance();
            if (downloadScheduler != null) {
                // The legacy scheduler tracks statuses in its own codes, so its list is returned
                // as is.
                infoList = downloadScheduler.getDownloadInfoList(activeDownloads);
            }
        }

        return infoList;
    }

    /**
     * Same as passing false: every download, whatever its status.
     */
    public List<DownloadInfo> requestDownloadsInfo() {
        return requestDownloadsInfo(false);
    }

    /**
     * Each of these three helpers makes a full requestDownloadInfo lookup, so reading status, name
     * and path separately queries the backend three times; an unknown id gives
     * STATUS_DOESNT_EXIST, or null for name and path.
     */
    public int requestDownloadStatus(long id) {
        int downloadStatus = STATUS_DOESNT_EXIST;
        DownloadInfo info = requestDownloadInfo(id);
        if (info != null) {
            downloadStatus = info.getStatus();
        }
        return downloadStatus;
    }

    public String requestDownloadFileName(long id) {
        String fileName = null;
        DownloadInfo info = requestDownloadInfo(id);
        if (info != null) {
            fileName = info.getFileName();
        }
        return fileName;
    }

    public String requestDownloadFilePath(long id) {
        String filePath = null;
        DownloadInfo info = requestDownloadInfo(id);
        if (info != null) {
            filePath = info.getFilePath();
        }
        return filePath;
    }

    /**
     * Takes the id enqueue returned. On the DownloadManager path it finds the stored info, queries
     * the system by its secondary id, and builds a DownloadInfo from the first row, falling back
     * to the stored file path until the system reports a local URI. Returns null when there is no
     * scheduler, no stored info or no matching row.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public synchronized DownloadInfo requestDownloadInfo(long id) {
        Log.d("DownloadHelper", "Requesting download info. Download ID: " + id);
        DownloadInfo info = null;
        if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            DownloadScheduler scheduler = DownloadScheduler.getInstance();
            if (scheduler == null) {
                return(info);
            }
            DownloadInfo downloadInfo = scheduler.getDownloadInfo(id);
            if (downloadInfo == null) {
                return(info);
            }
            query.setFilterById(downloadInfo.getSecondaryId());
            Cursor cursor = manager.query(query);
            if (cursor.moveToFirst()) {
                String fileUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String filePath;
                if (fileUriString == null) {
                    filePath = downloadInfo.getFilePath();
                } else {
                    Uri fileUri = Uri.parse(fileUriString);
                    filePath = FileSystemTools.getFilePathByUri(fileUri);
                }
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                status = convertDownloadManagerStatus(status);
                String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                info = new DownloadInfo(url, filePath, status);
            }
            cursor.close();
        } else {
            DownloadScheduler downloadScheduler = DownloadScheduler.getInstance();
            if (downloadScheduler != null) {
                info = downloadScheduler.getDownloadInfo(id);
            }
        }
        return info;
    }

    /**
     * Removes every occurrence of the external storage root from the path, then drops the first
     * character only when a separator sits at index 1. With root /mnt/sdcard,
     * /mnt/sdcard/testfolder becomes /testfolder, whose separator is at index 0, so it is kept.
     */
    private static String verifyPath(String path) {
        String verifiedPath = null;
        if (path != null) {
            verifiedPath = path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
            if (verifiedPath.indexOf(File.separator) == 1) {
                verifiedPath = verifiedPath.substring(1);
            }
        }
        return verifiedPath;
    }

    /**
     * Listens for the backend's completion action, which on API 9 and up is the system
     * DownloadManager broadcast; a null receiver is ignored.
     */
    public static void registerFileDownloadCompleteBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            String action = getActionDownloadComplete();
            IntentFilter completeFilter = new IntentFilter(action);
            context.registerReceiver(receiver, completeFilter);
        }
    }

    /**
     * The receiver must have been registered with the same context, since Android throws
     * IllegalArgumentException for one that is not registered.
     */
    public static void unregisterFileDownloadBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * On API 9 and up this and the next two methods return the framework's names; below it they
     * return fixed strings for the legacy service.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getActionDownloadComplete() {
        if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            return DownloadManager.ACTION_DOWNLOAD_COMPLETE;
        } else {
            return "android.intent.action.DOWNLOAD_COMPLETE";
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getActionNotificationClicked() {
        if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            return DownloadManager.ACTION_NOTIFICATION_CLICKED;
        } else {
            return "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String getExtraDownloadId() {
        if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            return DownloadManager.EXTRA_DOWNLOAD_ID;
        } else {
            return "extra_download_id";
        }
    }

    /**
     * If not bound, starts a bind and returns null at once, because binding completes later in
     * onServiceConnected; callers get null until then.
     */
    private DownloadService getDownloadService() {
        if (!mIsDownloadServiceBound) {
            mDownloadService = null;
            bindDownloadService();
        }
        return mDownloadService;
    }

    private void bindDownloadService() {
        Intent intent = new Intent(mContext, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the bound flag is set only in
        // the connection callback.
        mContext.bindService(intent, mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "Binding download service...");
    }

    private void unbindDownloadService() {
        if (mIsDownloadServiceBound) {
            // Guarded by the flag because unbinding a connection that is not bound throws
            // IllegalArgumentException.
            mContext.unbindService(mDownloadServiceConnection);
            mIsDownloadServiceBound = false;
        }
    }

    private ServiceConnection getDownloadServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mIsDownloadServiceBound = true;
                // The binder is cast to DownloadService.DownloaderBinder, so this connection works
                // only with that in-process service.
                mDownloadService = ((DownloadService.DownloaderBinder)iBinder).getService();
                Log.d(LOG_TAG, "Download service connected...");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the flag lets the next connect or getDownloadService bind again.
                mIsDownloadServiceBound = false;
                mDownloadService = null;
                Log.d(LOG_TAG, "Download service disconnected...");
            }
        };
    }

    /**
     * Returns true on the DownloadManager backend, so the notice is never shown there. On the
     * legacy backend it reads a flag from the download_service preferences, false until set; the
     * key appends API.md5 of the user's email, or nothing when no user is logged in, so each
     * account is asked once.
     */
    public static boolean isUserInformedDownloadResumingIsNotPossible() {
        boolean isInformed = true;
        if (!USE_LEGACY_DOWNLOAD_SERVICE) {
            // The system download manager is used; the user does not need to be informed.
        } else {
            User user = API.getInstance().getUser();
            String userLogin;
            if (user != null) {
                userLogin = API.md5(user.getEmail());
            } else {
                userLogin = "";
            }
            String key = "message_download_resuming_not_possible" + userLogin;
            Context context = CalveZoTV.getInstance();
            SharedPreferences preferences = context.getSharedPreferences("download_service", Context.MODE_PRIVATE);
            isInformed = preferences.getBoolean(key, false);
        }
        return isInformed;
    }

    /**
     * Writes the same per-user key that the reader uses, on either backend; commit writes
     * synchronously.
     */
    public static void setUserInformedDownloadResumingIsNotPossible(boolean isInformed) {
        User user = API.getInstance().getUser();
        String userLogin;
        if (user != null) {
            userLogin = API.md5(user.getEmail());
        } else {
            userLogin = "";
        }
        String key = "message_download_resuming_not_possible" + userLogin;
        Context context = CalveZoTV.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("download_service", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, isInformed);
        editor.commit();
    }

    /**
     * Shows the notice at most once per user: the flag is set right after show, before any button
     * is pressed, so cancelling still counts as informed. A null listener is replaced by one that
     * does nothing, and both buttons share the listener, which can tell them apart by the which
     * argument.
     */
    public static void informUserInformedDownloadResumingIsNotPossible(Context context, DialogInterface.OnClickListener listener) {
        boolean isInformed = DownloadHelper.isUserInformedDownloadResumingIsNotPossible();
        if (!isInformed) {
            CharSequence message = context.getText(R.string.file_download_service_alert_resuming_is_not_supported);
            CharSequence title = context.getText(R.string.file_download_service);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_info)
            ;
            if (listener == null) {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
            }
            AlertDialog dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.buttons_continue), listener);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.buttons_cancel), listener);
            dialog.show();
            DownloadHelper.setUserInformedDownloadResumingIsNotPossible(true);
        }
    }

}
