/*
 * Posts a fixed expiry-warning notification when the broadcast arrives, and tapping it opens the
 * order detail screen. The notification id and the PendingIntent request code are both the
 * constant NOTIFICATION_ID, so a new broadcast replaces the earlier notification instead of
 * stacking another one.
 */
package com.melleren.mainful.CustomUtilities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.melleren.mainful.OrderDetailActivity;
import com.melleren.mainful.R;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Used both as the notify id and as the getActivity request code; since nothing here changes
     * it, every posting reuses the same notification slot.
     */
    public static int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Intent newIntent = new Intent(context, OrderDetailActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing OrderDetailActivity in
        // the task rather than pushing a duplicate over them.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. The intent carries no extras,
        // so the detail screen gets no order id from here.
        contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, newIntent, PendingIntent.FLAG_ONE_SHOT);

        //Define sound URI
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String contentText = "Your booking spot is about to expire in 30 minutes, after that, hourly tariff of Rp 10.000 per hour will be applied";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle("Attention")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setSound(soundUri)
                .setAutoCancel(true);


        mBuilder.setContentIntent(contentIntent);
        // setAutoCancel(true) above removes the notification once the user taps it.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
