/*
 * Map fragment that shows each station as a rotated marker and opens station screens from marker
 * taps and long presses. onActivityCreated builds the marker icon, and onCreateView requests the
 * map. setupMap then installs the listeners, positions the camera, starts the location path and
 * asks the host MainActivity to add markers through addMarker. markerStations links each marker to
 * its station code, and the click handlers find the station only through it.
 */
package org.belrera.lppbus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class GoogleMapsFragment extends SupportMapFragment {
  final private HashMap<Marker, Integer> markerStations = new HashMap<>();
  private BitmapDescriptor markerIcon;
  private GoogleMap map;

  /**
   * Returning true consumes the tap, so the map neither shows its own info window nor moves the
   * camera; an unknown marker yields null, which openTimes ignores.
   */
  private boolean onMarkerClick(Marker marker) {
    ((BaseActivity) getActivity()).openTimes(markerStations.get(marker), false);
    return true;
  }

  /**
   * Hit-tests in screen pixels. w is 16 dp, so at density 2 it is 32 px and the press becomes a 64
   * px square. Each marker's box is 2w wide and 2w tall above its tip, matching the bottom-centre
   * anchor; it is turned about the tip and the bounding box of the result is kept. The first
   * marker hit in the map's iteration order gets option which: 0 adds a favourite, 1 opens
   * timetable arrivals, 2 opens the table. A press on no marker does nothing.
   */
  private void onMapLongClickOption(LatLng point, DialogInterface dialog, int which) {
    dialog.dismiss();

    DisplayMetrics dm = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    int w = (int) (16 * dm.density);
    Projection proj = map.getProjection();
    Point center = proj.toScreenLocation(point);
    RectF cursor = new RectF(center.x - w, center.y - w, center.x + w, center.y + w);
    RectF markerRect = new RectF();
    Matrix matrix = new Matrix();

    for (Marker marker : markerStations.keySet()) {
      Point mp = proj.toScreenLocation(marker.getPosition());
      markerRect.set(mp.x - w, mp.y - 2 * w, mp.x + w, mp.y);

      matrix.reset();
      matrix.setRotate(marker.getRotation(), mp.x, mp.y);
      matrix.mapRect(markerRect);

      // When intersect returns true it replaces cursor with the overlap; the break below ends the
      // loop before cursor is used again.
      if (cursor.intersect(markerRect)) {
        switch (which) {
          case 0:
            FavoritesStore.getInstance(getActivity()).addFavorite(getActivity(), markerStations.get(marker));
            break;
          case 1:
            ((BaseActivity) getActivity()).openTimes(markerStations.get(marker), true);
            break;
          case 2:
            ((BaseActivity) getActivity()).openTable(markerStations.get(marker));
        }

        break;
      }
    }
  }

  private void showMapLongClickDialog(LatLng point) {
    new AlertDialog.Builder(getActivity())
        .setItems(R.array.longclickdlg, (dialog, which) -> onMapLongClickOption(point, dialog, which))
        .create().show();
  }

  private void setupMap(GoogleMap gmap) {
    this.map = gmap;

    map.setOnMarkerClickListener(marker -> onMarkerClick(marker));
    map.setOnMapLongClickListener(point -> showMapLongClickDialog(point));

    // A fixed start point at zoom 16, also used as the fallback in showMyLocation.
    CameraPosition position = new CameraPosition.Builder()
        .zoom(16)
        .target(new LatLng(46.05145, 14.506016666666667))
        .build();
    map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

    map.getUiSettings().setAllGesturesEnabled(true);

    // From Android 6.0 location needs a runtime grant, so MainActivity asks for it and calls
    // showMyLocation if it is granted; earlier versions grant it at install.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Check Permissions Now
      ((MainActivity)getActivity()).checkLocationPermission();
    } else {
      showMyLocation();
    }

    // Load stations after map initialization
    ((MainActivity) getActivity()).loadStationMarkers();
  }

  /**
   * Anchor (0.5, 1) puts the icon's bottom centre on the station, and flat makes the rotation
   * relative to the map, which is the shape the long-press hit test assumes.
   */
  public void addMarker(int postaja, String name, double lat, double lng, int rotation) {
    Marker marker = map.addMarker(new MarkerOptions()
        .icon(markerIcon)
        .anchor(.5f, 1f)
        .title(name)
        .position(new LatLng(lat, lng))
        .rotation(rotation)
        .flat(true)
    );

    markerStations.put(marker, postaja);
  }

  /**
   * Uses whichever of the GPS and network last fixes is newer: GPS at time 1000 and network at
   * 2000 picks network. A missing fix loses to the other one, and with neither the default point
   * is used.
   */
  @SuppressLint("MissingPermission")
  void showMyLocation() {
    map.setMyLocationEnabled(true);

    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    Location locationByNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    if (lastLocation == null && locationByNetwork != null || locationByNetwork != null && lastLocation.getTime() < locationByNetwork.getTime()) {
      lastLocation = locationByNetwork;
    }

    LatLng myPosition = lastLocation == null ? new LatLng(46.05145, 14.506016666666667) : new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
    CameraPosition position = new CameraPosition.Builder()
        .zoom(16)
        .target(myPosition)
        .build();
    map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Drawn into an ARGB_8888 bitmap of the drawable's own size, then wrapped as the one icon
    // shared by all markers.
    BitmapDrawable markerDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.marker, null);
    markerDrawable.setBounds(0, 0, markerDrawable.getIntrinsicWidth(), markerDrawable.getIntrinsicHeight());
    Bitmap bitmap = Bitmap.createBitmap(markerDrawable.getIntrinsicWidth(), markerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    markerDrawable.draw(new Canvas(bitmap));
    markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
    View view = super.onCreateView(layoutInflater, viewGroup, savedInstance);

    getMapAsync(googleMap -> setupMap(googleMap));

    return view;
  }
}
