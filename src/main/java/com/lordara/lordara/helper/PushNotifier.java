/*
 * Turns each incoming chat message into one notice that replaces the last. init must run first to
 * get the notification manager and, on Android O and later, a channel. The two providers are
 * plugged in through their setters. onNewMsg keeps a running count of messages and distinct
 * senders, builds the notice from infoProvider, posts it under one fixed id, and then calls alert,
 * which rings or vibrates through system services rather than through the channel.
 */
package com.lordara.lordara.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.hyphenate.chat.EMMessage;
import com.lordara.lordara.utils.AppUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Status bar notice of new chat messages. What it shows and where a tap leads come from the info
 * provider; whether it shows, sounds or vibrates comes from the settings provider. Sound and
 * vibration follow those settings themselves, at most once every two seconds.
 */
public class PushNotifier {

    public interface EaseNotificationInfoProvider {
        /** Ticker text of one message. */
        String getDisplayedText(EMMessage message);

        /** Content text for messageNum messages from fromUsersNum senders. */
        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        /** Where a tap leads; null for nowhere. */
        Intent getLaunchIntent(EMMessage message);
    }

    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);

        boolean isSpeakerOpened();
    }

    /**
     * One fixed id, so each notify replaces the previous notice instead of stacking a new one.
     */
    private static final int NOTIFY_ID = 341;
    private static final String CHANNEL_ID = "chat_message";
    /**
     * Milliseconds that must pass between two sound or vibration alerts.
     */
    private static final long QUIET_GAP = 2000;

    private Context context;
    private NotificationManager notificationManager;
    private EaseNotificationInfoProvider infoProvider;
    private EaseSettingsProvider settingsProvider;
    /**
     * Distinct senders since the count last restarted; a sender who sends again is counted once.
     */
    private final Set<String> fromUsers = new HashSet<String>();
    private int messageNum;
    /**
     * Starts at 0, so the first alert always passes the gap check.
     */
    private long lastAlertTime;

    public void init(Context context) {
        // Keeps the application context, so the notifier holds no reference to a screen.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel would play its own sound and vibration. Turning both off
        // leaves alert as the only source, so nothing rings twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "消息",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        infoProvider = provider;
    }

    public void setSettingsProvider(EaseSettingsProvider provider) {
        settingsProvider = provider;
    }

    /**
     * Counts the message and updates the notice. While the app is in front the count starts
     * again, since what came before has been seen.
     */
    public synchronized void onNewMsg(EMMessage message) {
        // Nothing is counted or shown before init or before an info provider is set. Without a
        // settings provider, every message is allowed.
        if (notificationManager == null || infoProvider == null
                || (settingsProvider != null && !settingsProvider.isMsgNotifyAllowed(message))) {
            return;
        }
        // E.g. messages from A, B and A while the app is in the background give 2 senders and 3
        // messages to getLatestText.
        if (!AppUtils.isApplicationBroughtToBackground(context)) {
            fromUsers.clear();
            messageNum = 0;
        }
        // String.valueOf makes a null sender count as "null" rather than throw.
        fromUsers.add(String.valueOf(message.getFrom()));
        messageNum++;

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(infoProvider.getSmallIcon(message))
                .setContentTitle(infoProvider.getTitle(message))
                .setTicker(infoProvider.getDisplayedText(message))
                .setContentText(infoProvider.getLatestText(message, fromUsers.size(), messageNum))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        Intent intent = infoProvider.getLaunchIntent(message);
        if (intent != null) {
            // Needed because the activity is started from the application context, outside any
            // activity task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With a fixed request code and FLAG_UPDATE_CURRENT, a matching PendingIntent is
            // reused with the newest extras, so a tap follows the latest message. Newer Android
            // versions require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(NOTIFY_ID, builder.build());
        alert(message);
    }

    private void alert(EMMessage message) {
        long now = System.currentTimeMillis();
        // E.g. messages at 0, 1500 and 2500 ms: the first alerts, the second is silent (1500 <
        // 2000), and the third alerts.
        if (settingsProvider == null || now - lastAlertTime < QUIET_GAP) {
            return;
        }
        lastAlertTime = now;
        try {
            if (settingsProvider.isMsgVibrateAllowed(message)) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Waits 0 ms, vibrates 180, pauses 80, vibrates 120; -1 means the pattern does
                    // not repeat.
                    vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
                }
            }
            if (settingsProvider.isMsgSoundAllowed(message)) {
                Ringtone ringtone = RingtoneManager.getRingtone(context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        } catch (SecurityException e) {
            AppUtils.log("message alert: " + e.getMessage());
        }
    }
}
