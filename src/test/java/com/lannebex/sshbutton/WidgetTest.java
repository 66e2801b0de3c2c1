package com.lannebex.sshbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    static SshServer server;
    static int port = 22;
    static final List<PublicKey> userKeys = new ArrayList<PublicKey>();

    final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((username, password, session) -> "user".equals(username) && "secret".equals(password));
        server.setPublickeyAuthenticator((username, key, session) -> userKeys.stream().anyMatch(k -> KeyUtils.compareKeys(k, key)));
        server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.start();
        port = server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void clearResults() {
        Arrays.fill(LoremViewsFactory.errorCode, null);
    }

    static HashMap<String, String> button(String label, String command, String password, String privKeyPath) {
        HashMap<String, String> button = new HashMap<String, String>();
        button.put("Label", label);
        button.put("Command", command);
        button.put("sshHost", "127.0.0.1");
        button.put("sshUsername", "user");
        button.put("sshPassword", password);
        button.put("sshPort", Integer.toString(port));
        button.put("privKeyYesNo", Boolean.toString(privKeyPath != null));
        button.put("privKeyPath", privKeyPath == null ? "" : privKeyPath);
        return button;
    }

    @SafeVarargs
    final void store(HashMap<String, String>... buttons) {
        MainActivity.setPreferences(context, "mylist", new ArrayList<HashMap<String, String>>(Arrays.asList(buttons)));
    }

    // The text of view id in each of the widget's rows, as one WidgetService factory gives them
    static List<String> rows(int id) {
        Context context = RuntimeEnvironment.getApplication();
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        List<String> texts = new ArrayList<String>();
        for (int i = 0, count = factory.getCount(); i < count; i++) {
            TextView text = factory.getViewAt(i).apply(context, new FrameLayout(context)).findViewById(id);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    static List<String> labels() {
        return rows(R.id.widget_layout_parent2);
    }

    // Taps the row at position as its fill-in intent does, and waits for the result
    String tap(int position) throws InterruptedException {
        LoremViewsFactory.errorCode[position] = null;
        context.sendBroadcast(new Intent(context, WidgetProvider.class)
                .setAction(WidgetProvider.TOAST_ACTION).putExtra(WidgetProvider.EXTRA_ITEM, position));
        long deadline = System.currentTimeMillis() + 30000;
        while (LoremViewsFactory.errorCode[position] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return rows(R.id.returnCode).get(position);
    }

    @Test
    public void widgetListsStoredButtons() {
        store(button("Uptime", "uptime", "secret", null), button("Reboot", "reboot", "secret", null));
        assertEquals(Arrays.asList("Uptime", "Reboot"), labels());
    }

    @Test
    public void passwordLoginShowsTheCommandsResult() throws Exception {
        File made = new File(System.getProperty("java.io.tmpdir"), "sshbutton-" + System.nanoTime());
        store(button("Touch", "touch " + made, "secret", null), button("Three", "exit 3", "secret", null),
                button("Wrong", "true", "wrong", null));

        assertTrue(tap(0).matches("OK \\(\\d\\d:\\d\\d:\\d\\d\\)"));
        assertTrue(made.delete());
        assertEquals("Return code : 3", tap(1));
        assertTrue(tap(2).startsWith("Auth fail"));
    }

    @Test
    public void emptyPortConnectsToPort22() throws Exception {
        HashMap<String, String> button = button("Default", "true", "secret", null);
        button.put("sshPort", "");
        store(button);
        assertFalse(tap(0).isEmpty());
    }

    @Test
    public void firstHostKeyIsKeptAndAChangedOneRefused() throws Exception {
        store(button("Uptime", "true", "secret", null));
        assertTrue(tap(0).startsWith("OK"));
        KeyPairProvider first = server.getKeyPairProvider();
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        try {
            assertEquals("HostKey has been changed: [127.0.0.1]:" + port, tap(0));
        } finally {
            server.setKeyPairProvider(first);
        }
        assertTrue(tap(0).startsWith("OK"));
    }

    @Test
    public void privateKeyLoginWithAndWithoutPassphrase() throws Exception {
        File plain = File.createTempFile("plain", null);
        File locked = File.createTempFile("locked", null);
        KeyPair plainKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        KeyPair lockedKey = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        plainKey.writePrivateKey(plain.getPath());
        lockedKey.writePrivateKey(locked.getPath(), "phrase".getBytes());
        userKeys.add(new ByteArrayBuffer(plainKey.getPublicKeyBlob()).getRawPublicKey());
        userKeys.add(new ByteArrayBuffer(lockedKey.getPublicKeyBlob()).getRawPublicKey());

        store(button("Plain", "exit 4", "", plain.getPath()), button("Locked", "exit 5", "phrase", locked.getPath()));
        assertEquals("Return code : 4", tap(0));
        assertEquals("Return code : 5", tap(1));
    }

    @Test
    public void sshtimeoutSettingEndsASilentConnection() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            HashMap<String, String> button = button("Silent", "true", "secret", null);
            button.put("sshPort", Integer.toString(silent.getLocalPort()));
            store(button);

            long start = System.nanoTime();
            String byDefault = tap(0);
            long defaultTime = System.nanoTime() - start;

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sshtimeout", "1000").commit();
            start = System.nanoTime();
            String bySetting = tap(0);
            long settingTime = System.nanoTime() - start;

            assertEquals("Session.connect: java.net.SocketTimeoutException: Read timed out", byDefault);
            assertEquals(byDefault, bySetting);
            assertTrue(settingTime < defaultTime);
        }
    }
}
