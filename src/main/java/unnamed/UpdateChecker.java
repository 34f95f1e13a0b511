/*
 * Fetches a JSON update config once per init call on a named background thread, then posts the
 * parsed object, or null, to the main looper. On the main thread, report first shows any message,
 * through the listener or a Toast. It then either opens the update url and asks the listener to
 * finish the activity, or signals completion. Every outcome, fetch and parse failures included,
 * ends in exactly one of finishActivity or onUpdateCheckCompleted. setActivity only chooses which
 * context starts the update intent.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mivino.applibrary.OkHttp.BaseOkHttpItem;
import com.mivino.applibrary.OkHttp.BaseOkHttpOperation;

import org.json.JSONObject;

import tr.com.turkcellteknoloji.turkcellupdater.Message;

/**
 * Reads the update config, JSON {"versionCode", "forceUpdate", "url", "message"}, off the UI
 * thread and reports the outcome to the listener on the UI thread.
 */
public class UpdateChecker {

    public interface Listener {
        void finishActivity();

        boolean handleUpdateMessage(Message message);

        void onUpdateCheckCompleted();
    }

    private final String configUrl;
    /**
     * Bound to the main looper, so report and every listener call run on the UI thread, whatever
     * thread called init.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private Listener listener;

    public UpdateChecker(String configUrl) {
        this.configUrl = configUrl;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init(final Context context, Listener listener) {
        // Replaces any listener set earlier; a listener has to be set by the time report runs.
        this.listener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject config = null;
                // retries 0 means a single attempt; any status other than 200 skips parsing.
                BaseOkHttpItem item = BaseOkHttpOperation.getResponse(configUrl, 0);
                try {
                    if (item.responseStatus == 200)
                        config = new JSONObject(item.response);
                } catch (Exception e) {
                    // A body that is not a JSON object is treated like a failed fetch.
                    config = null;
                }
                final JSONObject result = config;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(context, result);
                    }
                });
            }
        }, "UpdateChecker").start();
    }

    private void report(Context context, JSONObject config) {
        if (config == null) {
            listener.onUpdateCheckCompleted();
            return;
        }
        // A missing message key gives "", so nothing is shown.
        String text = config.optString("message", "");
        if (!text.isEmpty()) {
            Message message = new Message(text);
            // The listener returns true when it shows the message itself; false falls back to a
            // Toast of message.description.
            if (!listener.handleUpdateMessage(message))
                Toast.makeText(context, message.description, Toast.LENGTH_LONG).show();
        }
        String url = config.optString("url", "");
        // All three must hold: forceUpdate is true, versionCode is above the installed one, and a
        // url is present. For example, 12 against an installed 11 opens the url, while 11 against
        // 11 only completes.
        if (config.optBoolean("forceUpdate") && config.optInt("versionCode") > installedVersionCode(context) && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK allows a non-activity context to start the intent when no activity was set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            (activity != null ? activity : context).startActivity(intent);
            listener.finishActivity();
        } else {
            listener.onUpdateCheckCompleted();
        }
    }

    private static int installedVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as version 0, so any positive versionCode is newer.
            return 0;
        }
    }
}
