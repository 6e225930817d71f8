package helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Context helpers: the locale wrapper of attachBaseContext and the app's assets directory. */
public class ContextUtils {

    /** A context whose resources use Persian (true) or English. */
    public static Context applyLocale(Context base, boolean persian) {
        Locale locale = new Locale(persian ? "fa" : "en");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    public static Context applyLanguage(Context base, boolean persian) {
        return applyLocale(base, persian);
    }

    /** Directory the V2Ray core reads geosite.dat/geoip.dat from (files/assets), created on demand. */
    public static String getAssetsDir(Context context) {
        File dir = new File(context.getFilesDir(), "assets");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Copies stream into file (replacing it) and closes the stream. */
    public static void copyToFile(File file, InputStream stream) throws IOException {
        try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
