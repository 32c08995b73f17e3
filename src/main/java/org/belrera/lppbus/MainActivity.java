/*
 * Hosts the station map and runs the fine-location permission flow for it. Once the map is ready,
 * the fragment's setupMap calls checkLocationPermission and loadStationMarkers, and each path that
 * ends in a grant calls the fragment's showMyLocation. checkWhatsNew runs after the markers are
 * added, not in onCreate.
 */
package org.belrera.lppbus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Map;

public class MainActivity extends BaseActivity {
  private GoogleMapsFragment mapFragment;

  /**
   * Registering in a field initialiser meets the Activity Result API rule that registration
   * happens before the activity starts.
   */
  private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> onPermissionResult(granted));

  private void requestLocationPermission(DialogInterface dialog, int which) {
    permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * A denial only shows an explanation whose OK button does nothing, and the map keeps its default
   * camera.
   */
  private void onPermissionResult(Boolean isGranted) {
    if (isGranted) {
      mapFragment.showMyLocation();
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle(R.string.loc_req_title)
        .setMessage(R.string.loc_denied_msg)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
        })
        .create()
        .show();
  }

  /**
   * Three outcomes. If permission is already granted, location shows at once. If a rationale is
   * due, a dialog explains: OK launches the request and Cancel does nothing. Otherwise the system
   * request is launched directly.
   */
  @TargetApi(Build.VERSION_CODES.M)
  void checkLocationPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?
      if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.

        new AlertDialog.Builder(this)
            .setTitle(R.string.loc_req_title)
            .setMessage(R.string.loc_req_msg)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> requestLocationPermission(dialog, which))
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            })
            .create()
            .show();

      } else {
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
      }
    } else {
      mapFragment.showMyLocation();
    }
  }

  public void loadStationMarkers() {
    for (Map.Entry<Integer, Station> entry : StationRepository.getStations(this).entrySet()) {
      Station station = entry.getValue();
      // Each station's code becomes the marker's lookup key in the fragment.
      mapFragment.addMarker(entry.getKey(), station.getName(), station.getLatitude(), station.getLongitude(), station.getRotation());
    }
    checkWhatsNew();
  }

  @SuppressLint("CommitPrefEdits")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Looked up from the layout; it must be set before the map callback reaches
    // checkLocationPermission or loadStationMarkers.
    mapFragment = (GoogleMapsFragment) getSupportFragmentManager().findFragmentById(R.id.mapfragment);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }
}
