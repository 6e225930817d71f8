/*
 * Serves several unrelated callback roles from one class: kind selects behavior in some methods,
 * and target holds the object each role acts on. Most methods cast target to the type they expect,
 * so a holder must be built with the target that matches the methods later called on it. As a
 * splash-screen callback, it parses the server's startup JSON, stores links, messages and expiry
 * data in preferences, and then continues startup or moves to the update screen, the login screen
 * or a retry task. It also turns HTTP responses into ResponseCallback calls, filters the server
 * list by search text, relays VPN socket protection, setup and shutdown to the core controller's
 * service, builds objects through a no-argument constructor, and merges IP ranges.
 */
package app.compat;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.k3_2;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.velnerix.parsvpnpublic.ChooseServer;
import com.velnerix.parsvpnpublic.LoginActivity;
import com.velnerix.parsvpnpublic.R;
import com.velnerix.parsvpnpublic.SplashScreenActivity;
import com.velnerix.parsvpnpublic.Utils;
import com.velnerix.parsvpnpublic.ConnectRetryTask;
import com.velnerix.parsvpnpublic.DelayedLaunchRunnable;
import com.velnerix.parsvpnpublic.DismissCallback;
import com.velnerix.parsvpnpublic.updater.UpdateActivity;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import libv2ray.V2RayVPNServiceSupportsSet;

import org.json.JSONException;
import org.json.JSONObject;

import http.SourceBody;

public final class MultiTypeHolder implements com.google.gson.internal.ObjectConstructor, k3_2, http.HttpCallback, DismissCallback, com.velnerix.parsvpnpublic.ResponseCallback, search.QueryListener, V2RayVPNServiceSupportsSet {

    /**
     * Selects behavior in onComplete and toString and picks the default target in the int
     * constructor; the constructors set 1 for a swipe behavior, 2 for a Field and 20 for a
     * connection pool.
     */
    public int kind;
    /**
     * The object each role works on; methods cast it without checking, so a mismatched target
     * throws ClassCastException.
     */
    public Object target;

    public MultiTypeHolder(connection.ConnectionPoolImpl pool) {
        this.kind = 20;
        this.target = pool;
    }

    /**
     * Kind 1 only configures the behavior. The values are clamped to 0..1, and target
     * stays null.
     */
    public MultiTypeHolder(SwipeDismissBehavior behavior) {
        this.kind = 1;
        // Fading starts at 0.1 and ends at 0.6 of the swipe distance.
        behavior.setStartAlphaSwipeDistance(0.1F);
        behavior.setEndAlphaSwipeDistance(0.6F);
        // Only start-to-end swipes can dismiss the view.
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
    }
    public MultiTypeHolder(TimeUnit unit) {
        // Chains to the pool constructor, so kind becomes 20 and the pool uses the given unit.
        this(new connection.ConnectionPoolImpl(tasks.TaskScheduler.INSTANCE, unit));
    }

    public MultiTypeHolder(Field field) {
        this.kind = 2;
        // A null Field fails here rather than later in toString.
        Objects.requireNonNull(field);
        this.target = field;
    }

    public MultiTypeHolder(int kind) {
        this.kind = kind;
        // Kind 21 gets an empty LinkedHashSet, kind 20 a pool timed in minutes, and any other kind
        // an empty TreeSet, which is the type getIncludedRanges and getRanges expect.
        switch (this.kind) {
            case 21:
                this.target = new LinkedHashSet();
                break;
            case 20:
                this.target = new connection.ConnectionPoolImpl(tasks.TaskScheduler.INSTANCE, TimeUnit.MINUTES);
                break;
            default:
                this.target = new TreeSet();
                break;
        }
    }

    public MultiTypeHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onFailure(Exception error) {
        // target must be a DelayedLaunchRunnable, and the retry task runs on the UI thread.
        Log.d("sample_SplashScreenActivity", "onFailure: " + error);
        ((DelayedLaunchRunnable) this.target).activity.runOnUiThread(new ConnectRetryTask(this, 1));
    }

    @Override
    public void onStatus(String message) {
    }

