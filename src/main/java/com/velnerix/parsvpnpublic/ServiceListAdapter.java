/*
 * Each call to onBindViewHolder fills one recycled item_service row from a ServiceItem. The text
 * colour depends on the night flag, and the count comes from props "count". The icon is chosen by
 * service id, and the flag strip is built from props "flags". The click listener is bound to the
 * row's position.
 */
package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import handlers.ServiceItemHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of ChooseService: each service with its icon, label, server count and one flag per
 * distinct server country. A click goes through ItemClickListener (mode 1) to clickHandler.
 */
public final class ServiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    public final boolean nightMode;
    /**
     * Untyped list. onBindViewHolder casts each element to ServiceItem.
     */
    public final List services;
    public final ServiceItemHandler clickHandler;

    public ServiceListAdapter(Context context, boolean nightMode, List services, ServiceItemHandler clickHandler) {
        this.context = context;
        this.nightMode = nightMode;
        this.services = services;
        this.clickHandler = clickHandler;
    }

    @Override
    public final int getItemCount() {
        return services.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_service, parent, false);
        return new ServiceViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only ServiceViewHolder rows.
        ServiceViewHolder row = (ServiceViewHolder) holder;
        ServiceItem item = (ServiceItem) services.get(position);

        // The day or night colour is applied to both the label and the count.
        int textColor = context.getResources().getColor(nightMode ? R.color.choose_text_night : R.color.choose_text_day);
        row.serviceNameView.setText(item.label);
        row.serviceNameView.setTextColor(textColor);
        // "count" is missing when the cached data has no "Services" object at all.
        Object count = item.props.get("count");
        // A missing count shows as 0. A present one must be an Integer or the cast fails.
        row.serviceCountView.setText(context.getString(R.string.choose_service_count, count == null ? 0 : (Integer) count));
        row.serviceCountView.setTextColor(textColor);

        // The same icons MainActivity shows for the current service; "V2ray" is the s_5 list.
        switch (item.name) {
            case "s_1":
                row.serviceImageView.setImageResource(R.drawable.openvpn);
                break;
            case "s_2":
                row.serviceImageView.setImageResource(R.drawable.cisco);
                break;
            case "s_5":
            case "V2ray":
                row.serviceImageView.setImageResource(R.drawable.v2ray);
                break;
            case "s_6":
                row.serviceImageView.setImageResource(R.drawable.mapproto);
                break;
            case "s_7":
                row.serviceImageView.setImageResource(R.drawable.ipsec);
                break;
            // Unknown ids clear the image. Without this, a recycled row would keep the previous
            // service's icon.
            default:
                row.serviceImageView.setImageDrawable(null);
                break;
        }

        // Rows are recycled, so the flags of a previous service are removed first.
        row.serversListLayout.removeAllViews();
        ArrayList flags = (ArrayList) item.props.get("flags");
        // Sizes are given in dp and converted to pixels. At density 2.0, each flag is 48×32 px
        // with an 8 px end margin.
        float density = context.getResources().getDisplayMetrics().density;
        for (Object flag : flags) {
            ImageView flagView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (24 * density), (int) (16 * density));
            params.setMarginEnd((int) (4 * density));
            flagView.setLayoutParams(params);
            // The asset is flags/<code>.png. loadAssetBitmap returns null when the asset can't be
            // read, which leaves a blank flag slot of the same size.
            flagView.setImageBitmap(Utils.loadAssetBitmap(context, "flags/" + flag + ".png"));
            row.serversListLayout.addView(flagView);
        }

        // The position is captured at bind time. ItemClickListener mode 1 uses it to pick the row.
        row.serviceHolderLayout.setOnClickListener(new ItemClickListener(this, position, 1));
    }
}
