package base;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** 1 = light (MODE_NIGHT_NO), 2 = dark (MODE_NIGHT_YES), as AppCompatDelegate numbers them. */
    public static void setNightMode(int mode) {
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }
}
