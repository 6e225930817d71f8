package tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.widget.ListHost;

import com.velnerix.parsvpnpublic.AppConfig;
import com.velnerix.parsvpnpublic.ChooseServer;
import com.velnerix.parsvpnpublic.MainActivity;
import com.velnerix.parsvpnpublic.R;
import com.velnerix.parsvpnpublic.ServerItem;

/**
 * A picked list row, posted to the UI thread. kind selects the role: 6 is a server row of
 * ChooseServer; host is the list's ListHost (kind 14) and item the ServerItem of the row at position.
 */
public final class DispatchTask implements Runnable {
    public final int position;
    public final int kind;
    public final Object host;
    public final Object item;

    public DispatchTask(int position, int kind, Object host, Object item) {
        this.position = position;
        this.kind = kind;
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                ListHost listHost = (ListHost) host;
                ChooseServer chooseServer = (ChooseServer) listHost.owner;
                ServerItem server = (ServerItem) item;
                String service = listHost.service;
                Log.d("ChooseServer", "onItemClick: " + position + " " + server);

                // The chosen server becomes the one connect uses, and is remembered for its
                // service the way MainActivity.restoreLastServices reads it back.
                AppConfig config = AppConfig.getInstance(chooseServer);
                config.setCurrentServer(server.address);
                config.userPrefs.edit()
                        .putString(service + "_LAST_SERVER_TITLE", server.name)
                        .putString(service + "_LAST_SERVER_ADDRESS", server.address)
                        .putString(service + "_LAST_SERVER_FLAG", server.flag)
                        .putString("fingerprint", server.fingerPrint)
                        .apply();
                // position counts rows of the shown (maybe filtered) list; the saved position is
                // the row in the full list, which ChooseServer scrolls to when it opens.
                config.configPrefs.edit().putInt("server_pos", chooseServer.servers.indexOf(server)).apply();

                Intent i = new Intent(chooseServer, MainActivity.class);
                i.putExtra("server_title", server.name);
                i.putExtra("server_img", server.flag);
                chooseServer.setResult(Activity.RESULT_OK, i);
                chooseServer.finish();
                chooseServer.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
            }
        }
    }
}
