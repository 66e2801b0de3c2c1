package com.lannebex.sshbutton;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Starts the app in Robolectric, its host here, doing the phone's part (see README):
 * mvn test -Dtest=Launcher [-Dmylist='[{"Label":...}]']
 * It launches MainActivity, places the widget as a home screen would and saves a picture of each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The phone's storage: the buttons given in their stored form
        String mylist = System.getProperty("mylist");
        if (mylist != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mylist", mylist).commit();
        }

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        save(activity.getWindow().getDecorView(), "main");

        // The home screen: places the widget, then fills its list with the rows of WidgetService's factory
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
        int appWidgetId = home.createWidget(WidgetProvider.class, R.layout.widget);
        ListView list = home.getViewFor(appWidgetId).findViewById(R.id.appwidget_listview);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        ArrayList<View> rows = new ArrayList<View>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i).apply(context, list));
        }
        list.setAdapter(new ArrayAdapter<View>(context, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 540, 330);
        save(list, "widget");
    }

    static void save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
