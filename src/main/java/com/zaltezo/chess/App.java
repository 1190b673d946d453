package com.zaltezo.chess;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class App extends Application {

    private static Typeface typeface;

    @Override
    public void onCreate() {
        super.onCreate();
        // No font file ships with the app, so the system sans serif is its typeface.
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    /**
     * Applies the "language" setting to the activity's resources: 0 the device's language,
     * 1 English, 2 Indonesian.
     */
    public static void applyLocale(Activity activity) {
        int language = PreferenceManager.getDefaultSharedPreferences(activity).getInt("language", 0);
        Locale locale;
        if (language == 1) locale = new Locale("en");
        else if (language == 2) locale = new Locale("in");
        else locale = Resources.getSystem().getConfiguration().locale;
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Opens this app's store page: the store app when one takes market:// links, else the web page.
     */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        activity.startActivity(intent);
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * A colour by its resource id.
     */
    public static int getColorCompat(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * A play time in milliseconds as text: 1:02:05, or 02:05 under an hour.
     */
    public static String formatPlayTime(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
