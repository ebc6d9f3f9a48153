/*
 * Provider for a one-button scenario widget. Each widget shows a scenario's name and a play button
 * whose tap sends a run-scenario broadcast through WidgetActionHandler. The scenario comes from
 * the scenario id in the widget's Widget record. If that no longer resolves, the widget shows its
 * inactive button group with a "deleted" message. createUpdateBroadcast lets other code, such as
 * the settings activity, trigger a redraw of chosen widget ids.
 */
package ch.landazo.btswitch.addons.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.widgets.Widget;

import io.realm.Realm;

public class ScenarioWidgetProvider extends AbstractWidgetProvider {
    private static final String TAG = "ScenarioWidgetProvider";

    /**
     * Targets this provider explicitly with the standard update action, so AppWidgetProvider
     * routes it to onUpdate for just the given ids.
     */
    public static Intent createUpdateBroadcast(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, ScenarioWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return intent;
    }

    @Override
    public RemoteViews viewsForAppUpdate(Context context, AppWidgetManager appWidgetManager) {
        // activeButtons and inactiveButtons are always toggled as a pair, so exactly one group is
        // visible.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_scenario);
        views.setTextViewText(R.id.label, context.getResources().getString(R.string.run_app_to_migrate_first));
        views.setViewVisibility(R.id.activeButtons, View.GONE);
        views.setViewVisibility(R.id.inactiveButtons, View.VISIBLE);
        return views;
    }

    public RemoteViews setupWidgetViews(Context context, AppWidgetManager appWidgetManager, Widget currentWidget, Realm realm) {

        Log.v(TAG, "widgetId = " + currentWidget.getWidgetId());

        // getAppWidgetOptions exists only from API level 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(currentWidget.getWidgetId());
            int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int cellCount = getCellsForSize(minWidth);
        }

        Settings settings = Settings.getInstance(realm);

        // getById may return null here, which selects the inactive layout below.
        Scenario scenario = Scenario.getById(currentWidget.getScenarioId(), realm);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_scenario);
        if (scenario == null) {
            views.setTextViewText(R.id.label, context.getResources().getString(R.string.widget_scenario_deleted));
            views.setViewVisibility(R.id.activeButtons, View.GONE);
            views.setViewVisibility(R.id.inactiveButtons, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.activeButtons, View.VISIBLE);
            views.setViewVisibility(R.id.inactiveButtons, View.GONE);
            views.setTextViewText(R.id.label, scenario.getName());
            // "gly-play" carries an icon-font prefix, so getIconicsBitmap draws it as an icon
            // tinted with ButtonTextColor rather than as text.
            Bitmap bitmap = getIconicsBitmap(context, "gly-play", context.getResources().getColor(R.color.ButtonTextColor));
            views.setImageViewBitmap(R.id.action_run, bitmap);
            // Only the widget id goes into the pending intent, not the scenario id.
            views.setOnClickPendingIntent(R.id.action_run, WidgetActionHandler.pendingRunScenarioBroadcast(context, currentWidget.getWidgetId()));
        }

        return views;
    }

}
