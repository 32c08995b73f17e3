/*
 * Supplies a read-only SQLite database whose file is unpacked from a gzip-compressed raw resource
 * into the cache directory. getReadableDatabase compares the app's version code with the one last
 * saved in the default shared preferences. It copies the file again when the two differ or the
 * file is missing, then opens the file directly, so the helper's own onCreate and onUpgrade are
 * not reached on this path.
 */
package org.belrera.lppbus.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.belrera.lppbus.R;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, "vr.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Get saved and current app versions.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference yields 0, and newVersion stays 0 if the package lookup fails; for
        // example, stored 12 and installed 13 triggers a fresh copy and then stores 13.
        int oldVersion = prefs.getInt("vr_db_version", 0), newVersion = 0;
        try {
            newVersion = context.getPackageManager().getPackageInfo("org.belrera.lppbus", 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}

        File dbFile = new File(context.getCacheDir(), "vr.db");
        // If this is called for the first time or we had an update, overwrite the file.
        if (!dbFile.exists() || oldVersion != newVersion) {
            try {
                try (InputStream is = new GZIPInputStream(context.getResources().openRawResource(R.raw.vr))) {
                    try (FileOutputStream fo = new FileOutputStream(dbFile)) {
                        IOUtils.copyStream(is, fo);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Only a real version code is saved, so a failed lookup never records 0 as the current
            // version.
            if (newVersion > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("vr_db_version", newVersion);
                editor.apply();
            }
        }
        // The caller owns the returned database and must close it.
        return SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }
}
