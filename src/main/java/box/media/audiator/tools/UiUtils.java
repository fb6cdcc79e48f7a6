/*
 * Gathers UI side effects used across the app: snackbars on the main activity, status bar
 * notifications, interstitial ads, the store page, and the write-settings permission and restart
 * dialogs. The notification methods share static state. showNotification and
 * showOngoingNotification each replace notificationManager and notificationBuilder, and
 * updateNotificationText needs one of them to have run first. showOngoingNotification builds the
 * notification field once and keeps it, and the worker service reuses it for its foreground
 * notification. Ads work as a pair: loadInterstitialAd must run before showInterstitialAd, which
 * shows at most one ad per minute.
 */
package box.media.audiator.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_ACTIVITY;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class UiUtils {

    /**
     * Set only by loadInterstitialAd; showInterstitialAd reads it without a null check.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Starts at class-load time, so the first ad can show only once a minute has passed since
     * UiUtils was first used.
     */
    static long lastAdTime = System.currentTimeMillis();

    /**
     * Needs _INDEX_ACTIVITY.instance to be set, because the snackbar attaches to its root content
     * view; the text is upper-cased, and every TextView inside the snackbar is centered.
     */
    public static void showSnackbar(String s) {
        Snackbar snackbar = Snackbar.make(_INDEX_ACTIVITY.instance.findViewById(android.R.id.content), s.toUpperCase(), Snackbar.LENGTH_LONG);
        ViewGroup group = (ViewGroup) snackbar.getView();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setGravity(Gravity.CENTER);
            }
        }
        snackbar.show();
    }

    /**
     * Default id: the ongoing notification, updateNotificationText and the worker's
     * startForeground all post under it, and showNotification uses it when given id 0.
     */
    public static int notificationId = 1;

    @SuppressLint("NewApi")
	public static void showNotification(Context context, String msg, boolean vibrate, int id)
	{
		long when = System.currentTimeMillis();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title=context.getString(R.string.not_op_title);
        Intent notificationIntent = new Intent(context, _INDEX_ACTIVITY.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("msg", msg);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Uri ring = Uri.parse(_INDEX_APPLICATION.storage.getRingtone());

        notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setWhen(when)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.audiator_boost_fin_inc)
                        .setContentIntent(intent)
                        .setSound(ring);
        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (vibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Id 0 falls back to notificationId. Any other id, such as the 11 the worker uses for its
        // completion notice, shows as a separate entry and does not replace the ongoing one.
        if(id==0) id=UiUtils.notificationId;

        notificationManager.notify(id, notification);
	}

    /**
     * Cached by showOngoingNotification and passed to startForeground by WorkerService, which
     * builds it through showOngoingNotification if it is still null.
     */
    public static Notification notification=null;
    public static NotificationManager notificationManager;
    public static NotificationCompat.Builder notificationBuilder;

    @SuppressLint("NewApi")
    public static void showOngoingNotification(Context context, String msg, boolean isSound)
    {
        long when = System.currentTimeMillis();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title=context.getString(R.string.not_op_title);
        Intent notificationIntent = new Intent(context, _INDEX_ACTIVITY.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("msg", msg);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setWhen(when)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.audiator_boost_fin_inc)
                        .setContentIntent(intent);
        if(notification==null) notification = notificationBuilder.build();
        // OR-ing in the flag is harmless on the reused object, since setting it twice changes
        // nothing.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Builds from the shared builder into a local object, leaving the cached notification field
     * untouched, and posts under notificationId so it replaces the ongoing entry; calling it
     * before either show method throws because both statics are still null.
     */
    public static void updateNotificationText(Context context,String msg)
    {
        notificationBuilder.setContentText(msg);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }


 /**
  * Each call replaces the ad object with a fresh one for the unit id in resources and starts
  * loading it; until loading ends, isLoaded stays false.
  */
 public static void loadInterstitialAd(_INDEX_ACTIVITY activity) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.ad_unit_id_B01));
        AdRequest adRequest = new AdRequest.Builder()
        .build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Shows only an ad that has finished loading, and only if more than 60 s have passed since the
     * last one. With the last ad at time t, a call at t+45 s does nothing and a call at t+61 s
     * shows the ad and resets the clock. A new ad is not requested here.
     */
    public static void showInterstitialAd(_INDEX_ACTIVITY activity) {
        if (interstitialAd.isLoaded()) {
            long now=System.currentTimeMillis();
            long diff=now-lastAdTime;
            if (diff>60*1000) {
                lastAdTime= System.currentTimeMillis();
                interstitialAd.show();
            }
        }
    }

    public static void openMarketPage(final Activity activity, String packageName)
    {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The activity starts only if some installed app can handle the URI; otherwise the call
        // does nothing.
        if (_INDEX_APPLICATION.appContext.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0)
        {
            activity.startActivity(goToMarket);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasWriteSettingsPermission(Context context) {
        // Before API 23 (M) this permission is granted at install time, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(context);
    }

    /**
     * On Allow, the system screen for changing this app's system-settings permission opens; on
     * Deny, the dialog closes and a snackbar on the given view says the permission is needed.
     */
    public static void showWriteSettingsDialog(final Activity activity, final View view)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCancelable(true);
        dialog.setTitle("Permission necessary");
        dialog.setMessage("Permission is necessary");
        dialog.setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package",  _INDEX_APPLICATION.instance.getPackageName(), null));
                // A negative request code means no onActivityResult callback comes back for this
                // launch.
                activity.startActivityForResult(intent,-1);
            }
        });
        dialog.setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Snackbar.make(view,R.string.permission_msg_needed,Snackbar.LENGTH_LONG).show();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Offers to restart the app. Allow, and the Restart action on the snackbar shown after Deny,
     * both schedule the main activity's current intent one second ahead and then end the process
     * at once.
     */
    public static void showRestartDialog(final Context context, final View view)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(true);
        dialog.setTitle("Restart");
        dialog.setMessage("Application restart is necessary!");
        dialog.setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent matching this one, so only
                // the new alarm launches the activity.
                PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, _INDEX_ACTIVITY.instance.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
                // The alarm is kept by the system service, so it still fires after System.exit has
                // killed this process; RTC fires without waking a sleeping device.
                mgr.set( AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent );
                System.exit( 0 );
            }
        });
        dialog.setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Snackbar cancel=Snackbar.make(view,R.string.permission_restart_msg_needed,Snackbar.LENGTH_LONG);
                cancel.setAction("Restart", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, _INDEX_ACTIVITY.instance.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
                        mgr.set( AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent );
                        System.exit( 0 );
                    }
                });
                cancel.show();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

}
