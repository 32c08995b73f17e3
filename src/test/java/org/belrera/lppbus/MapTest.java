/*
 * Robolectric tests of MainActivity's map on a fixed 360×640 dp xhdpi screen, so map positions
 * turn into stable pixel points. startMap() opens the app, captures the GoogleMap and clears the
 * start's own intents. touch() then sends real down and up events to the map view, and its hold
 * time decides between a tap and a long press. The location tests set last-known fixes and
 * permission state through shadows, and deliver permission answers by calling
 * onRequestPermissionsResult directly.
 */
package org.belrera.lppbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.Map;

import org.belrera.lppbus.timetable.TableActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Map screen as the app's start opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest {
    private MainActivity activity;
    private GoogleMap map;
    private View mapView;

    @Before
    public void setUp() {
        // The FavoritesStore cache is dropped, so the favourites added by one test do not leak
        // into the next.
        ReflectionHelpers.setStaticField(FavoritesStore.class, "instance", null);
        // the daily server check already ran today, so its dialog stays out of these tests
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("lastcheck", System.currentTimeMillis()).commit();
    }

    private void startMap() throws Exception {
        activity = (MainActivity) TestApp.start();
        GoogleMapsFragment fragment = (GoogleMapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapfragment);
        // The callback is delivered on the main looper; the idle() below makes it fire, so map is
        // set before any test uses it.
        fragment.getMapAsync(m -> map = m);
        TestApp.idle();
        mapView = fragment.getView();
        // Drops the intents recorded during start, so getNextStartedActivity sees only what the
        // touches start.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void touch(Point p, long holdMillis) {
        // Down and up share the same down time, as one gesture needs. The looper advances
        // holdMillis in between, so 1000 ms passes the long-press timeout and 0 gives a tap.
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        // past the double-tap timeout, so that the next touch is a tap of its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private Point at(Station station) {
        // The projection turns the station's latitude and longitude into screen pixels for the
        // current camera.
        return map.getProjection().toScreenLocation(new LatLng(station.getLatitude(), station.getLongitude()));
    }

    @Test
    public void markerPerStationAndTapOpensLiveArrivals() throws Exception {
        startMap();
        CameraPosition camera = map.getCameraPosition();
        // The start camera must sit on latitude 46.05145 at zoom 16 exactly.
        assertEquals(46.05145, camera.target.latitude, 1e-9);
        assertEquals(16, camera.zoom, 0);

        // The camera keeps its target but drops from zoom 16 to 14 before the markers are tapped.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, 14)));
        Map<Integer, Station> stations = StationRepository.getStations(activity);
        assertEquals(5, stations.size());
        for (Map.Entry<Integer, Station> entry : stations.entrySet()) {
            // tap on the icon, 20 px from its anchor the way the station's rotation turns it
            Point p = at(entry.getValue());
            // Worked offset: rotation 90° gives sin 1 and cos 0, so the tap lands 20 px right of
            // the anchor; rotation 0 puts it 20 px above.
            double turn = Math.toRadians(entry.getValue().getRotation());
            touch(new Point(p.x + (int) (20 * Math.sin(turn)), p.y - (int) (20 * Math.cos(turn))), 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(TimesActivity.class.getName(), intent.getComponent().getClassName());
            // The key is unboxed so assertEquals compares two ints.
            assertEquals((int) entry.getKey(), intent.getIntExtra("postaja", 0));
            assertFalse(intent.getBooleanExtra("vr", true));
        }
    }

    private void longPressAndChoose(Point p, int choice) {
        // A 1000 ms hold makes the touch a long press, which opens the longclickdlg list.
        touch(p, 1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item text at the choice's position must match the resource before it is clicked.
        assertEquals(activity.getResources().getStringArray(R.array.longclickdlg)[choice], dialog.getListView().getItemAtPosition(choice));
        dialog.getListView().performItemClick(null, choice, 0);
        TestApp.idle();
    }

    @Test
    public void longPressActsOnTheMarkerUnderIt() throws Exception {
        startMap();
        Point konzorcij = at(StationRepository.getStations(activity).get(600011));

        // Choice 0 adds the station to favourites and confirms with a toast.
        longPressAndChoose(konzorcij, 0);
        assertTrue(FavoritesStore.getInstance(activity).isFavorite(600011));
        assertEquals(activity.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());

        // Choice 1 opens times with vr true, unlike the plain tap, which sends false.
        longPressAndChoose(konzorcij, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(600011, intent.getIntExtra("postaja", 0));
        assertTrue(intent.getBooleanExtra("vr", false));

        // Choice 2 opens TableActivity with the code under stationCode.
        longPressAndChoose(konzorcij, 2);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(600011, intent.getIntExtra("stationCode", 0));

        // A long press at (5, 5), where no marker lies: picking item 1 must start no activity.
        longPressAndChoose(new Point(5, 5), 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void setFix(String provider, double lat, long time) {
        // The fixes differ only in latitude and time; the longitude is always 14.5.
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(14.5);
        location.setTime(time);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow keeps this as the provider's last known location.
        shadowOf(manager).setLastKnownLocation(provider, location);
    }

    @Test
    public void grantedLocationMovesToTheNewestFix() throws Exception {
        // The permission is granted before start, so no request is made. The network fix (time
        // 2000) is newer than the GPS fix (1000), so the camera must move to 46.02, not 46.01.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setFix(LocationManager.GPS_PROVIDER, 46.01, 1000);
        setFix(LocationManager.NETWORK_PROVIDER, 46.02, 2000);
        startMap();

        assertTrue(map.isMyLocationEnabled());
        assertEquals(46.02, map.getCameraPosition().target.latitude, 1e-9);
    }

    private void answerPermission(boolean granted) {
        // The answer reuses the request code the activity asked with, so it matches the activity's
        // own request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{granted ? 0 : -1});
        TestApp.idle();
    }

    @Test
    public void rationaleThenGrantShowsMyLocation() throws Exception {
        // With a rationale due, the start shows the loc_req_msg dialog, and its positive button
        // goes on to the request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        startMap();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.loc_req_msg), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) rationale).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        // Granting in the shadow and then answering granted together stand for the user's yes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermission(true);
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void deniedShowsTheInfoDialog() throws Exception {
        startMap();
        // With no rationale, the start asks straight away; a denied answer brings up the
        // loc_denied_msg dialog and leaves my-location off.
        answerPermission(false);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.loc_denied_msg), ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        assertFalse(map.isMyLocationEnabled());
    }
}
