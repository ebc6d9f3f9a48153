/*
 * Base for home-screen widget providers that keep per-widget data in Realm and leave the layout to
 * subclasses. On update it first compares the file migration versions and then opens Realm. If
 * either shows a pending migration, every requested widget gets the subclass's placeholder views
 * from viewsForAppUpdate. Otherwise each widget id that has a stored Widget record is redrawn
 * through setupWidgetViews. onDeleted removes the records of removed widgets in one transaction,
 * and the two static helpers serve subclasses.
 */
package ch.landazo.btswitch.addons.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.RemoteViews;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.migration.MigrationManager.MigrationNeededException;
import ch.landazo.btswitch.models.widgets.Widget;

import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.IconicsDrawable;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;

public abstract class AbstractWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "AbstractWidget";

    /**
     * Finds the smallest n ≥ 2 with 70n − 30 ≥ size and returns n − 1. Example: size 110 stops at
     * n=2 (110 < 110 is false) and gives 1. Size 180 passes n=2 (110 < 180), stops at n=3 (180 <
     * 180 is false) and gives 2. Any size up to 110, including zero or negative, gives 1.
     */
    protected static int getCellsForSize(int size) {
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }

    /**
     * Called with an open Realm that the caller closes afterwards, so implementations must not
     * keep Realm objects past the call.
     */
    public abstract RemoteViews setupWidgetViews(Context context, AppWidgetManager appWidgetManager, Widget currentWidget, Realm realm);

    /**
     * Builds placeholder views for while a data migration is outstanding, and receives no Realm.
     */
    public abstract RemoteViews viewsForAppUpdate(Context context, AppWidgetManager appWidgetManager);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            MigrationManager.FileMigrationSettings fileMigrationSettings = new MigrationManager.FileMigrationSettings(context);
            // When the file-based version is behind the maximum, Realm is never opened and the
            // placeholder branch is taken directly.
            if (fileMigrationSettings.getCurrentVersion() < fileMigrationSettings.getMaximumVersion()) {
                throw new MigrationNeededException();
            }
            try {
                Realm realm = Realm.getDefaultInstance();

                for (int appWidgetId : appWidgetIds) {
                    Widget currentWidget = Widget.find(appWidgetId, realm);
                    // Ids with no stored Widget record, such as one whose settings screen has not
                    // yet saved, keep their current views.
                    if (currentWidget != null) {
                        RemoteViews views = setupWidgetViews(context, appWidgetManager, currentWidget, realm);
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                }

                realm.close();
            } catch (RealmMigrationNeededException e) {
                // Realm's own migration error is rethrown as the same MigrationNeededException, so
                // both kinds of pending migration reach one placeholder branch.
                throw new MigrationNeededException();
            }
        } catch (MigrationNeededException e) {
            for (int i = 0, N1 = appWidgetIds.length; i < N1; i++) {
                int appWidgetId = appWidgetIds[i];
                // The placeholder views do not depend on the id but are rebuilt for each one.
                RemoteViews views = viewsForAppUpdate(context, appWidgetManager);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // On a pending migration the resize is ignored and the widget keeps its current views.
        try {
            Realm realm = Realm.getDefaultInstance();

            Widget currentWidget = Widget.find(appWidgetId, realm);
            if (currentWidget != null) {
                RemoteViews views = setupWidgetViews(context, appWidgetManager, currentWidget, realm);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            realm.close();
        } catch (RealmMigrationNeededException e) {
            // never mind!
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        try {
            Realm realm = Realm.getDefaultInstance();
            // All removals share one write transaction, and ids without a record are skipped.
            realm.beginTransaction();
            for (int appWidgedId : appWidgetIds) {
                Widget currentWidget = Widget.find(appWidgedId, realm);
                if (currentWidget != null) {
                    currentWidget.removeFromRealm();
                }
            }
            realm.commitTransaction();
            realm.close();
        } catch (RealmMigrationNeededException e) {
            // that's OK!
        }
    }

    /**
     * Renders either an icon name or literal text to a bitmap. A string longer than three
     * characters whose first three characters name a registered Iconics font (for example
     * "gly-play" with prefix "gly") is drawn as an icon sized to widget_button_textsize. Anything
     * else is drawn as text of that size.
     */
    protected static Bitmap getIconicsBitmap(Context context, String icon, int color) {
        Bitmap bitmap;
        if (icon.length() > 3 && Iconics.findFont(icon.substring(0, 3)) != null) {
            IconicsDrawable iconicsDrawable = new IconicsDrawable(context, icon).color(color).sizePx(context.getResources().getDimensionPixelSize(R.dimen.widget_button_textsize));
            bitmap = Bitmap.createBitmap(iconicsDrawable.getIntrinsicWidth(), iconicsDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            iconicsDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconicsDrawable.draw(canvas);
        } else {
            int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_button_textsize);
            // Text is drawn on a fixed 250×150 canvas. x and y subtract the bounds' left and top
            // offsets so the measured glyph box, not the baseline origin, is centred. Example:
            // bounds width 100 and left 2 give x = (250 − 100)/2 − 2 = 73.
            bitmap = Bitmap.createBitmap(250, 150, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(color);
            textPaint.setTextSize(textSize);
            Rect bounds = new Rect(0, 0, textSize, textSize);
            textPaint.getTextBounds(icon, 0, icon.length(), bounds);
            int x = (bitmap.getWidth() - bounds.width()) / 2 - bounds.left;
            int y = (bitmap.getHeight() - bounds.height()) / 2 - bounds.top;
            canvas.drawText(icon, x, y, textPaint);
        }
        return bitmap;
    }
}
