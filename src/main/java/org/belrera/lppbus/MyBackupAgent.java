package org.belrera.lppbus;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {
  @Override
  public void onCreate() {
    super.onCreate();
    // Only the default preferences file, which holds the favourites, is backed up. Renaming the
    // "lppbus" key orphans existing backups.
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
    addHelper("lppbus", helper);
  }
}
