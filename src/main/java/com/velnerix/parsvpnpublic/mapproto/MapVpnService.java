/*
 * Runs a VPN tunnel whose TLS handshake, configuration fetch and packet relay are native methods,
 * while this class drives the Android side. A START_SERVICE intent clears any earlier session,
 * starts a ConnectionTimer and a worker thread, and moves the service to the foreground. The
 * worker splits host and port, fetches the tunnel configuration as text, builds the tun interface
 * from it and hands its descriptor to native code. Fields such as address, port, fingerprint,
 * vpnInterface and the stopped and connected flags are written from both the main thread and the
 * worker. A stop intent, a revoke, an onLog message of "disconnected" and a connection error all
 * end in stopAllProcess.
 */
package com.velnerix.parsvpnpublic.mapproto;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Keep;

import com.velnerix.parsvpnpublic.AppConfig;
import com.velnerix.parsvpnpublic.LogListenerHub;
import com.velnerix.parsvpnpublic.MainActivity;
import com.velnerix.parsvpnpublic.R;
import com.velnerix.parsvpnpublic.Utils;

import compat.ApiCompat;

import config.ServerConfig;

import connection.ConnectionTimer;
import connection.ServiceBinder;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.SubnetAddress;

import notifications.NotificationChannelFactory;

import util.EnumValues;

public class MapVpnService extends VpnService {
    private static final String TAG = "MarshVPN_service";
    public Thread vpnThread;
    public ParcelFileDescriptor vpnInterface;
    public String address;
    /**
     * Default port, replaced when address carries a ":port" suffix in runVpnConnection.
     */
    public int port = 443;
    /**
     * Set from Utils.now() once the service is in the foreground, sent with the connected
     * broadcast, and reset to 0 by stopAllProcess.
     */
    public long startTime = 0;
    public CountDownTimer countDownTimer;
    /**
     * Comma separated agent names taken from the start intent and read by connectAndFetchConfig.
     */
    public String fingerprint;
    public final ServiceBinder binder = new ServiceBinder(this);
    /**
     * Set by any stop; broadcastConnected checks it, so a connection that finishes after a stop
     * sends no connected broadcast.
     */
    public boolean stopped = false;
    public boolean connected = false;

    private final Handler mHandler = new Handler();

    // Opens the TLS connection to the server and returns its response
    public native String createSSLSocket(long sslContext, String host, int port, String username, String password);

    // Requests the tunnel configuration using the session cookie
    public native String getConfigFromServer(String host, int port, String cookie);

    // File descriptor of the socket connected to the server
    public native int getSocketFd();

    // Returns 0 when the SSL context could not be created
    public synchronized native long initSSLContext(int agent);

    public native void initiateLogging();

    // Starts moving packets between the tun interface and the server
    public native void startVpnDataHandling();

    /**
     * Called both when a new start request arrives and at the start of stopAllProcess, before the
     * tun descriptor is closed.
     */
    public native void stopVPN();

    // Hands the tun interface over to the native side
    public native void useVPNFileDescriptor(int fd);