    @Override
    public void onSuccess(JSONObject result) {
        // target must be a DelayedLaunchRunnable. A missing required key throws JSONException,
        // caught below, which ends handling with only a log entry: preferences written before the
        // failing key keep their new values, and no screen change happens.
        Object holder = this.target;
        try {
            JSONObject userInfo = result.getJSONObject("User");
            String status = userInfo.getString("Status");
            userInfo.optString("OldStatus");
            JSONObject configSettings = result.getJSONObject("Settings");
            // The six links are stored together as one JSON object string under socials_links.
            HashMap socialLinks = new HashMap();
            socialLinks.put("website", configSettings.getString("v2_website"));
            socialLinks.put("telegram", configSettings.getString("v2_telegram"));
            socialLinks.put("instagram", configSettings.getString("v2_instagram"));
            socialLinks.put("youtube", configSettings.getString("v2_youtube"));
            socialLinks.put("buy_account", configSettings.getString("v2_buy_account"));
            socialLinks.put("forget_password", configSettings.getString("v2_forget_password"));
            ((DelayedLaunchRunnable) holder).activity.appConfig.configPrefs.edit().putString("socials_links", new JSONObject(socialLinks).toString()).apply();
            // A missing reload time defaults to "0", which stores a reload time of 0 below.
            String reloadTime = configSettings.optString("v2_reload_time", "0");
            ((DelayedLaunchRunnable) holder).activity.appConfig.userPrefs.edit().putString("global_message", configSettings.optString("global_message", "")).apply();
            ((DelayedLaunchRunnable) holder).activity.appConfig.configPrefs.edit().putString("renew_url", configSettings.getString("v2_renew_url")).apply();

            // OK and FirstUse both cache the full response, apply it, set the reload time and
            // continue startup, but only OK stores the three expiry values. Any status not matched
            // below also continues startup.
            if (status.equals("OK") || status.equals("FirstUse")) {
                if (status.equals("OK")) {
                    ((DelayedLaunchRunnable) holder).activity.appConfig.userPrefs.edit().putString("expire_data", userInfo.getString("ExpiryDate")).apply();
                    ((DelayedLaunchRunnable) holder).activity.appConfig.userPrefs.edit().putString("expire_data_persian", userInfo.getString("ExpiryDatePersian")).apply();
                    ((DelayedLaunchRunnable) holder).activity.appConfig.userPrefs.edit().putInt("expire_sec", userInfo.getInt("ExpireSec")).apply();
                }
                ((DelayedLaunchRunnable) holder).activity.appConfig.setServerDataCache(result);
                Utils.applyServerData(((DelayedLaunchRunnable) holder).activity, ((DelayedLaunchRunnable) holder).activity.appConfig);
                // A non-zero value is an offset added to currentTimeSeconds(). Example: "300"
                // stores now plus 300, while "0" stores 0.
                if (!reloadTime.equals("0")) {
                    ((DelayedLaunchRunnable) holder).activity.appConfig.setReloadTime(Utils.currentTimeSeconds() + Integer.valueOf(reloadTime).intValue());
                } else {
                    ((DelayedLaunchRunnable) holder).activity.appConfig.setReloadTime(0L);
                }
                ((DelayedLaunchRunnable) holder).activity.continueStartup();
            } else if (status.equals("app_locked")) {
                ((DelayedLaunchRunnable) holder).activity.runOnUiThread(new ConnectRetryTask(this, 0));
            } else if (status.equals("update")) {
                // The update URL and hash go into static AppConfig fields, and the hash is also
                // saved to preferences, before UpdateActivity is launched.
                com.velnerix.parsvpnpublic.AppConfig.updateUrl = configSettings.getString("v2_update_url");
                com.velnerix.parsvpnpublic.AppConfig.updateFileHash = configSettings.getString("v2_update_hash");
                ((DelayedLaunchRunnable) holder).activity.appConfig.configPrefs.edit().putString("update_file_hash", com.velnerix.parsvpnpublic.AppConfig.updateFileHash).apply();
                SplashScreenActivity splash = ((DelayedLaunchRunnable) holder).activity;
                splash.getClass();
                Intent updateIntent = new Intent(splash, UpdateActivity.class);
                updateIntent.addFlags(67108864);
                splash.startActivity(updateIntent);
                splash.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                // Finishing the splash activity removes it from the back stack once the next
                // screen starts.
                splash.finish();
            } else if (status.equals("Expired") || status.equals("Locked") || status.equals("Wrong")) {
                // These three statuses wipe the stored user data and send the user to the login
                // screen.
                Utils.clearUserData(((DelayedLaunchRunnable) holder).activity);
                SplashScreenActivity splash = ((DelayedLaunchRunnable) holder).activity;
                splash.getClass();
                Intent loginIntent = new Intent(splash, LoginActivity.class);
                loginIntent.addFlags(67108864);
                splash.startActivity(loginIntent);
                splash.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                splash.finish();
            } else {
                ((DelayedLaunchRunnable) holder).activity.continueStartup();
            }
        } catch (JSONException e) {
            // Only JSONException is caught; it is logged and nothing else runs.
            Log.e("sample_SplashScreenActivity", "JSONException: " + e.toString());
        }
    }

