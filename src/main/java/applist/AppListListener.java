package applist;

import androidx.appcompat.widget.SearchView;

import com.velnerix.parsvpnpublic.perApp.PerAppActivity;

/**
 * The per-app screen's listener: the search text filters the list (PerAppActivity.filterApps) and
 * a row's check box adds or removes its package from the adapter's selection.
 */
public final class AppListListener implements SearchView.OnQueryTextListener {
    public final PerAppActivity activity;

    public AppListListener(PerAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        PerAppActivity.filterApps(activity, query);
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        PerAppActivity.filterApps(activity, newText);
        return true;
    }

    public final void onAppChecked(AppListAdapter adapter, AppItem item, boolean checked) {
        if (checked) {
            if (!adapter.selectedPackages.contains(item.packageName)) {
                adapter.selectedPackages.add(item.packageName);
            }
        } else {
            adapter.selectedPackages.remove(item.packageName);
        }
    }
}
