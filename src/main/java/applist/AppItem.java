package applist;

import android.graphics.drawable.Drawable;

/**
 * One installed app in the per-app list.
 */
public final class AppItem {
    public String packageName;
    public String label;
    public Drawable icon;
    public Boolean isSystem = Boolean.FALSE;
}
