package com.obmelio.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class StudyReminderReceiverTest {

    private static final String ACTION = StudyReminderReceiver.ACTION_STUDY_REMINDER;
    private static final int[][] SLOT_TIMES = {{10, 0}, {16, 30}, {20, 0}};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final TimeZone machineZone = TimeZone.getDefault();

    @Before
    public void useZoneAwayFromUtc() {
        // Slot times are local wall-clock times; this zone's odd offset shows any UTC slip.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(machineZone);
    }

    @Test
    public void launchArmsThreeDailyRemindersOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertDailyThree();
    }

    @Test
    public void bootArmsTheThreeAndPostsNothing() {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                alarms.cancel(alarm.operation);
            }
            broadcast(new Intent(action));
            assertDailyThree();
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void firedAlarmPostsOnePairOfItsSlotAndArmsItAgain() throws Exception {
        StudyReminderReceiver.scheduleAllDailyReminders(app);
        for (int slot = 0; slot < 3; slot++) {
            shadowOf(alarms).fireAlarm(alarm(100 + slot));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(slot + 1, shadowOf(notifications).size());
            Notification notification = shadowOf(notifications).getNotification(2000 + slot);
            assertEquals("minds_dragon_channel", notification.getChannelId());
            assertPairOfSlot(slot, notification);
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
            assertEquals(Notification.PRIORITY_HIGH, notification.priority);
            assertArmed(100 + slot, slot, SLOT_TIMES[slot]);
        }
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("minds_dragon_channel").getImportance());
    }

    @Test
    public void tappingAReminderOpensMainActivity() throws Exception {
        broadcast(new Intent(ACTION).setClass(app, StudyReminderReceiver.class));
        shadowOf(notifications).getNotification(2000).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void reminderTypeIsClampedForTextsButNotForAlarms() throws Exception {
        // No type: slot 0, armed again at 10:00.
        broadcast(new Intent(ACTION).setClass(app, StudyReminderReceiver.class));
        assertPairOfSlot(0, shadowOf(notifications).getNotification(2000));
        assertArmed(100, 0, SLOT_TIMES[0]);

        // Type 5: slot 2's texts, but its own alarm at 10:00.
        broadcast(new Intent(ACTION).setClass(app, StudyReminderReceiver.class).putExtra(StudyReminderReceiver.EXTRA_REMINDER_TYPE, 5));
        assertPairOfSlot(2, shadowOf(notifications).getNotification(2002));
        assertArmed(105, 5, SLOT_TIMES[0]);
    }

    @Test
    public void nullOrUnrelatedIntentDoesNothing() {
        new StudyReminderReceiver().onReceive(app, null);
        broadcast(new Intent("com.obmelio.academy.OTHER").setClass(app, StudyReminderReceiver.class));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        throw new AssertionError("no alarm with request code " + requestCode);
    }

    private void assertDailyThree() {
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        for (int slot = 0; slot < 3; slot++) {
            assertArmed(100 + slot, slot, SLOT_TIMES[slot]);
        }
    }

    private void assertArmed(int requestCode, int type, int[] time) {
        ScheduledAlarm alarm = alarm(requestCode);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = now.with(LocalTime.of(time[0], time[1]));
        assertEquals((next.isAfter(now) ? next : next.plusDays(1)).toInstant().toEpochMilli(), alarm.triggerAtTime);

        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(app, StudyReminderReceiver.class), intent.getComponent());
        assertEquals(ACTION, intent.getAction());
        assertEquals(type, intent.getIntExtra(StudyReminderReceiver.EXTRA_REMINDER_TYPE, -1));
    }

    /** Title and text are one title/message pair of the slot, and the big text repeats the text. */
    private static void assertPairOfSlot(int slot, Notification notification) throws Exception {
        Field reminders = StudyReminderReceiver.class.getDeclaredField("REMINDERS");
        reminders.setAccessible(true);
        List<String> texts = Arrays.asList(((String[][]) reminders.get(null))[slot]);
        int title = texts.indexOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, title % 2);
        assertEquals(texts.get(title + 1), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(texts.get(title + 1), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
