/*
 * One click handler serves two lists, chosen by mode: 0 is a server row in ServerAdapter, any
 * other value a service row in ServiceListAdapter. It keeps the adapter and the row position
 * captured at bind time and reads the item from the adapter's list only when clicked. For a
 * service it saves the choice and returns it to the calling screen; for a server it posts a
 * DispatchTask to the UI thread.
 */
package com.velnerix.parsvpnpublic;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import handlers.ServiceItemHandler;
import androidx.recyclerview.widget.RecyclerView;
import tasks.DispatchTask;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final RecyclerView.Adapter adapter;
    public final int position;
    @Override
    public final void onClick(View v) {
        final int mode = this.mode;
        // Position fixed at bind time; if the list changes without a rebind, it may point at
        // another item or past the end.
        final int position = this.position;
        final RecyclerView.Adapter baseAdapter = this.adapter;
        switch (mode) {
            default: {
                // The cast assumes the adapter type matches the mode; a mismatch throws
                // ClassCastException.
                ServiceListAdapter adapter = (ServiceListAdapter) baseAdapter;
                final ServiceItemHandler handler = adapter.clickHandler;

                final ServiceItem item = (ServiceItem) adapter.services.get(position);

                Log.d("ChooseService", "onItemClick: " + item);
                final ChooseService chooseService = (ChooseService) handler.owner;

                final String serviceName = item.name;

                AppConfig config = AppConfig.getInstance(chooseService);
                // Saved for later launches with an asynchronous apply, then set as the current
                // service in memory.
                config.configPrefs.edit().putString("LAST_SERVICE", serviceName).apply();

                config.setCurrentService(serviceName);

                final Intent resultIntent = new Intent(chooseService, MainActivity.class);
                resultIntent.putExtra("service", serviceName);
                // The chosen name travels in the "service" extra.
                chooseService.setResult(Activity.RESULT_OK, resultIntent);
                // The result must be set before finish so the caller receives it.
                chooseService.finish();

                // Called right after finish so the slide animation applies to this screen closing.
                chooseService.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                return;
            }
            case 0: {
                ServerAdapter adapter = (ServerAdapter) baseAdapter;

                final androidx.appcompat.widget.ListHost host = adapter.host;
                final ServerItem serverItem = (ServerItem) adapter.servers.get(position);



                ChooseServer chooseServer = (ChooseServer) host.owner;
                // The task gets the row position, the host and the clicked item and runs on the UI
                // thread.
                chooseServer.runOnUiThread(new DispatchTask(position, 6, host, serverItem));
            }
        }
    }

    public ItemClickListener(RecyclerView.Adapter adapter, int position, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.position = position;
    }
}
