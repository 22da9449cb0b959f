/*
 * Widget provider that, on each update, builds fresh views with AppHelpers.buildWidgetViews for
 * every widget id and pushes them; an empty id array updates nothing.
 */
package com.autoscout.lab;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.support.AppHelpers;

/**
 * The home-screen widget: each placed instance shows the last stored reading.
 */
public final class GlucoseWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, AppHelpers.buildWidgetViews(context));
        }
    }
}
