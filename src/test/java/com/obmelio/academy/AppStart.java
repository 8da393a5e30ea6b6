package com.obmelio.academy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Starts the app under Robolectric and plays the host's part: it launches MainActivity, fires the
 * alarms as the AlarmManager would, taps a reminder and reboots, printing what Android's managers
 * hold after each step. Not part of the test run: see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Test
    public void start() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        Robolectric.buildActivity(MainActivity.class).setup();
        printAlarms("Launched MainActivity; alarms armed:");

        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Fired each alarm; notifications posted:");
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            System.out.println("  id " + posted.getId() + ", channel " + posted.getNotification().getChannelId()
                    + ": " + extras.get(Notification.EXTRA_TITLE) + " / " + extras.get(Notification.EXTRA_TEXT));
        }
        printAlarms("Alarms armed again:");

        notifications.getActiveNotifications()[0].getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Tapped a notification; it opens " + shadowOf(app).getNextStartedActivity().getComponent());

        // A reboot clears every alarm.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        printAlarms("Rebooted (BOOT_COMPLETED); alarms armed:");
    }

    private void printAlarms(String heading) {
        System.out.println(heading);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  slot " + intent.getIntExtra(StudyReminderReceiver.EXTRA_REMINDER_TYPE, -1) + " at "
                    + new Date(alarm.triggerAtTime) + ", request code " + shadowOf(alarm.operation).getRequestCode());
        }
    }
}
