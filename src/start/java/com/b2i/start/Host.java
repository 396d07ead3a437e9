package com.b2i.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.ammarptn.gdriverest.DriveServiceHelper;
import com.b2i.biiCADoFree.MainActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.onedrive.sdk.extensions.OneDriveClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.DriveServer;
import standin.GoogleSignInStandIn;

/**
 * The app as Android starts it under Robolectric, with the stand-ins for the outside services,
 * and the page's part: calls reach the plugins as PluginManager.exec hands them on.
 */
public class Host {

    private static final long TIMEOUT_MS = 30000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final DriveServer driveServer;

    /** Starts MainActivity, opened with a VIEW intent for url unless it is null. */
    public Host(String url) throws Exception {
        File standIns = Files.createTempDirectory("standins").toFile();
        driveServer = DriveServer.start(new File(standIns, "drive"));
        System.setProperty(DriveServiceHelper.ROOT_URL_SETTING, driveServer.rootUrl());
        System.setProperty(OneDriveClient.ROOT_SETTING, new File(standIns, "onedrive").getPath());

        // Google's sign-in keeps its store in static fields that Robolectric does not reset.
        ReflectionHelpers.setStaticField(zbn.class, "zbd", null);
        ReflectionHelpers.setStaticField(Storage.class, "zab", null);

        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        nameNetworks();
    }

    /** Names the device's networks as Android does (Robolectric's have no names). */
    private void nameNetworks() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName",
                    network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Delivers a VIEW intent for url to the running activity, as when the app is opened again. */
    public void open(String url) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Runs one call as PluginManager.exec does and waits for its first result. */
    public PluginResult call(String service, String action, String rawArgs) throws InterruptedException {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        if (plugin == null) {
            return new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
        }
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callbackContext = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                synchronized (result) {
                    if (result[0] == null) result[0] = pluginResult;
                }
            }
        };
        try {
            if (!plugin.execute(action, rawArgs, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        answerSignIn();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (result) {
                if (result[0] != null) return result[0];
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return new PluginResult(PluginResult.Status.NO_RESULT);
    }

    /** Lets the sign-in stand-in answer Google's sign-in, if a call started it. */
    private void answerSignIn() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null && GoogleSignInStandIn.answers(started.intent)) {
            shadow.receiveResult(started.intent, Activity.RESULT_OK, GoogleSignInStandIn.answer(activity));
        }
    }

    /** Runs one call and gives its result as the start prints it. */
    public String run(String service, String action, String rawArgs) throws InterruptedException {
        return format(call(service, action, rawArgs));
    }

    /** The status name, a space and the message: a string as it is, JSON compact. */
    public static String format(PluginResult result) {
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                ? result.getStrMessage() : result.getMessage();
        return PluginResult.Status.values()[result.getStatus()].name() + " " + message;
    }

    public void close() {
        driveServer.stop();
    }
}
