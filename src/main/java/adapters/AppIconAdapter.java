/*
 * Feeds a grid with one square ImageView per drawable in icons. getCount and getItem read that
 * list directly, and getView either reuses a recycled ImageView or builds a new one, then sets the
 * icon for the given position.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Icons of the apps chosen for per-app, shown in the drawer's grid.
 */
public final class AppIconAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<Drawable> icons;

    public AppIconAdapter(Context context, ArrayList<Drawable> icons) {
        this.context = context;
        this.icons = icons;
    }

    @Override
    public final int getCount() {
        return icons.size();
    }

    @Override
    public final Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the icon list is
        // unchanged.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            // 32 dp converted to pixels: at density 2.0 each cell is 64 by 64 pixels, and
            // FIT_CENTER keeps each icon's aspect ratio inside it.
            int size = (int) (32 * context.getResources().getDisplayMetrics().density);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageDrawable(icons.get(position));
        return imageView;
    }
}
