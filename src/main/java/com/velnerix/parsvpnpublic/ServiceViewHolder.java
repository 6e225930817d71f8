/*
 * RecyclerView holder for one service row. It looks up the name, count, image and two layout views
 * once, when the row view is created, so binding can reuse them without repeated lookups. Any id
 * missing from the inflated layout leaves that field null.
 */
package com.velnerix.parsvpnpublic;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ServiceViewHolder extends RecyclerView.ViewHolder {
    public final TextView serviceNameView;
    public final TextView serviceCountView;
    public final ImageView serviceImageView;
    public final LinearLayout serversListLayout;
    public final LinearLayout serviceHolderLayout;

    public ServiceViewHolder(View itemView) {
        super(itemView);
        serviceNameView = itemView.findViewById(R.id.serviceName);
        serviceCountView = itemView.findViewById(R.id.serviceCount);
        serviceImageView = itemView.findViewById(R.id.serviceImage);
        serversListLayout = itemView.findViewById(R.id.serversList);
        serviceHolderLayout = itemView.findViewById(R.id.serviceHolder);
    }
}