    @Override
    public void onComplete() {
        // Kinds 8 to 11 do nothing. Kind 12 expects a SplashScreenActivity target, and every other
        // kind a ConnectRetryTask whose state's target is a DelayedLaunchRunnable. Both of those
        // paths call finishAffinity on the activity and then end the process with System.exit(0).
        switch (this.kind) {

            case 8:
            case 9:
            case 10:
            case 11:
                return;

            case 12:
                ((SplashScreenActivity) this.target).finishAffinity();
                System.exit(0);
                return;

            default:
                ((DelayedLaunchRunnable) ((ConnectRetryTask) this.target).state.target).activity.finishAffinity();
                System.exit(0);
        }
    }

    @Override
    public void f() {
    }

    @Override
    public void onHttpFailure(IOException error) {
        ((com.velnerix.parsvpnpublic.ResponseCallback) this.target).onFailure(error);
    }

    @Override
    public void onHttpResponse(http.HttpResponse response) throws IOException {
        // Any 2xx code counts as success. Example: 204 passes, while 304 is reported as a failure
        // with the response in the message.
        boolean isSuccess = 200 <= response.code && response.code < 300;
        com.velnerix.parsvpnpublic.ResponseCallback callback = (com.velnerix.parsvpnpublic.ResponseCallback) this.target;
        if (!isSuccess) {
            callback.onFailure(new IOException("Unexpected code " + response));
            return;
        }

        http.HttpBody body = response.body;
        // The body is cast to SourceBody so its byte source can be read directly.
        bytes.ByteSource source = ((SourceBody) body).source;
        String resultData;
        try {
            // The charset comes from BodyUtil.readBomCharset, given the source and the body's
            // declared charset.
            resultData = source.readString(httputil.BodyUtil.readBomCharset(source, body.charset()));
        } catch (Throwable err) {
            // On a read error the source is closed with that error attached, and the error then
            // propagates to the caller.
            try {
                throw err;
            } finally {
                kotlin.io.CloseableKt.closeFinally(source, err);
            }
        }
        // On the normal path the source is closed once the whole string has been read.
        kotlin.io.CloseableKt.closeFinally(source, null);
        // The body text goes to onStatus, not onSuccess, so the target decides how to use it.
        callback.onStatus(resultData);
    }

    @Override
    public void onSearchTextChanged(String query) {
        ChooseServer chooseServer = (ChooseServer) this.target;
        ArrayList<com.velnerix.parsvpnpublic.ServerItem> filtered = new ArrayList<>();
        for (com.velnerix.parsvpnpublic.ServerItem entry : (ArrayList<com.velnerix.parsvpnpublic.ServerItem>) chooseServer.servers) {
            // target must be a ChooseServer. The match is a case-insensitive substring test on the
            // name, so an empty query keeps every server.
            if (entry.name.toLowerCase().contains(query.toLowerCase())) {
                filtered.add(entry);
            }
        }
        // The not-found message is visible only when no server matches.
        chooseServer.notfoundMessage.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        com.velnerix.parsvpnpublic.ServerAdapter adapter = chooseServer.adapter;
        // The adapter's list is replaced with the filtered list before notifyDataSetChanged
        // redraws it.
        adapter.servers = filtered;
        adapter.notifyDataSetChanged();
    }

    // ══════════════════════════════════════════════════════════════════════════════════════
    // V2RayVPNServiceSupportsSet implementation
    // ══════════════════════════════════════════════════════════════════════════════════════

    @Override
    public long prepare() {
        // Returns 0 without doing any preparation.
        return 0;
    }

    @Override
    public boolean protect(long socket) {
        // target must be a core.CoreController. With a service attached, the socket handle is
        // narrowed to int and passed to the service's protect(); without one, true is returned and
        // nothing is protected.
        if (((core.CoreController) this.target).service != null) {
            return ((V2rayVPNService) ((core.CoreController) this.target).service).protect((int) socket);
        }
        return true;
    }

    @Override
    public long onEmitStatus(long code, String message) {
        // Status reports are ignored and 0 is returned.
        return 0;
    }

    @Override
    public long setup(String configStr) {
        // state becomes RUNNING before setupTunnel() is called, and 0 is returned even when no service is
        // attached.
        if (((core.CoreController) this.target).service != null) {
            try {
                ((core.CoreController) this.target).state = corestate.CoreState.RUNNING;
                ((V2rayVPNService) ((core.CoreController) this.target).service).setupTunnel();
                return 0;
            } catch (Exception e) {
                // A failed tunnel setup is logged and returns -1, while state stays RUNNING.
                Log.d(core.CoreController.class.getSimpleName(), "setupFailed => ", e);
                return -1;
            }
        }
        return 0;
    }

