/*
 * Keeps the Application object and the most recently resumed activity in static fields, so any
 * code can reach a Context, the app's private shared preferences and the foreground activity.
 * Lifecycle callbacks registered in the constructor set the current activity on resume and clear
 * it on stop. onCreate initializes the styler, the schema module and the Bluetooth gateway, then
 * starts the gateway; onTerminate stops it before the framework's own teardown. Helpers draw the
 * current activity's content into a bitmap and send update broadcasts so each stored switch and
 * scenario widget redraws.
 */
package ch.landazo.btswitch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ch.landazo.btswitch.addons.widgets.ScenarioWidgetProvider;
import ch.landazo.btswitch.addons.widgets.SwitchWidgetProvider;
import ch.landazo.btswitch.models.SchemaModule;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.views.Styler;

import io.realm.Realm;

public class MyApp extends Application {
    public static final String TAG = "MyApp";

    /**
     * Keys in the preferences returned by getSharedPreferences; SplashActivity reads
     * PREF_FIRST_BOOT_DONE to choose between the walkthrough and the main screen.
     */
    public static final String PREF_FIRST_BOOT_DONE = "firstBootDone";
    public static final String PREF_INVALID_TIMERS_AFTER_UPDATE = "invalidTimersAfterUpdate";

    private static MyApp instance;
    private static Activity currentActivity;

    public MyApp() {
        // Set in the constructor rather than in onCreate, so getContext returns this object as
        // soon as the Application exists, including during the initializers run from onCreate.
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                // Cleared on stop rather than on pause, so a paused but still visible activity
                // remains current until it stops; an activity that stops after the next one resumed
                // leaves that one current.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static Context getContext() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static SharedPreferences getSharedPreferences() {
        return instance.getSharedPreferences(instance.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Takes a screenshot of the currently resumed activity.
     * @return The content of [android.R.id.content] drawn into a bitmap
     */
    public static Bitmap getScreenshot() {
        // Precondition: an activity must have been resumed and not yet stopped.
        if (currentActivity == null) {
            throw new RuntimeException("No current activity registered to take screenshot from");
        }
        View view = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);

        // The bitmap takes the view's laid-out size at 4 bytes per pixel, so a 1080 x 1920 content
        // view needs about 8.3 MB. A view not yet laid out has size 0, and Bitmap.createBitmap
        // rejects that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    public static void updateAllWidgets() {
        // The Realm instance is opened and closed within this call. Each broadcast carries the ids
        // of one widget type, so each provider refreshes only its own widgets.
        Realm realm = Realm.getDefaultInstance();
        int widgetIds[] = Widget.getAllSwitchWidgetIds(realm);
        Intent updateIntent = SwitchWidgetProvider.createUpdateBroadcast(getContext(), widgetIds);
        getContext().sendBroadcast(updateIntent);
        widgetIds = Widget.getAllScenarioWidgetIds(realm);
        updateIntent = ScenarioWidgetProvider.createUpdateBroadcast(getContext(), widgetIds);
        getContext().sendBroadcast(updateIntent);
        realm.close();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "onCreate()");

        Styler.initialize();
        SchemaModule.initalize(this);
        BTGateway.initialize(this);

        BTGateway.getInstance().start(this);
    }

    @Override
    public void onTerminate() {
        Log.v(TAG, "onTerminate()");

        BTGateway.getInstance().stop(this);

        super.onTerminate();
    }
}
