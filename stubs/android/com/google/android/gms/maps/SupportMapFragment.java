// Stand-in for the Google Maps SDK (needs Google Play services, which no machine here has): a plain view
// that hands its GoogleMap to getMapAsync's callbacks once laid out, draws each marker's icon at its
// projected point, and turns a tap on a marker into a marker click and a long press into a map long click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (mapView != null && mapView.isLaidOut()) {
            mapView.post(mapView::deliver);
        }
    }

    private class MapView extends View {
        private final GoogleMap map = new GoogleMap(this);
        private final GestureDetector gestures;

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Marker marker = markerAt(e.getX(), e.getY());
                    // With no listener, or one that returns false, nothing happens; the SDK
                    // instead moves the camera to the marker and opens its info window.
                    return marker != null && map.markerClickListener != null && map.markerClickListener.onMarkerClick(marker);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (map.mapLongClickListener != null) {
                        map.mapLongClickListener.onMapLongClick(map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                    }
                }
            });
        }

        void deliver() {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!pending.isEmpty()) {
                post(this::deliver);
            }
        }

        /** The icon's box at its anchor, turned by the marker's rotation. */
        private RectF iconBox(Marker marker, Point p) {
            Bitmap icon = marker.getIcon().getBitmap();
            float w = icon.getWidth(), h = icon.getHeight();
            RectF box = new RectF(p.x - marker.getAnchorU() * w, p.y - marker.getAnchorV() * h, 0, 0);
            box.right = box.left + w;
            box.bottom = box.top + h;
            Matrix matrix = new Matrix();
            matrix.setRotate(marker.getRotation(), p.x, p.y);
            matrix.mapRect(box);
            return box;
        }

        private Marker markerAt(float x, float y) {
            Projection projection = map.getProjection();
            for (int i = map.markers.size() - 1; i >= 0; i--) {
                Marker marker = map.markers.get(i);
                // Markers without an icon are neither hit nor drawn here, whereas the SDK gives
                // them its default pin.
                if (marker.getIcon() != null && iconBox(marker, projection.toScreenLocation(marker.getPosition())).contains(x, y)) {
                    return marker;
                }
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps and long presses are recognised; the SDK's map also pans and zooms on
            // drags and pinches.
            return gestures.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = map.getProjection();
            for (Marker marker : map.markers) {
                if (marker.getIcon() == null) {
                    continue;
                }
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.save();
                canvas.rotate(marker.getRotation(), p.x, p.y);
                canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(), p.y - marker.getAnchorV() * icon.getHeight(), null);
                canvas.restore();
            }
        }
    }
}