    @Override
    public long shutdown() {
        try {
            // -1 signals no service or a failed stop. The service is cleared only after shutdownTunnel()
            // returns normally.
            if (((core.CoreController) this.target).service == null) {
                Log.d(core.CoreController.class.getSimpleName(), "shutdown => can`t find initialed service.");
                return -1;
            }
            ((V2rayVPNService) ((core.CoreController) this.target).service).shutdownTunnel();
            ((core.CoreController) this.target).service = null;
        } catch (Exception e) {
            Log.d(core.CoreController.class.getSimpleName(), "shutdown =>", e);
            return -1;
        }
        return 0;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 2:
                // Kind 2 reports the wrapped Field's own text; other kinds use the default object
                // text.
                return ((Field) this.target).toString();
            default:
                return super.toString();
        }
    }

    @Override
    public Object construct() {
        // target must be a Constructor that takes no arguments.
        Constructor<?> ctor = (Constructor<?>) this.target;
        try {
            return ctor.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke constructor '" + com.google.gson.internal.reflect.ReflectionHelper.constructorToString(ctor) + "' with no args", e);
        } catch (InvocationTargetException e) {
            // The constructor's own exception, rather than the reflection wrapper, becomes the
            // cause.
            throw new RuntimeException("Failed to invoke constructor '" + com.google.gson.internal.reflect.ReflectionHelper.constructorToString(ctor) + "' with no args", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════════════
    // Collection / helper methods
    // ══════════════════════════════════════════════════════════════════════════════════════

    public static void checkState(boolean expression) {
        // Throws without a message, so a failed check in getIncludedRanges carries no detail.
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public Vector getIncludedRanges() {
        // The queue yields ranges in IpRange's natural order. The loop keeps one current range and
        // compares it with each next range, adding current to resolved once the next range no
        // longer overlaps it or the queue is empty.
        PriorityQueue queue = new PriorityQueue((TreeSet) this.target);
        TreeSet resolved = new TreeSet();
        routing.IpRange current = (routing.IpRange) queue.poll();

        if (current != null) {
            while (current != null) {
                routing.IpRange next = (routing.IpRange) queue.poll();
                // Overlap test: next starts at or before current's last address.
                if (next != null && current.lastAddress().compareTo(next.firstAddress()) != -1) {
                    // This branch treats current as the shorter-prefix block that fully contains
                    // next; the checks below throw if that does not hold.
                    if (!current.firstAddress().equals(next.firstAddress()) || current.prefixLength < next.prefixLength) {
                        checkState(current.prefixLength < next.prefixLength);
                        checkState(next.firstAddress().compareTo(current.firstAddress()) == 1);
                        checkState(current.lastAddress().compareTo(next.lastAddress()) != -1);

                        // Same flag: next adds nothing, so it is dropped and current is compared
                        // with the following range.
                        if (current.included == next.included) continue;

                        // Different flags: current is split. Its upper half is requeued unless it
                        // is exactly next, next is requeued, and the lower half becomes current,
                        // so the conflicting blocks are compared again at a finer size.
                        routing.IpRange[] halves = current.split();
                        if (halves[1].prefixLength == next.prefixLength) {
                            checkState(halves[1].firstAddress().equals(next.firstAddress()));
                            checkState(halves[1].lastAddress().equals(current.lastAddress()));
                        } else {
                            queue.add(halves[1]);
                        }

                        queue.add(next);
                        current = halves[0];
                        continue;
                    }
                    // Same start, and current is no wider than next: with different flags, next is
                    // split instead, and its halves are requeued unless a half is already queued
                    // or the lower half is identical to current.
                    if (current.included != next.included) {
                        routing.IpRange[] halves = next.split();

                        if (!queue.contains(halves[1])) {
                            queue.add(halves[1]);
                        }

                        if (halves[0].lastAddress().equals(current.lastAddress())) {
                            checkState(halves[0].prefixLength == current.prefixLength);
                        } else if (!queue.contains(halves[0])) {
                            queue.add(halves[0]);
                        }
                        continue;
                    }
                } else {
                    // No overlap, or the queue is empty: current is final.
                    resolved.add(current);
                }
                // After an overlap with the same start and the same flag, current is discarded
                // here in favour of next.
                current = next;
            }
        }

        // Only ranges marked included are returned, in resolved's sorted order.
        Vector result = new Vector();
        for (routing.IpRange range : (TreeSet<routing.IpRange>) resolved) {
            if (!range.included) continue;
            result.add(range);
        }
        return result;
    }

    public Vector getRanges(boolean included) {
        Vector result = new Vector();
        // Returns the stored ranges whose included flag equals the argument, in TreeSet order,
        // without merging overlaps.
        for (routing.IpRange range : (TreeSet<routing.IpRange>) this.target) {
            if (range.included == included) {
                result.add(range);
            }
        }
        return result;
    }
}