    /**
     * Builds the intent the system opens from the VPN entry in settings; FLAG_IMMUTABLE keeps its
     * contents from being changed by whoever sends it.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    @Keep
    private PendingIntent getMainActivityIntent() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static final int DEFAULT_VALUE = 0;
    private static final int IMMUTABLE_FLAG = PendingIntent.FLAG_IMMUTABLE;

    static {
        // Runs once when the class is loaded, so the native methods above are bound before any
        // instance exists.
        System.loadLibrary("myssl2");
    }

    /**
     * Runs on VPNThread. Any exception, including a bad port or MTU number or fewer than two DNS
     * entries, ends in the catch block, which posts the cannot-connect message and stops the
     * service; the early returns on an empty configuration or a socket descriptor of -1 stop
     * nothing here.
     */
    public static void runVpnConnection(MapVpnService vpnService) {
        try {
            Log.d(TAG, "runVpnConnection: " + vpnService.address);
            if (vpnService.address.contains(":")) {
                String[] data = vpnService.address.split(":");
                vpnService.address = data[0];
                vpnService.port = Integer.parseInt(data[1]);
            }

            String tunnelConfig = vpnService.connectAndFetchConfig(vpnService.port, vpnService.address);
            if (tunnelConfig.isEmpty()) return;

            ArrayList<String> dnsServers = parseDnsServers(tunnelConfig);
            ServerConfig serverConfig = new ServerConfig(vpnService, tunnelConfig);
            // Interface address and prefix length come from the address and netmask fields of
            // ServerConfig, built from the same configuration text.
            SubnetAddress interfaceAddress = new SubnetAddress((String) serverConfig.address, (String) serverConfig.netmask, 0);

            Log.d(TAG, "ip/netmask: " + interfaceAddress.address + ":" + interfaceAddress.prefixLength);
            // Indexes 0 and 1 are read here and again below, so the configuration needs at least
            // two MA-DNS lines; with fewer, get throws and the catch block runs.
            Log.d(TAG, "dns: " + dnsServers.get(0) + "/" + dnsServers.get(1));

            int vpnSocketFd = vpnService.getSocketFd();
            if (vpnSocketFd == -1) return;

            Log.d(TAG, "runVpnConnection: sockfd: " + vpnSocketFd);
            // protect keeps the server socket outside the VPN, so with the default route below its
            // own traffic does not loop back into the tunnel.
            vpnService.protect(vpnSocketFd);

            Builder vpnBuilder = vpnService.new Builder();
            vpnBuilder.setSession("MAPService");
            vpnBuilder.setConfigureIntent(vpnService.getMainActivityIntent());
            vpnBuilder.addAddress(interfaceAddress.address, interfaceAddress.prefixLength);
            vpnBuilder.addRoute("0.0.0.0", 0);
            vpnBuilder.addDnsServer(dnsServers.get(0));
            vpnBuilder.addDnsServer(dnsServers.get(1));

            configureAppFilters(vpnBuilder, vpnService);

            vpnBuilder.setMtu(Integer.parseInt((String) serverConfig.mtu));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ApiCompat.configureBuilder(vpnBuilder);
            }

            // establish returns null when the app is not prepared as the VPN or its permission was
            // revoked; getFd on null then throws into the catch block.
            vpnService.vpnInterface = vpnBuilder.establish();
            vpnService.useVPNFileDescriptor(vpnService.vpnInterface.getFd());
            vpnService.startVpnDataHandling();
            vpnService.broadcastConnected();
            // connected is set only after the broadcast call, which itself sends nothing once
            // stopped is true.
            vpnService.connected = true;

        } catch (Exception e) {
            LogListenerHub.getInstance().onGlobalLog(vpnService.getString(R.string.error_cant_connect));
            Log.d(TAG, "IOException: " + e);
            vpnService.stopAllProcess();
        }
    }

    public static ArrayList<String> parseDnsServers(String config) {
        ArrayList<String> dnsServers = new ArrayList<>();
        Pattern dnsPattern = Pattern.compile("MA-DNS: (\\d+\\.\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = dnsPattern.matcher(config);
        while (matcher.find()) {
            dnsServers.add(matcher.group(1));
        }
        return dnsServers;
    }

    // Picks a user agent from the fingerprint list, opens the TLS session and asks for the tunnel configuration.
    // Returns an empty string on failure.
    public final String connectAndFetchConfig(int port, String host) {
        // Native logging is set up on every call, before the SSL context is built.
        initiateLogging();
        String agents = fingerprint;
        Log.d(TAG, "getRandomUserAgent: " + agents);
        // split returns an empty array only for text made entirely of commas, such as ","; an
        // empty fingerprint gives one empty name, which maps to agent 3.
        String[] agentNames = agents.split(",");
        int agent = 0;
        // && binds tighter than ||, so the random branch runs for an empty array or for the single
        // name "random"; in "random,safari" the name "random" is just another entry and maps to 3.
        if (agentNames.length == 0 || agentNames.length == 1 && agentNames[0].equals("random")) {
            Random random = new Random();
            // The random index ranges over the array from EnumValues.values(4), and ordinal turns
            // the picked entry into the agent number.
            int[] values = EnumValues.values(4);
            agent = EnumValues.ordinal(values[random.nextInt(values.length)]);
        } else {
            // Each name has an equal chance, so "safari,safari,chrome_android" picks safari two
            // times in three; "chrome_desktop" keeps the default 0.
            String agentName = agentNames[new Random().nextInt(agentNames.length)];
            if (!agentName.equals("chrome_desktop")) {
                if (agentName.equals("chrome_android")) {
                    agent = 1;
                } else if (agentName.equals("safari")) {
                    agent = 2;
                } else {
                    // "clavister" and any unknown name
                    agent = 3;
                }
            }
        }
        Log.d(TAG, "getRandomUserAgent val: " + agent);

        // Receivers of parsvpn_broadcast learn the chosen agent; values 0 to 3 map to the four
        // names, and any other value sends the intent with no value extra.
        Intent intent = new Intent("parsvpn_broadcast");
        intent.putExtra("type", "agent");
        if (agent == 0) {
            intent.putExtra("value", "AGENT_CHROME_DESKTOP");
        } else if (agent == 1) {
            intent.putExtra("value", "AGENT_CHROME_ANDROID");
        } else if (agent == 2) {
            intent.putExtra("value", "AGENT_SAFARI");
        } else if (agent == 3) {
            intent.putExtra("value", "AGENT_CLAVISTER");
        }
        sendBroadcast(intent);

        // The method is synchronized on the service instance, so two connection threads build
        // their SSL contexts one at a time.
        long sslContext = initSSLContext(agent);
        if (sslContext == 0L) {
            Log.d(TAG, "createSecureSocket2: empty 0");
            return "";
        }
        String response = createSSLSocket(sslContext, host, port, "marsh", "test");
        if (response == null) {
            Log.d(TAG, "createSecureSocket2: empty 1");
            return "";
        }
        if (response.isEmpty()) {
            Log.d(TAG, "createSecureSocket2: empty 2");
            return "";
        }
        // The cookie is the midc value up to the first semicolon, so "Set-Cookie: midc=ab12;
        // Path=/" gives "ab12"; without that header null is sent as the cookie.
        Matcher matcher = Pattern.compile("Set-Cookie: midc=([^;]+)").matcher(response);
        return getConfigFromServer(host, port, matcher.find() ? matcher.group(1) : null);
    }

    private static void configureAppFilters(Builder vpnBuilder, MapVpnService vpnService) {
        // With per-app mode off, no app is excluded and every app goes through the tunnel.
        if (!AppConfig.getInstance(vpnService).isConfigPerApp()) return;

        // A package that is no longer installed is skipped; the remaining entries are still added.
        for (String app : AppConfig.getInstance(vpnService).getDisallowedApps()) {
            try {
                vpnBuilder.addDisallowedApplication(app);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Log.d(TAG, "bind: ok");
        // Each client gets the same ServiceBinder, created with this service.
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ok");
        return super.onUnbind(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        Log.d(TAG, "onDestroy: calling");
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the service only clears its flags and stops itself; no teardown of an
        // earlier session runs.
        if (intent == null) {
            Log.e(TAG, "MapVPNService started with null intent");
            stopped = true;
            connected = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        // Actions understood by this service
        String stopCommand = "STOP_SERVICE";
        String startCommand = "START_SERVICE";

        // A stop request tears everything down; an intent with any other action falls through and
        // only returns START_NOT_STICKY.
        if (stopCommand.equals(intent.getAction())) {
            stopAllProcess();
            return START_NOT_STICKY;
        }

        if (startCommand.equals(intent.getAction())) {
            stopped = false;
            connected = false;

            // Retrieve VPN connection details from intent
            address = intent.getStringExtra("address");
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            fingerprint = intent.getStringExtra("fingerprint");

            // Any earlier session is cleared first: the native relay is stopped, the old tun is
            // closed, the old worker is interrupted and the old timer is cancelled.
            stopVPN();

            if (vpnInterface != null) {
                try {
                    vpnInterface.close();
                } catch (Exception ignored) {}
                vpnInterface = null;
            }

            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }

            try {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            } catch (Exception ignored) {}

            countDownTimer = new ConnectionTimer(this, this).start();
            // The TLS connect and configuration fetch block, so they run on their own thread and
            // not on the main thread.
            vpnThread = new Thread(() -> runVpnConnection(this), "VPNThread");
            vpnThread.start();

            // Notification channels exist only from API 26, so the channel is registered there
            // before the foreground notification uses it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = NotificationChannelFactory.createChannel();
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.createNotificationChannel(serviceChannel);
                }
            }

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // Tapping the notification reopens the app's launch activity in a fresh task.
            if (launchIntent != null) launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, DEFAULT_VALUE, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE_FLAG);
            Notification notification;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = NotificationChannelFactory.createBuilder(this)
                        .setContentText(getString(R.string.vpn_notif_connected))
                        .setSmallIcon(R.drawable.baseline_key_24)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .build();
            } else {
                notification = new Notification.Builder(this)
                        .setContentText(getString(R.string.vpn_notif_connected))
                        .setSmallIcon(R.drawable.baseline_key_24)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .build();
            }

            // From API 29 the foreground start goes through ApiCompat; older versions call
            // startForeground with notification id 1234.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ApiCompat.startForeground(this, notification);
            } else {
                startForeground(1234, notification);
            }

            startTime = Utils.now();
        }
        return START_NOT_STICKY;
    }
    /**
     * Only the exact text "disconnected" triggers a full stop; any other message is only logged.
     */
    public void onLog(String msg) {
        Log.d("sslutils_onlog", "onLog: "+msg);
        if (msg.equals("disconnected")) {
            stopAllProcess();
        }
    }

    public final void broadcastConnected() {
        if (stopped) return;
        Intent intent = new Intent("parsvpn_broadcast");
        intent.putExtra("type", "connected");
        intent.putExtra("startTime",startTime);
        sendBroadcast(intent);
    }


    @Override
    public final void onRevoke() {
        // The system calls this when the VPN permission is taken away; the same teardown as a stop
        // request runs.
        stopAllProcess();
    }

    /**
     * After the first stopVPN, each step is guarded by a null check or an ignored exception, so
     * later steps still run when an earlier one throws.
     */
    public final void stopAllProcess() {
        Log.d(TAG, "stopAllProcess: stop...");
        stopVPN();
        startTime = 0;
        stopped = true;
        connected = false;

        if (vpnInterface != null) {
            try {
                // If close throws, vpnInterface keeps its old reference.
                vpnInterface.close();
                vpnInterface = null;
            } catch (Exception ignored) {

            }
        }

        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer=null;
            }
        } catch (Exception ignored) {}

        try {
            stopVPN();
            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }
        } catch (Exception ignored) {}

        try {
            // The true argument also removes the ongoing notification.
            stopForeground(true);
        } catch (Exception ignored) {}

        try {
            stopSelf();
        } catch (Exception ex) {
            Log.d(TAG, "stopAllProcess: stop kon error: "+ex);
        }

    }
}
