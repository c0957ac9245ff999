/*
 * Posts a check-in reminder that links to one order. It reads the int extra "ID" from the incoming
 * broadcast, copies it onto an intent for OrderInfoActivity, and wraps that intent in a one-shot
 * PendingIntent. A fresh random id serves as both the notification id and the request code, so
 * several reminders can be shown at once and each keeps its own order id. The sender must attach
 * the "ID" extra.
 */
package com.melleren.mainful.CustomUtilities;

import android.app.Notification;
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

public class AlarmReceiver_CheckIn extends BroadcastReceiver {
    public static int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Random id so that each reminder gets its own notification
        Random rand = new Random();
        // nextInt(Integer.MAX_VALUE) returns a value from 0 to Integer.MAX_VALUE - 1. The static
        // field is overwritten on every broadcast, so afterwards it holds the id of the latest
        // reminder.
        NOTIFICATION_ID = rand.nextInt(Integer.MAX_VALUE);
        // The broadcast must carry an extras Bundle. getInt returns 0 when the "ID" key is absent.
        int ID = intent.getExtras().getInt("ID");

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Intent newIntent = new Intent(context, OrderInfoActivity.class);
        newIntent.putExtra("ID", ID);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        // PendingIntent matching ignores extras, so the distinct request code is what keeps
        // reminders for different orders from sharing one PendingIntent.
        contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, newIntent, PendingIntent.FLAG_ONE_SHOT);

        //Define sound URI
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String contentText = "Waktu sudah melewati jadwal check-in anda, sudahkah anda check-in?";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle("Reminder")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX);


        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
