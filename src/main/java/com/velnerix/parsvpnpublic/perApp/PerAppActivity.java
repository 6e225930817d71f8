/*
 * Lets the user choose which installed apps bypass the VPN tunnel. onCreate reads every installed
 * package into appList, then fills the shown list with the already excluded apps first, followed
 * by the other apps without this app itself and, unless showSystemApps is set, system apps. Search
 * text goes through filterApps, which rebuilds the adapter's items from appList with the same
 * hiding rules. Leaving the screen, by back or by the save button, stores the adapter's
 * selectedPackages and returns RESULT_OK.
 */
package com.velnerix.parsvpnpublic.perApp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.ListHost;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.parsvpnpublic.AppConfig;
import com.velnerix.parsvpnpublic.R;
import com.velnerix.parsvpnpublic.SettingsCheckListener;

import activity.BaseActivity;

import applist.AppItem;
import applist.AppListAdapter;
import applist.AppListListener;

import localization.ContextUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class PerAppActivity extends BaseActivity {

    /**
     * Every installed package, unfiltered; filterApps always searches this full list rather than
     * the shown one.
     */
    public ArrayList<AppItem> appList;
    public TextView notFoundView;
    public AppListAdapter adapter;
    public String ownPackageName;
    public final JSONArray selectedApps = new JSONArray();

    /**
     * False until changed, so system apps are left out of the first list; filterApps reads it
     * again on each call.
     */
    public boolean showSystemApps;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);
        LinearLayout save = findViewById(R.id.perpAppSaveData);
        notFoundView = findViewById(R.id.notfound);
        ((SwitchCompat)findViewById(R.id.show_system_app)).setOnCheckedChangeListener(new SettingsCheckListener(this, 4));


        save.setOnClickListener(v -> onBackPressed());
        ((SearchView) findViewById(R.id.filter_rows)).setOnQueryTextListener(new AppListListener(this));
        RecyclerView appView = findViewById(R.id.perAppView);
        appView.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<AppItem> basket = new ArrayList<>();
        ListHost host = new ListHost(this);
        ArrayList<AppItem> allApps = new ArrayList<>();
        PackageManager packageManager = ((Context) host.context).getPackageManager();
        for (PackageInfo pinfo : packageManager.getInstalledPackages(0)) {
            AppItem itemData = new AppItem();
            itemData.packageName = pinfo.packageName;
            itemData.label = packageManager.getApplicationLabel(pinfo.applicationInfo).toString();
            itemData.icon = packageManager.getApplicationIcon(pinfo.applicationInfo);
            // An app counts as a system app when FLAG_SYSTEM is set in its application flags.
            itemData.isSystem = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            allApps.add(itemData);
        }
        appList = allApps;
        ownPackageName = getPackageName();
        ArrayList<String> disallowedApps = AppConfig.getInstance(this).getDisallowedApps();
        // Apps already excluded come first, then the rest (without this app itself and, unless
        // shown, system apps)
        for (int i = 0; i < appList.size(); i++) {
            if (disallowedApps.contains(appList.get(i).packageName)) {
                basket.add(appList.get(i));
            }
        }
        // Already excluded apps were added by the first loop and are skipped here, so none appears
        // twice.
        for (int j = 0; j < appList.size(); j++) {
            if (!ownPackageName.equals(appList.get(j).packageName) && !disallowedApps.contains(appList.get(j).packageName)
                    && (showSystemApps || !appList.get(j).isSystem)) {
                basket.add(appList.get(j));
            }

        }
        adapter = new AppListAdapter(this, basket,disallowedApps,new AppListListener(this));
        appView.setAdapter(adapter);
    }
    /**
     * Stores the selection through AppConfig's setter and also as its string form under "per_apps"
     * in configPrefs; apply writes the preference in the background.
     */
    public final void saveSelectedApps() {
        AppConfig.getInstance(this).setDisallowedApps(adapter.selectedPackages);
        AppConfig.getInstance(this).configPrefs.edit().putString("per_apps", adapter.selectedPackages.toString()).apply();
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        Context newContext = newBase;
        if (newContext != null) {
            // The stored language is applied before the base context is attached, so resources
            // load in that language; a null context is passed on unchanged.
            newContext = ContextUtils.applyLanguage(newContext, AppConfig.getInstance(newContext).isLanguageFa());
        }
        super.attachBaseContext(newContext);
    }
    @Override
    public final void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, which sends it.
        saveSelectedApps();
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
        finish();
        // The slide animation runs as the activity closes.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    /**
     * Matches labels by substring, ignoring case, so "map" finds "Maps"; an empty query matches
     * every label. Results follow appList order, not excluded-first, and excluded system apps are
     * hidden here unless showSystemApps is set.
     */
    public static void filterApps(PerAppActivity perAppActivity, String txt) {
        ArrayList<AppItem> tmpList = new ArrayList<>();
        for (AppItem tmpApp : perAppActivity.appList) {
            if (tmpApp.label.toLowerCase().contains(txt.toLowerCase()) && !tmpApp.packageName.equals(perAppActivity.ownPackageName) && (perAppActivity.showSystemApps || !tmpApp.isSystem)) {
                tmpList.add(tmpApp);
            }
        }
        // The not-found text shows only when nothing matches.
        perAppActivity.notFoundView.setVisibility(tmpList.isEmpty() ? View.VISIBLE : View.GONE);
        perAppActivity.adapter.items = tmpList;
        // Replacing items and calling notifyDataSetChanged redraws the whole list.
        perAppActivity.adapter.notifyDataSetChanged();
    }
}
