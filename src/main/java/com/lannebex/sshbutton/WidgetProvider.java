/*
 * Drives a home-screen widget whose list rows each run a stored SSH command when tapped. onUpdate
 * binds every widget instance's list to WidgetService and sets a click template that broadcasts
 * TOAST_ACTION back to this provider. onReceive handles that action by reading the tapped
 * position's connection settings from the stored list and starting a helper thread, which creates
 * the known-hosts file and starts SSHCommand. The result comes back through mySSHHandler, which
 * writes status text into LoremViewsFactory.errorCode and tells every instance of this widget to
 * reload its rows.
 */
package com.lannebex.sshbutton;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {

  public static final String TOAST_ACTION="com.lannebex.sshbutton.TOAST_ACTION";
  public static final String EXTRA_ITEM="com.lannebex.sshbutton.EXTRA_ITEM";

  /**
   * Passed only to the handler's constructor for logging; real results arrive as each message's
   * object.
   */
  private final MyResult result = new MyResult();
  /**
   * Created without a Looper argument, so it binds to the looper of the thread that constructs
   * this provider, and handleMessage runs there rather than on the SSH thread.
   */
  private final Handler sshHandler = new mySSHHandler(result);

  /**
   * The handler uses this saved context to look up widget ids once a result arrives.
   */
  private Context c;


  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
  }


    @Override
	public void onReceive(final Context context, final Intent intent) {

        // Save context [c] to be able to later update the widget list
        c = context;



        // Any other action falls through to super.onReceive, which dispatches the standard widget
        // callbacks such as onUpdate.
        if (intent.getAction().equals(TOAST_ACTION)) {

            // Position comes from the row's fill-in intent; 0 if the extra is missing.
            final int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);

            LoremViewsFactory.mylist2 = MainActivity.getPreferences(context, "mylist", LoremViewsFactory.mylist2);

            // Get SSH details from stored parameters
            final String command =LoremViewsFactory.mylist2.get(viewIndex).get("Command");
            final String sshHost =LoremViewsFactory.mylist2.get(viewIndex).get("sshHost");
            final String sshUsername =LoremViewsFactory.mylist2.get(viewIndex).get("sshUsername");
            final String sshPassword =LoremViewsFactory.mylist2.get(viewIndex).get("sshPassword");
            final String sshPort =LoremViewsFactory.mylist2.get(viewIndex).get("sshPort");
            // parseBoolean gives true only for "true" in any letter case; null or anything else
            // gives false.
            final boolean privKeyYesNo = Boolean.parseBoolean(LoremViewsFactory.mylist2.get(viewIndex).get("privKeyYesNo"));
            final String privKeyPath = LoremViewsFactory.mylist2.get(viewIndex).get("privKeyPath");


            // Convert String to Int, an empty port is SSH's default 22
            final int sshPortInt = sshPort.isEmpty() ? 22 : Integer.parseInt(sshPort);


            // File creation and thread start happen off the receiving thread; this helper thread
            // ends right after SSHCommand is started.
            Thread t = new Thread(new Runnable () {

                @Override
                public void run() {

                    // start command
                    try {

                        String timeoutString =
                            PreferenceManager.getDefaultSharedPreferences(context).getString("sshtimeout","3000");

                        // known hosts must exist for JSch to write a new host's key to it
                        File knownHosts = new File(context.getFilesDir(), "known_hosts");
                        // Does nothing and returns false when the file already exists, so stored
                        // host keys are kept.
                        knownHosts.createNewFile();

                        SSHCommand ssh = new SSHCommand(command,sshUsername,sshPassword,sshHost,sshPortInt,privKeyYesNo,privKeyPath,timeoutString,viewIndex,knownHosts.getPath(),sshHandler);
                        ssh.start();
                    }
                    catch (Exception e)
                    {
                        Log.e("runnable", e.getMessage());
                    }
                }
            });

            // Start the thread
            t.start();


        }

        super.onReceive(context, intent);

	}


	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
        Log.i("widget", "OnUpdate");
		for (int i=0; i<appWidgetIds.length; i++) {
			Intent svcIntent=new Intent(ctxt, WidgetService.class);
			
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								appWidgetIds[i]);

			// Turning the intent, extras included, into its data URI makes each widget id's intent
			// distinct, since intent equality ignores extras and equal intents would share one
			// factory.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
			
			RemoteViews widget=new RemoteViews(ctxt.getPackageName(),
												R.layout.widget);
												
			widget.setRemoteAdapter(appWidgetIds[i], R.id.appwidget_listview,
									svcIntent);
			
			
			Intent toastIntent=new Intent(ctxt, WidgetProvider.class);

			toastIntent.setAction(TOAST_ACTION);
			toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
			
			// Request code 0 with FLAG_UPDATE_CURRENT means all widget instances share one
			// PendingIntent whose extras are replaced by the last id; the row position still
			// arrives per click through the fill-in intent.
			PendingIntent toastPendingIntent = PendingIntent.getBroadcast(ctxt, 0,
																						
					toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			widget.setPendingIntentTemplate(R.id.appwidget_listview,
											toastPendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
			
		}

		super.onUpdate(ctxt, appWidgetManager, appWidgetIds);
	}


    private  class mySSHHandler extends Handler {

        public mySSHHandler(MyResult result) {

            Log.d("result", "MESSAGE1 : " +  result.errorMessage);
            Log.d("result", "NUMBER1  : " +  result.errorNumber);
            Log.d("result", "STATUS1  : " +  result.returnStatus);

        }

        @Override
        public void handleMessage(Message msg) {

            MyResult returnResult = (MyResult)msg.obj;

            Log.d("result", "what : " + msg.what);
            Log.d("result", "MESSAGE : " +  returnResult.errorMessage);
            Log.d("result", "NUMBER  : " +  returnResult.errorNumber);
            Log.d("result", "STATUS  : " +  returnResult.returnStatus);
            Log.d("result", "POSITION  : " +  returnResult.returnPosition);

            final int viewIndex = returnResult.returnPosition;

            Log.i("ssh", "Returncode : " + Integer.toString(returnResult.returnStatus));

            // Both checks test for an empty message; only then is the command's exit status looked
            // at.
            if (returnResult.errorMessage.equals("") || returnResult.errorMessage.isEmpty()) {

                if (returnResult.returnStatus == 0) {

                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                    String formattedDate = df.format(calendar.getTime());

                    // e.g. a command that exits 0 at 14:05:09 shows "OK (14:05:09)".
                    LoremViewsFactory.errorCode[viewIndex] = "OK (" + formattedDate + ")";
                    Log.i("ssh", "Returncode level2 : " + Integer.toString(returnResult.returnStatus));

                } else {

                    // e.g. exit status 1 shows "Return code : 1".
                    LoremViewsFactory.errorCode[viewIndex] = "Return code : " + returnResult.returnStatus;
                    Log.i("ssh", "Returncode level3 : " + Integer.toString(returnResult.returnStatus));

                }

            }
            else
            {
                Log.i("ssh", "Returncode level1 : " + Integer.toString(returnResult.returnStatus));
                Log.i("ssh", "Returncode level1 : " + returnResult.errorMessage);

                // Connection, authentication, host-key or I/O failures show the exception text in
                // place of a status.
                LoremViewsFactory.errorCode[viewIndex] = returnResult.errorMessage;

            }



            AppWidgetManager mgr=AppWidgetManager.getInstance(c);
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(c, WidgetProvider.class));

            // Makes each widget's factory run onDataSetChanged and rebuild its rows, and getViewAt
            // then reads the new errorCode entries.
            mgr.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.appwidget_listview);



        }
    }

}
