/*
 * Binds each AppItem to a row whose check box shows whether its package is in selectedPackages.
 * Changing the box calls the listener's onAppChecked, which edits that same list, and a tap
 * anywhere on the row toggles the box.
 */
package applist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnerix.parsvpnpublic.R;
import com.velnerix.parsvpnpublic.perApp.PerAppActivity;

import java.util.ArrayList;

/**
 * Rows of the per-app screen: icon, name and a check box. selectedPackages holds the packages the
 * tunnel leaves out; PerAppActivity saves it on back.
 */
public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {
    public final PerAppActivity activity;
    /**
     * Not final, so the shown list can be replaced; getItemCount and binding read whichever list
     * is set at the time.
     */
    public ArrayList<AppItem> items;
    public final ArrayList<String> selectedPackages;
    public final AppListListener listener;

    public AppListAdapter(PerAppActivity activity, ArrayList<AppItem> items, ArrayList<String> selectedPackages, AppListListener listener) {
        this.activity = activity;
        this.items = items;
        // A null selection becomes a new empty list, so contains, add and remove never meet null.
        this.selectedPackages = selectedPackages != null ? selectedPackages : new ArrayList<String>();
        this.listener = listener;
    }

    @Override
    public final Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_per_app, parent, false);
        return new Holder(row);
    }

    @Override
    public final void onBindViewHolder(final Holder holder, int position) {
        final AppItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.name.setText(item.label);
        // A recycled row still carries the previous item's listener; without clearing it,
        // setChecked would fire that listener and add or remove the wrong package.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(selectedPackages.contains(item.packageName));
        // item is captured at each bind, so a check change reports the app the row currently
        // shows.
        holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> listener.onAppChecked(this, item, isChecked));
        holder.itemView.setOnClickListener(v -> holder.check.toggle());
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;
        public final CheckBox check;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            check = itemView.findViewById(R.id.app_check);
        }
    }
}
