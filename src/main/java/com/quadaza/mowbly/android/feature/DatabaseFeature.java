/*
 * Opens page databases by path so that each exists at the version asked for, and hands the path
 * back to the page. openDatabase stores the version in a field that getDatabaseHelper reads, so
 * the two must run in that order. The helper creates no tables and migrates nothing: opening only
 * creates the file or records its new version.
 */
package com.quadaza.mowbly.android.feature;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.MowblyFile;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

import java.io.File;

/**
 * Pages' SQLite databases, kept as files at a storage level.
 */
public class DatabaseFeature extends BaseFeature {

    public static final String NAME = "database";

    /**
     * Written by each openDatabase call before getDatabaseHelper reads it.
     */
    private int version = 1;

    public DatabaseFeature() {
        super(NAME);
    }

    /**
     * Opens (creating it if needed) the database of that name and version; the result is its
     * path. The password is not used: the files are not encrypted.
     */
    @Method(async = true, args = {
            @Argument(name = "name", type = String.class),
            @Argument(name = "storageLevel", type = int.class),
            @Argument(name = "version", type = int.class),
            @Argument(name = "password", type = String.class)
    })
    public Response openDatabase(String name, int storageLevel, int version, String password) {
        this.version = version;
        String path = getPath(name, storageLevel);
        DatabaseHelper helper = getDatabaseHelper(path);
        if (helper == null) {
            return null;
        }
        Response response = new Response();
        try {
            // Opening creates the file if it is missing and runs the empty onCreate or onUpgrade.
            // A version below the file's throws from the default onDowngrade, and that comes back
            // as code 0.
            helper.getWritableDatabase();
            response.setCode(1);
            response.setResult(path);
        } catch (RuntimeException e) {
            response.setCode(0);
            response.setError(e.getMessage());
        } finally {
            // The helper is closed either way; only the path goes back to the page.
            helper.close();
        }
        return response;
    }

    protected String getPath(String fileName, int storageLevel) {
        // Starts from empty file options, then sets the name and storage level on them to get the
        // absolute path.
        MowblyFile file = Mowbly.getMowblyFileServiceUtil().fromFileOptions(new com.google.gson.JsonObject());
        return file.setPath(fileName).setStorageLevel(storageLevel).getAbsolutePath();
    }

    protected DatabaseHelper getDatabaseHelper(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            // SQLite does not create directories, so the parent directory is made first.
            parent.mkdirs();
        }
        return new DatabaseHelper(Mowbly.applicationContext, path, version);
    }

    /**
     * Opens the database file at dbPath.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        private final String dbPath;

        public DatabaseHelper(Context context, String dbPath, int version) {
            super(context, dbPath, null, version);
            this.dbPath = dbPath;
        }

        /**
         * The file's length in bytes, or 0 when the file does not exist.
         */
        public long getDatabaseSize() {
            return new File(dbPath).length();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
