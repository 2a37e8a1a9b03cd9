package com.calvezo.app.database;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * Lets a database helper open its database at the absolute path it is given (on the SD card)
 * instead of the app's own database folder.
 */
public class DatabaseContextExt extends ContextWrapper {

    public DatabaseContextExt(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File file = new File(name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }
}
