/*
 * Holds the name, flag and container views of one server row, looked up once when the row is
 * created so binding does not search the view tree again.
 */
package com.velnerix.parsvpnpublic;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ServerViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final ImageView flagView;
    public final LinearLayout containerView;


    public ServerViewHolder(View v) {
        super(v);
        // These ids must exist in the row layout; otherwise the fields are null and binding fails.
        this.nameView = v.findViewById(R.id.server_item_name);
        this.flagView = v.findViewById(R.id.server_item_flag);
        this.containerView = v.findViewById(R.id.server_container);
    }
}
