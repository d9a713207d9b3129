/*
 * On Android O and later, registers one notification channel group and one high-importance channel
 * inside it, using the NotificationManager taken from the given activity. The constructor creates
 * the group first, then the channel with that group's ID, and the two ID strings must stay equal
 * for the channel to join the group. On older versions the constructor does nothing, and any
 * exception is logged rather than thrown.
 */
package com.rentevan.android.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannels {

    /**
     * Stays null below Android O.
     */
    private NotificationManager notificationManager;

    public NotificationChannels(Activity activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                createChannelGroup();

                CharSequence name = "In-App";
                String description = "In-App notification notify your activities in app.";
                String CHANNEL_GROUP_ID = "com.rentevan.android.group.one";
                String CHANNEL_ID = "com.rentevan.android.channel.one";
                createChannel(CHANNEL_GROUP_ID, CHANNEL_ID, name.toString(), description);

            }
        } catch (Exception exception) {
            Messages.logDebug(exception.getMessage() + " error on channels");
        }
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private void createChannelGroup() {
        List<NotificationChannelGroup> channelGroups = new ArrayList<>();
        channelGroups.add(new NotificationChannelGroup("com.rentevan.android.group.one", "In-App"));
        notificationManager.createNotificationChannelGroups(channelGroups);
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private void createChannel(String CHANNEL_GROUP_ID, String CHANNEL_ID, String name, String description) {
        // IMPORTANCE_HIGH lets notifications make sound and show as heads-up. Once a channel
        // exists, creating it again with the same ID updates only its name and description, so
        // later changes to these settings do not apply to a channel that was already created.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setGroup(CHANNEL_GROUP_ID);
        channel.setShowBadge(true);
        channel.setLightColor(Color.MAGENTA);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(channel);
    }

}
