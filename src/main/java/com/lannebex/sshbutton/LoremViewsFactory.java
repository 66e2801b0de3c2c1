/*
 * Supplies the rows of the widget's list: each row shows a stored command's label and the last
 * result text for that position. getCount and getViewAt reload the stored list "mylist" through
 * MainActivity.getPreferences on every call, so rows follow the current saved list. The static
 * errorCode array is shared with WidgetProvider, whose handler writes result text into it and then
 * asks the widget to reload. Each row's click fill-in intent carries the row position back to
 * WidgetProvider.
 */
package com.lannebex.sshbutton;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashMap;

public class LoremViewsFactory implements RemoteViewsService.RemoteViewsFactory {


    public static String[] items;
    /**
     * Indexed by list position and written by WidgetProvider's handler; an entry stays null until
     * a command has run for that position, so the row shows no status text until then.
     */
    public static String[] errorCode = new String[100];

    static ArrayList<HashMap<String, String>> mylist2 = new ArrayList<HashMap<String, String>>();
    static SharedPreferences preferences;



    private int appWidgetId;
    private Context ctxt=null;

    private boolean widget;

    public LoremViewsFactory(Context ctxt, Intent intent, Boolean widget) {
        this.ctxt=ctxt;
        this.widget = widget;

        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

    }

    @Override
    public void onCreate() {
        // no-op

    }

    @Override
    public void onDestroy() {
        // no-op
    }

    @Override
    public int getCount() {
        Log.i("widget", "getCount function ");
        // Reloading here picks up rows added or removed since the last count; items is only sized
        // here and is filled row by row in getViewAt.
        mylist2 =  MainActivity.getPreferences(ctxt, "mylist", mylist2);
        items =new String[mylist2.size()];

        return(items.length);
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews rv;


        // Both branches inflate R.layout.row, so the widget flag does not change how a row looks.
        if (widget == true) {
            rv=new RemoteViews(ctxt.getPackageName(),
                    R.layout.row);
        }
        else {
            rv=new RemoteViews(ctxt.getPackageName(),
                    R.layout.row);
        }

        // Reloaded again so that position indexes the same list getCount just measured.
        mylist2 = MainActivity.getPreferences(ctxt, "mylist", mylist2);

        items[position] = mylist2.get(position).get("Label");
        Log.d("widget", "Filling position : " + Integer.toString(position));

        rv.setTextViewText(R.id.returnCode, errorCode[position]);
        rv.setTextViewText(R.id.widget_layout_parent2, items[position]);



        // This fill-in intent is merged into the template PendingIntent set in
        // WidgetProvider.onUpdate, so a click broadcasts TOAST_ACTION with EXTRA_ITEM set to this
        // row's position.
        Bundle extras = new Bundle();
        extras.putInt(WidgetProvider.EXTRA_ITEM, position);
        Intent fillIntent = new Intent();
        fillIntent.putExtras(extras);

        rv.setOnClickFillInIntent(R.id.widget_layout_parent, fillIntent);

        return(rv);
    }

    @Override
    public RemoteViews getLoadingView() {
        return(null);
    }

    @Override
    public int getViewTypeCount() {
        return(1);
    }

    @Override
    public long getItemId(int position) {
        return(position);
    }

    @Override
    public boolean hasStableIds() {
        return(true);
    }

    @Override
    public void onDataSetChanged() {
        Log.i("widget", "data changed");
    }
}
