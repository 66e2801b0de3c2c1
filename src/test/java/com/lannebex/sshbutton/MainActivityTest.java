package com.lannebex.sshbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Context context = RuntimeEnvironment.getApplication();

    ArrayList<HashMap<String, String>> stored() {
        return MainActivity.getPreferences(context, "mylist", new ArrayList<HashMap<String, String>>());
    }

    static Dialog fill(String label, String command) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextLabel)).setText(label);
        ((EditText) dialog.findViewById(R.id.editTextCommand)).setText(command);
        return dialog;
    }

    @Test
    public void storedListIsGivenAfresh() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(Arrays.asList(
                WidgetTest.button("One", "true", "secret", null), WidgetTest.button("Two", "false", "", "/key")));
        MainActivity.setPreferences(context, "mylist", list);

        ArrayList<HashMap<String, String>> mine = new ArrayList<HashMap<String, String>>(list);
        mine = MainActivity.getPreferences(context, "mylist", mine);
        assertEquals(list, MainActivity.getPreferences(context, "mylist", mine));
    }

    @Test
    public void addEditAndDeleteThroughTheDialog() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView listView = activity.findViewById(R.id.listview3);

        shadowOf(activity).clickMenuItem(R.id.action_add);
        assertEquals("22", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextPort)).getText().toString());
        fill("Uptime", "uptime").findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(Arrays.asList("Uptime"), WidgetTest.labels());
        assertEquals("uptime", stored().get(0).get("Command"));
        assertEquals(1, listView.getAdapter().getCount());

        // Delete in the dialog of a button not yet saved removes no other
        shadowOf(activity).clickMenuItem(R.id.action_add);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonDelete).performClick();
        assertEquals(Arrays.asList("Uptime"), WidgetTest.labels());

        shadowOf(listView).performItemClick(0);
        assertEquals("uptime", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextCommand)).getText().toString());
        fill("Load", "cat /proc/loadavg").findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(Arrays.asList("Load"), WidgetTest.labels());

        shadowOf(listView).performItemClick(0);
        fill("Changed", "").findViewById(R.id.dialogButtonCancel).performClick();
        assertEquals("cat /proc/loadavg", stored().get(0).get("Command"));

        shadowOf(listView).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonDelete).performClick();
        assertEquals(Collections.emptyList(), WidgetTest.labels());
        assertEquals(0, listView.getAdapter().getCount());
    }

    @Test
    public void choosingAKeyFileStoresACopysPath() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        Dialog dialog = fill("Key", "true");
        CheckBox privKey = dialog.findViewById(R.id.editPrivateKeyYesNo);

        // The picker closed without a file leaves the box unchecked
        privKey.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(privKey.isChecked());

        File chosen = File.createTempFile("id_rsa", null);
        Files.write(chosen.toPath(), "KEY".getBytes());
        privKey.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(privKey.isChecked());
        dialog.findViewById(R.id.dialogButtonOK).performClick();

        HashMap<String, String> button = stored().get(0);
        assertEquals("true", button.get("privKeyYesNo"));
        assertEquals("KEY", new String(Files.readAllBytes(new File(button.get("privKeyPath")).toPath())));
    }

    @Test
    public void settingsChooseTheSshtimeout() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        ListPreference timeout = (ListPreference) settings.findPreference("sshtimeout");
        assertEquals("3000", timeout.getValue());
        timeout.setValueIndex(0);
        assertEquals("1000", PreferenceManager.getDefaultSharedPreferences(context).getString("sshtimeout", null));
    }
}
