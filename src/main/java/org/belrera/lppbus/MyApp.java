/*
 * Initialises the ThreeTen Android backport's time-zone data when the application process starts.
 */
package org.belrera.lppbus;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;

public class MyApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    AndroidThreeTen.init(this);
  }
}
