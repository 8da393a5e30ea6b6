/*
 * Shows study reminder notifications and keeps three daily alarms armed. A boot broadcast calls
 * scheduleAllDailyReminders, which arms one exact alarm for each of slots 0 to 2. When an alarm
 * fires, onReceive shows that slot's notification and then re-arms the same slot for its next
 * occurrence, so each alarm fires once and the daily chain continues only through onReceive. Each
 * slot keeps its own alarm request code (100 plus slot), tap request code (1000 plus slot) and
 * notification id (2000 plus slot), so a slot replaces its own earlier alarm or notification
 * instead of stacking copies.
 */
package com.obmelio.academy;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Random;

public class StudyReminderReceiver extends BroadcastReceiver {

    /**
     * The channel is created and the builder posts to it under this id, so the two uses must keep
     * the same value.
     */
    public static final String CHANNEL_ID = "minds_dragon_channel";
    public static final String ACTION_STUDY_REMINDER = "com.obmelio.academy.ACTION_STUDY_REMINDER";
    public static final String EXTRA_REMINDER_TYPE = "reminder_type";

    // Per slot: two title/message variants, stored as consecutive pairs
    private static final String[][] REMINDERS = {
        // Reminder 1: Morning Greeting (10:00 AM)
        {
            "\ud83d\udc09 \u00a1Tu drag\u00f3n guardi\u00e1n te espera!",
            "Comienza tu d\u00eda con energ\u00eda. \u00a1Entra a MINDS y avanza en tu lecci\u00f3n de hoy!",
            "\u2728 \u00a1Poder de Drag\u00f3n matutino!",
            "Tu drag\u00f3n ha acumulado energ\u00eda. \u00a1Aprende algo nuevo y sube de nivel!"
        },
        // Reminder 2: Afternoon Encouragement (04:30 PM)
        {
            "\u26a1 \u00a1Hora de practicar en MINDS!",
            "Tus actividades y ejercicios te esperan. \u00a1Mant\u00e9n tu progreso al 100%!",
            "\ud83c\udfaf \u00a1Entrenamiento con tu drag\u00f3n!",
            "Dedica 10 minutos a practicar tus cursos y desbloquea nuevas recompensas."
        },
        // Reminder 3: Evening Streak Protection (08:00 PM)
        {
            "\ud83d\udd25 \u00a1No pierdas tu racha de hoy!",
            "Tu racha est\u00e1 en juego. Completa una actividad r\u00e1pida antes de que termine el d\u00eda.",
            "\ud83d\udee1\ufe0f \u00a1Protege tu racha diaria!",
            "Acompa\u00f1a a tu drag\u00f3n y cierra el d\u00eda con broche de oro en MINDS Academy."
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        // If device booted, reschedule all alarms
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // Alarms do not survive a reboot, so every slot is armed again here and no
            // notification is shown.
            scheduleAllDailyReminders(context);
            return;
        }

        if (ACTION_STUDY_REMINDER.equals(action)) {
            // A missing extra falls back to slot 0, the 10:00 slot.
            int reminderType = intent.getIntExtra(EXTRA_REMINDER_TYPE, 0);
            // The notification is shown first. Scheduling then computes a time that is already at
            // or past today's slot, so it rolls forward one day.
            showReminderNotification(context, reminderType);
            // Auto-schedule same reminder for tomorrow at same time
            scheduleReminderForSlot(context, reminderType);
        }
    }

    /**
     * This method is static, so it can be called outside a broadcast. Any exception is printed and
     * swallowed, which keeps onReceive going on to reschedule.
     */
    public static void showReminderNotification(Context context, int reminderType) {
        try {
            NotificationManager notificationManager = (NotificationManager) 
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            // Create Notification Channel for Android 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every reminder. Creating a channel whose id already exists adds no
                // new channel.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "MINDS Dragon & Academy Alerts",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Recordatorios y alertas de estudio de tu mascota Drag\u00f3n en MINDS Academy");
                channel.enableVibration(true);
                channel.enableLights(true);
                notificationManager.createNotificationChannel(channel);
            }

            // Select reminder based on slot
            int slotIndex = Math.max(0, Math.min(reminderType, REMINDERS.length - 1));
            // slotIndex was clamped to the range 0 to 2. For example, type 7 uses slot 2 and type
            // -3 uses slot 0, so indexing never goes out of bounds.
            String[] slotMessages = REMINDERS[slotIndex];
            
            // Randomly choose among the 2 variants
            Random random = new Random();
            int variantIndex = random.nextInt(slotMessages.length / 2); // 0 or 1
            
            // Titles sit at even indices and messages sit right after them. For example, variant 1
            // reads indices 2 and 3.
            String title = slotMessages[variantIndex * 2];
            String message = slotMessages[variantIndex * 2 + 1];

            // Open main activity on tapping notification
            Intent launchIntent = new Intent(context, MainActivity.class);
            // An activity instance already on top is reused, and any activities above it are
            // cleared.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing matching PendingIntent.
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            
            // Each slot has a distinct request code, so one slot's tap intent does not overwrite
            // another's.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, slotIndex + 1000, launchIntent, pendingIntentFlags
            );

            // Construct Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher) // Standard launcher icon
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            // A repeat of the same slot replaces its visible notification, while different slots
            // appear side by side.
            notificationManager.notify(slotIndex + 2000, builder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scheduleAllDailyReminders(Context context) {
        // Slot 0: 10:00 AM daily
        scheduleReminderForSlot(context, 0);
        // Slot 1: 04:30 PM daily
        scheduleReminderForSlot(context, 1);
        // Slot 2: 08:00 PM daily
        scheduleReminderForSlot(context, 2);
    }

    /**
     * Type 1 fires at 16:30 and type 2 at 20:00. Any other value, including out-of-range ones,
     * fires at 10:00.
     */
    public static void scheduleReminderForSlot(Context context, int reminderType) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent alarmIntent = new Intent(context, StudyReminderReceiver.class);
            alarmIntent.setAction(ACTION_STUDY_REMINDER);
            alarmIntent.putExtra(EXTRA_REMINDER_TYPE, reminderType);

            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // The same request code and matching intent give back the same PendingIntent, so a new
            // alarm replaces the slot's pending one instead of adding a second alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, reminderType + 100, alarmIntent, pendingIntentFlags
            );

            // The target time is built from today's date in the device's default time zone.
            Calendar calendar = Calendar.getInstance();
            int hour = 10;
            int min = 0;

            if (reminderType == 1) {
                hour = 16;
                min = 30;
            } else if (reminderType == 2) {
                hour = 20;
                min = 0;
            }

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // If time already passed today, schedule for tomorrow
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                // For example, a call at 21:00 for slot 2 (20:00) is set for 20:00 tomorrow.
                // Because the check uses less-or-equal, an alarm handled at exactly its own time
                // rolls forward too.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            long triggerTime = calendar.getTimeInMillis();

            // Exact alarm that also fires while the device is in Doze
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } catch (Exception e) {
            // If setting the alarm throws, for example with a SecurityException when exact alarms
            // are not allowed, no alarm is set. That slot then stays silent until the next boot
            // reschedules it.
            e.printStackTrace();
        }
    }
}
