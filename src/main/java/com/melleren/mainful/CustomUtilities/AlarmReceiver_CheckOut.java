/*
 * Posts a check-out reminder that links to one order. It reads the int extra "ID" from the
 * broadcast, passes it to OrderInfoActivity through a one-shot PendingIntent, and shows the
 * reminder text with the default notification sound. A random id is drawn on each broadcast and
 * used for both the notification and the request code, so separate reminders do not replace one
 * another.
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

import com.melleren.mainful.OrderInfoActivity;
import com.melleren.mainful.R;

import java.util.Random;

public class AlarmReceiver_CheckOut extends BroadcastReceiver {
    public static int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Random id so that each reminder gets its own notification
        Random rand = new Random();
        // The value ranges from 0 to Integer.MAX_VALUE - 1. The shared static field ends up
        // holding the id of the most recent check-out reminder.
        NOTIFICATION_ID = rand.nextInt(Integer.MAX_VALUE);
        // The broadcast must include extras. A missing "ID" key yields 0, which is then forwarded
        // as the order id.
        int ID = intent.getExtras().getInt("ID");

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Intent newIntent = new Intent(context, OrderInfoActivity.class);
        newIntent.putExtra("ID", ID);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        // Extras do not count when PendingIntents are matched, so the random request code is what
        // separates PendingIntents carrying different order ids.
        contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, newIntent, PendingIntent.FLAG_ONE_SHOT);

        //Define sound URI
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String contentText = "Waktu sudah melewati jadwal check-out anda, apakah anda ingin mengganti jadwal booking?";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle("Reminder")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setSound(soundUri)
                .setAutoCancel(true);


        mBuilder.setContentIntent(contentIntent);
        // The default priority is used here, unlike the check-in reminder.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
