/*
 * Helpers shared by the click tests. They set up the SDK and the reported network, and request an
 * ad through AdController with a listener that fills lists the caller passes in. They then click
 * the ad and act out the Android side around it: installed packages, the package-added broadcast,
 * notifications and their actions, dialog content and started activities. Most helpers work on
 * Robolectric's application and its shadows, so installed packages and queued started intents
 * carry over from call to call within one test.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.listeners.AdStateChangListener;
import com.obtatec.ad.sdkbase.core.adproxy.AdController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** An ad from the stand-in clicked through AdController, and the Android parts around it. */
public final class ClickFlow {
    /**
     * Package of the demo app that installDemoApp registers. Tests check launch intents against
     * it.
     */
    public static final String PKG = "com.obtatec.demoapp";
    /**
     * APK URL on the test server. DownLoadManager items and notifications are looked up by this
     * URL.
     */
    public static final String APK = "http://ads-test.example/app/demo.apk";

    private ClickFlow() {
    }

    public static Context init(boolean wifi) {
        Context app = TestSupport.initSdk();
        network(wifi);
        return app;
    }

    /**
     * Makes ConnectivityManager report a connected network. For wifi that is TYPE_WIFI with
     * subtype 0, otherwise TYPE_MOBILE with subtype LTE. Tests call it again later to switch
     * networks before sending a connectivity broadcast.
     */
    public static void network(boolean wifi) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                wifi ? 0 : TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Asks the stand-in for the slot's ad through AdController as a banner does; ads and error codes go to the lists. */
    public static AdController request(Context context, String slot, List<AbsAd.Ad> ads, List<Integer> errors) {
        // The listener appends reached ads and error codes to the caller's lists and ignores
        // onStart. Callers pass concurrent lists and poll them while results come in.
        AdController controller = new AdController(context, slot, new AdStateChangListener() {
            public void onAdReach(List<AbsAd.Ad> reached, boolean hasMore) {
                ads.addAll(reached);
            }

            public void onAdError(String msg, int code, boolean hasMore) {
                errors.add(code);
            }

            public void onStart() {
            }
        });
        // Asks for one 320 by 50 ad with the last argument false. The answer comes later through
        // the listener.
        controller.requestAd(1, new int[] {320, 50}, false);
        return controller;
    }

    /** Asks the stand-in for the slot's ad and clicks it. */
    public static AbsAd.Ad click(Activity activity, String slot, List<Integer> states) {
        List<AbsAd.Ad> ads = new CopyOnWriteArrayList<>();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        AdController controller = request(activity, slot, ads, errors);
        // Waits for either an ad or an error. If no ad came, the test fails with the slot name and
        // its error codes instead of an index error.
        TestSupport.waitFor(() -> !ads.isEmpty() || !errors.isEmpty());
        assertFalse(slot + " errors " + errors, ads.isEmpty());
        // states::add turns the list into the callback that records each state code, and null
        // passes no callback at all.
        controller.clickAd(ads.get(0), states == null ? null : states::add);
        return ads.get(0);
    }

    /** Installs the demo app with its launcher and demoapp://open activity. */
    public static void installDemoApp() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(PKG, PKG + ".MainActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        // ApplicationInfo is filled in as well, with the same package name as the PackageInfo.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The main activity gets two filters: a launcher entry for opening the app, and a VIEW
        // filter on the demoapp scheme for the deep link.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addDataScheme("demoapp");
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, link);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What Android sends once the installer has put the package on. */
    public static void packageAdded() {
        // The package is installed before the broadcast, so receivers of ACTION_PACKAGE_ADDED
        // already find it.
        installDemoApp();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG));
        RuntimeEnvironment.getApplication().sendBroadcast(added);
    }

    public static Notification notification(String url) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the URL's hashCode with the sign bit cleared, so it is never
        // negative. For example, a hash of -5 (0xFFFFFFFB) becomes 2147483643. It must equal the
        // id the SDK posts with.
        return shadowOf(nm).getNotification(url.hashCode() & 0x7fffffff);
    }

    /** Taps the notification's action with this title; null when it has none. */
    public static boolean tapAction(String url, String title) {
        // Returns false when there is no notification, no actions, or no action with exactly this
        // title. Otherwise it sends the first matching action's PendingIntent and returns true.
        Notification n = notification(url);
        if (n == null || n.actions == null) {
            return false;
        }
        for (Notification.Action action : n.actions) {
            if (title.equals(String.valueOf(action.title))) {
                try {
                    action.actionIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                return true;
            }
        }
        return false;
    }

    public static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /**
     * Takes the next started-activity intent off Robolectric's queue, or returns null when none is
     * left. Each launch is therefore seen only once.
     */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
