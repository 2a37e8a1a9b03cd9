/*
 * Keeps a per-user list of locally stored recordings in an SQLite file on external storage,
 * accessed through OrmLite. getInstance hands out one shared helper only while the SD card is
 * mounted, and closes and discards it when the card is gone or the database file has vanished, so
 * callers may get null and should fetch it again before each use. addDvr and removeDvr write
 * single records built from a user and a Dvr, and getDvrList reads that user's records back as Dvr
 * objects flagged local. The DAO is cached on the helper and dropped on close, so a reopened
 * helper builds a fresh one.
 */
package com.calvezo.app.localrecordings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.User;
import com.calvezo.app.database.DatabaseContextExt;
import com.calvezo.app.util.FileSystemTools;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DvrDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String LOG_TAG = DvrDatabaseHelper.class.getName();

    private static final int DATABASE_VERSION = 1;
    /**
     * Full file path, computed once when the class loads; the same constant serves as the database
     * name passed to OrmLite and as the file that isDatabaseExist checks.
     */
    private static final String DATABASE_NAME = getDatabasePath();

    /**
     * Cached DAO, volatile so a value set by getContentDao on one thread is seen by others; close
     * resets it to null.
     */
    private volatile Dao<DvrDatabaseRecord, Integer> mContentDao = null;

    /**
     * Shared helper, reset to null whenever getInstance finds the card or the database file
     * missing.
     */
    private static volatile DvrDatabaseHelper mInstance = null;

    private DvrDatabaseHelper(Context context) {
        // Opens through a DatabaseContextExt wrapping the application instance, with no cursor
        // factory, at schema version 1.
        super(new DatabaseContextExt(CalveZoTV.getInstance()), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns null while the SD card is unavailable, closing any open helper first. When the card
     * is present but the file check fails, the old helper is closed and a new one is built on the
     * same path. Creation uses double-checked locking on the class with the volatile field, so
     * concurrent callers share one instance.
     */
    public static DvrDatabaseHelper getInstance(Context context) {
        DvrDatabaseHelper instance = mInstance;
        if (!FileSystemTools.isSdCardAvailable()) {
            // SD card is not available
            if (instance != null) instance.close();
            instance = null;
            mInstance = null;
        } else {
            // SD card is available
            if (instance != null && !isDatabaseExist()) {
                // Database file is no longer available; reopen it
                instance.close();
                instance = null;
                mInstance = null;
            }
            if (instance == null) {
                synchronized (DvrDatabaseHelper.class) {
                    // Re-read inside the lock because another thread may have created the helper
                    // between the first check and acquiring the lock.
                    instance = mInstance;
                    if (instance == null) {
                        instance = new DvrDatabaseHelper(context);
                        mInstance = instance;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Builds <external storage root>/.<package name>/recordings_meta/local_dvr.db, e.g.
     * /mnt/sdcard/.<package>/recordings_meta/local_dvr.db when the root is /mnt/sdcard.
     */
    private static String getDatabasePath() {
        StringBuilder builder = new StringBuilder();
        // SD card path
        builder.append(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(File.separator)
                // Application package name
                .append('.')
                .append(CalveZoTV.getInstance().getPackageName())
                .append(File.separator)
                // Folder
                .append("recordings_meta")
                .append(File.separator)
                // Database name
                .append("local_dvr.db");
        return builder.toString();
    }

    /**
     * Returns false only when the path contains the current external storage root, is longer than
     * it, and the file is missing or unreadable; a path that no longer contains the root counts as
     * existing. For example, if the root changed from /mnt/sdcard to /storage/sdcard0, the stored
     * path fails the contains test and the method returns true without touching the file.
     */
    private static boolean isDatabaseExist() {
        boolean exists = true;
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (DATABASE_NAME.contains(sdCardPath)) {
            // Database located on SD card
            if (DATABASE_NAME.length() > sdCardPath.length()) {
                // Path is correct; not only SD card path
                File databaseFile = new File(DATABASE_NAME);
                if (!(databaseFile.exists() && databaseFile.canRead())) {
                    exists = false;
                }
            }
        }
        Log.d(LOG_TAG, "Database " + DATABASE_NAME + " exists: " + exists);
        return exists;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        try {
            TableUtils.createTable(cs, DvrDatabaseRecord.class);
            Log.d(LOG_TAG, "Database " + DATABASE_NAME + " has been created successfully.");
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to create database " + DATABASE_NAME + "!", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVer, int newVer) {
    }

    /**
     * Lazily fetches the DAO from OrmLite and caches it; after close it is fetched again on next
     * use.
     */
    private Dao<DvrDatabaseRecord, Integer> getContentDao() throws SQLException {
        if (mContentDao == null) {
            mContentDao = getDao(DvrDatabaseRecord.class);
        }
        return mContentDao;
    }

    @Override
    public void close() {
        // Clearing the cached DAO after the connection closes makes the next getContentDao fetch
        // one for the reopened connection.
        super.close();
        mContentDao = null;
    }

    /**
     * Builds a record from the user and DVR and inserts it, or updates the row with the same
     * identifier; returns true only when at least one row changed. A null dvr returns false
     * without logging, and an SQL error is printed and reported as false.
     */
    public boolean addDvr(User user, Dvr dvr) {
        boolean result = false;
        if (dvr != null) {
            DvrDatabaseRecord record = new DvrDatabaseRecord(user, dvr);
            Dao.CreateOrUpdateStatus status = null;
            int numLinesChanged = 0;
            try {
                status = getContentDao().createOrUpdate(record);
                numLinesChanged = status.getNumLinesChanged();
                if (numLinesChanged > 0) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (result) {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + " has been added to local database successfully.");
            } else {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + ". Failed to add DVR to local database.");
            }
        }
        return result;
    }

    /**
     * Deletes by passing a record built from the same user and DVR to the DAO, which matches on
     * the record's identifier; returns true when at least one row was removed, false for a null
     * dvr, no match or an SQL error.
     */
    public boolean removeDvr(User user, Dvr dvr) {
        boolean result = false;
        if (dvr != null) {
            DvrDatabaseRecord record = new DvrDatabaseRecord(user, dvr);
            int numRowsAffected = 0;
            try {
                numRowsAffected = getContentDao().delete(record);
                if (numRowsAffected > 0) {
                    result = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (result) {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + " has been deleted from local database successfully.");
            } else {
                Log.d(LOG_TAG, "DVR " + dvr.getTitle() + ". Failed to delete DVR from local database.");
            }
        }
        return result;
    }

    /**
     * Returns the given user's stored recordings, leaving out any whose id appears among dvrs,
     * ordered by start_time ascending. On a query error the list built so far is returned,
     * possibly empty.
     */
    public List<Dvr> getDvrList(User user, Dvr[] dvrs) {
        List<Dvr> list = new ArrayList<Dvr>();

        // Ids of recordings the caller already has; null entries in the array are skipped.
        List<Integer> idList = new ArrayList<Integer>();
        if (dvrs != null) {
            for (Dvr dvr : dvrs) {
                if (dvr != null) {
                    idList.add(dvr.getId());
                }
            }
        }

        try {
            QueryBuilder<DvrDatabaseRecord, Integer> qb = getContentDao().queryBuilder();
            Where<DvrDatabaseRecord, Integer> where = qb.where();
            // The query compares user_login with API.md5 of the user's email, so a user's records
            // are found only by that hashed form.
            String userLogin = null;
            if (user != null) {
                userLogin = API.md5(user.getEmail());
            }
            where.eq("user_login", userLogin);
            // NOT IN is added only for a non-empty list; for ids 5 and 7 the query becomes
            // user_login = ? AND _id NOT IN (5, 7) ORDER BY start_time ASC.
            if (idList.size() > 0) {
                where.and();
                where.notIn("_id", idList);
            }
            qb.orderBy("start_time", true);
            PreparedQuery<DvrDatabaseRecord> query = qb.prepare();
            List<DvrDatabaseRecord> recordList = getContentDao().query(query);
            for (DvrDatabaseRecord rec : recordList) {
                // Every returned Dvr gets the recorded status value and code, while the download
                // URL comes from the stored record.
                Dvr dvr = new Dvr(rec.getId(), rec.getChannelId(), rec.getTitle(), rec.getStartTime(),
                        rec.getDuration(), Dvr.Status.STATUS_RECORDED.getValue(),
                        Dvr.Status.STATUS_RECORDED.getCode(), null, rec.getDownloadUrl());
                dvr.setLocal(true);
                list.add(dvr);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return(list);
    }

}
