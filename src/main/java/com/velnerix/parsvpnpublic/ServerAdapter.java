/*
 * Binds ServerItem entries into item_servers rows: the name, a flag image loaded from assets, and
 * a mode 0 ItemClickListener that reports the clicked row. Each position slides in from the left
 * the first time it appears while scrolling down.
 */
package com.velnerix.parsvpnpublic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import android.view.ViewGroup;

import java.util.List;

public final class ServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    /**
     * Untyped list; every element is cast to ServerItem during binding.
     */
    public List servers;
    public final androidx.appcompat.widget.ListHost host;
    /**
     * Highest position animated so far; -1 lets position 0 animate. It is not reset when servers
     * is replaced.
     */
    public int lastAnimatedPosition = -1;

    @Override
    public final int getItemCount() {
        return servers.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServerViewHolder row = (ServerViewHolder) holder;
        String name = ((ServerItem) servers.get(position)).name;
        row.nameView.setText(name);

        // Example: after rows 0 to 7 appear, scrolling back to row 3 does not animate, but row 8
        // does.
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            row.itemView.startAnimation(animation);
            lastAnimatedPosition = position;
        }
        // A new listener per bind so it holds the position this row now shows.
        final ItemClickListener listener = new ItemClickListener(this, position, 0);
        row.containerView.setOnClickListener(listener);

        // Path is "flags/" + flag + ".png", e.g. flag "de" reads flags/de.png; it is decoded again
        // on every bind.
        Bitmap flag = Utils.loadAssetBitmap(context, "flags/" + ((ServerItem) servers.get(position)).flag + ".png");
        row.flagView.setImageBitmap(flag);

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_servers, parent, false);
        return new ServerViewHolder(v);
    }

    public ServerAdapter(Context context, List servers, androidx.appcompat.widget.ListHost host) {
        this.context = context;
        this.servers = servers;
        this.host = host;
    }



}
