/*
 * Lists station labels in a dropdown, each with an icon rotated per station and, in one mode, a
 * button that stores the station as a favorite. The activity parses a station code from each
 * label. The rotations table maps that code to degrees, and rotated icons are cached by angle so
 * each angle is drawn once per adapter. The add button writes through the shared favorites store
 * and hides itself, and each bind rereads the store so rows for saved stations hide it.
 */
package org.belrera.lppbus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class FavoriteAdapter extends ArrayAdapter<String> {

    private final SparseIntArray rotations;
    private final boolean withAddButton;
    private final SparseArray<Drawable> drawableCache = new SparseArray<>();
    private final FavoriteActivity activity;

    public FavoriteAdapter(FavoriteActivity ctx, SparseIntArray rotations, boolean withAddButton) {
        super(ctx, R.layout.autocomplete_item);

        this.activity = ctx;
        this.rotations = rotations;
        this.withAddButton = withAddButton;
    }

    /**
     * The resource must be a bitmap for the cast to hold. Angle 0 returns the resource unchanged;
     * any other angle draws it turned about its centre onto a new bitmap of the same size.
     */
    private Drawable loadRotatedIcon(int rotation) {
        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(activity.getResources(), R.drawable.triglavska, null);
        if (rotation != 0) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getBitmap().getConfig());

            Canvas canvas = new Canvas(bitmap);
            canvas.rotate(rotation, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
            canvas.drawBitmap(drawable.getBitmap(), 0, 0, null);

            drawable = new BitmapDrawable(activity.getResources(), bitmap);
        }

        return drawable;
    }

    private void addFavoriteAt(int position, View v) {
        // The button is hidden at once instead of waiting for the next bind; the store ignores a
        // code it already holds.
        v.setVisibility(View.INVISIBLE);

        FavoritesStore.getInstance(activity).addFavorite(activity, activity.parseStationCode(getItem(position)));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The layout depends only on withAddButton, which is fixed per adapter, so recycled views
        // always match.
        if (convertView == null) {
            if (withAddButton) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.autocomplete_item, parent, false);
            } else {
                convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
        }

        String favorite = getItem(position);
        int code = activity.parseStationCode(favorite);

        // In the add-button layout the text sits in text1. In the dropdown layout the root itself
        // is the TextView.
        TextView textView = withAddButton ? convertView.findViewById(android.R.id.text1) : (TextView) convertView;
        if (withAddButton) {
            // The listener and visibility are set on every bind, since a recycled row still
            // carries the previous row's position and state.
            convertView.findViewById(R.id.imageView).setOnClickListener(v -> addFavoriteAt(position, v));
            convertView.findViewById(R.id.imageView).setVisibility(FavoritesStore.getInstance(activity).isFavorite(code) ? View.INVISIBLE : View.VISIBLE);
        }

        textView.setText(favorite);

        Drawable icon = null;
        if (code > 0) {
            // -1 means the code has no entry. Such rows, like codes of 0 or below, get no icon,
            // and the null icon clears one left by a recycled row.
            int rotation = rotations.get(code, -1);

            if (rotation >= 0) {
                icon = drawableCache.get(rotation);
                if (icon == null) {
                    icon = loadRotatedIcon(rotation);
                    drawableCache.put(rotation, icon);
                }
            }
        }

        // The padding is in pixels.
        textView.setCompoundDrawablePadding(16);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        return convertView;
    }
}
