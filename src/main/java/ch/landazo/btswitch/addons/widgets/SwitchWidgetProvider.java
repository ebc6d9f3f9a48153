/*
 * Builds the RemoteViews for a home-screen switch widget from its stored Widget record and the
 * Module it points to. setupWidgetViews reads the widget's width, looks up the module, and then
 * either shows the inactive button group with a module-deleted message or fills in the label and
 * icon buttons. Each visible button is wired to a PendingIntent from WidgetActionHandler. Dim
 * buttons appear only for dimmable modules on widgets at least three cells wide. viewsForAppUpdate
 * returns a fixed inactive layout that asks the user to run the app first.
 */
package ch.landazo.btswitch.addons.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.widgets.Widget;

import io.realm.Realm;

public class SwitchWidgetProvider extends AbstractWidgetProvider {
    private static final String TAG = "SwitchWidgetProvider";

    /**
     * Builds an explicit APPWIDGET_UPDATE broadcast aimed at this provider for the given ids; the
     * settings activity sends it after saving a Widget so the new widget gets drawn.
     */
    public static Intent createUpdateBroadcast(Context context, int[] appWidgetIds) {
        Intent i = new Intent(context, SwitchWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        return i;
    }

    /**
     * Returns a layout with no module data: only the inactive button group is shown and the label
     * carries the run-app-to-migrate-first string, so no click intents are attached.
     */
    @Override
    public RemoteViews viewsForAppUpdate(Context context, AppWidgetManager appWidgetManager) {
        RemoteViews views;

        views = new RemoteViews(context.getPackageName(), R.layout.widget_switch);
        views.setTextViewText(R.id.label, context.getResources().getString(R.string.run_app_to_migrate_first));
        views.setViewVisibility(R.id.activeButtons, View.GONE);
        views.setViewVisibility(R.id.inactiveButtons, View.VISIBLE);

        return views;
    }

    /**
     * One layout resource serves both cases, and the visibility of the activeButtons and
     * inactiveButtons groups decides which one the user sees, so each branch must set both groups.
     */
    @Override
    public RemoteViews setupWidgetViews(Context context, AppWidgetManager appWidgetManager, Widget widget, Realm realm) {
        int widgetId = widget.getWidgetId();
        RemoteViews views;
        // The default of three cells applies when the width options cannot be read, so older
        // platforms still show the dim buttons.
        int widthCells = 3;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
            // "appWidgetMinWidth" is the AppWidgetManager options key for the current minimum
            // width in dp; getCellsForSize turns that width into a cell count.
            int widgetWidth = widgetOptions.getInt("appWidgetMinWidth");

            widthCells = getCellsForSize(widgetWidth);
        }

        Settings.getInstance(realm);
        Module module = Module.getById(widget.getModuleId(), realm);

        views = new RemoteViews(context.getPackageName(), R.layout.widget_switch);

        if (module == null) {
            views.setTextViewText(R.id.label, context.getResources().getString(R.string.widget_module_deleted));
            views.setViewVisibility(R.id.activeButtons, View.GONE);
            views.setViewVisibility(R.id.inactiveButtons, View.VISIBLE);

        } else {
            views.setViewVisibility(R.id.activeButtons, View.VISIBLE);
            views.setViewVisibility(R.id.inactiveButtons, View.GONE);

            // widthCells > 2 means three or more cells, so a two-cell dimmable widget hides both
            // dim buttons; the same test guards the icon and intent setup further down, so a dim
            // button is shown only when it also gets a click intent.
            if (module.isDimmable() && widthCells > 2) {
                views.setViewVisibility(R.id.btnDimUp, View.VISIBLE);
                views.setViewVisibility(R.id.btnDimDown, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.btnDimUp, View.GONE);
                views.setViewVisibility(R.id.btnDimDown, View.GONE);
            }

            views.setTextViewText(R.id.label, module.getLabel());

            Bitmap bm;

            // An empty on label hides the on button; otherwise the braces are stripped, so a label
            // stored as {name} is passed to getIconicsBitmap as name.
            if (module.getOnLabel().length() == 0) {
                views.setViewVisibility(R.id.btnOn, View.GONE);
            } else {
                views.setViewVisibility(R.id.btnOn, View.VISIBLE);

                bm = getIconicsBitmap(
                        context,
                        module.getOnLabel().replace("{", "").replace("}", ""),
                        context.getResources().getColor(R.color.ButtonTextColor));

                views.setImageViewBitmap(R.id.btnOn, bm);
                // Every button intent uses the widget id as its request code, but the four intents
                // differ in action, so they stay separate PendingIntents instead of replacing each
                // other.
                views.setOnClickPendingIntent(
                        R.id.btnOn,
                        WidgetActionHandler.pendingSwitchOnBroadcast(context, widget.getWidgetId())
                );
            }

            if (module.getOffLabel().length() == 0) {
                views.setViewVisibility(R.id.btnOff, View.GONE);
            } else {
                views.setViewVisibility(R.id.btnOff, View.VISIBLE);

                bm = getIconicsBitmap(
                        context,
                        module.getOffLabel().replace("{", "").replace("}", ""),
                        context.getResources().getColor(R.color.ButtonTextColor));

                views.setImageViewBitmap(R.id.btnOff, bm);
                views.setOnClickPendingIntent(
                        R.id.btnOff,
                        WidgetActionHandler.pendingSwitchOffBroadcast(context, widget.getWidgetId())
                );
            }

            if (module.isDimmable() && widthCells > 2) {
                bm = getIconicsBitmap(
                        context,
                        "gly-plus",
                        context.getResources().getColor(R.color.ButtonTextColor));
                views.setImageViewBitmap(R.id.btnDimUp, bm);
                views.setOnClickPendingIntent(
                        R.id.btnDimUp,
                        WidgetActionHandler.pendingDimUpBroadcast(context, widget.getWidgetId())
                );

                bm = getIconicsBitmap(
                        context,
                        "gly-minus",
                        context.getResources().getColor(R.color.ButtonTextColor));
                views.setImageViewBitmap(R.id.btnDimDown, bm);
                views.setOnClickPendingIntent(
                        R.id.btnDimDown,
                        WidgetActionHandler.pendingDimDownBroadcast(context, widget.getWidgetId())
                );
            }
        }

        return views;
    }
}
