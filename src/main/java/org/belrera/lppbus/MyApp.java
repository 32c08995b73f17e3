package org.belrera.lppbus;

import android.app.Application;

import app.startup.init.StartupInitializer;

public class MyApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    // Runs once per process, before any activity is created.
    StartupInitializer.init(this);
  }
}
