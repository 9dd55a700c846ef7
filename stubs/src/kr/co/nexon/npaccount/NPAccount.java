// Stand-in for Nexon's NPAccount (kr.co.nexon.npaccount.NPAccount), not served here: only its local
// push calls. A local push is scheduled as an alarm that NPLocalPushReceiver turns into a system
// notification; cancelling drops the alarm and any notification already shown.
package kr.co.nexon.npaccount;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kr.co.nexon.mdev.android.push.local.NPLocalPushReceiver;
import kr.co.nexon.mdev.android.push.local.NPNotificationData;

public class NPAccount {

    private static final String LOG_TAG = "NPAccount";
    private static NPAccount instance;

    private final Set<Integer> scheduled = new LinkedHashSet<>();

    private NPAccount() {
    }

    public static synchronized NPAccount getInstance(Context context) {
        if (instance == null) {
            instance = new NPAccount();
        }
        return instance;
    }

    /** The application of [context]; the running one when no activity is given yet (null). */
    private static Context app(Context context) {
        return context != null ? context.getApplicationContext() : ActivityThread.currentApplication();
    }

    public void dispatchLocalPush(Context context, NPNotificationData data) {
        Context appContext = app(context);
        long triggerAt = triggerTime(data);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w(LOG_TAG, "no alarm service, local push " + data.getNotificationId() + " dropped");
            return;
        }
        Intent intent = new Intent(appContext, NPLocalPushReceiver.class)
                .putExtra(NPLocalPushReceiver.EXTRA_ID, data.getNotificationId())
                .putExtra(NPLocalPushReceiver.EXTRA_MESSAGE, data.getMessage());
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(appContext, intent, data.getNotificationId(),
                PendingIntent.FLAG_UPDATE_CURRENT));
        synchronized (scheduled) {
            scheduled.add(data.getNotificationId());
        }
        Log.i(LOG_TAG, "local push " + data.getNotificationId() + " type " + data.getPushType() + " at " + triggerAt);
    }

    public void cancelLocalPush(Context context, int notificationId) {
        Context appContext = app(context);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = pendingIntent(appContext, new Intent(appContext, NPLocalPushReceiver.class), notificationId,
                PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            if (alarmManager != null) {
                alarmManager.cancel(pending);
            }
            pending.cancel();
        }
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
        synchronized (scheduled) {
            scheduled.remove(notificationId);
        }
    }

    public void cancelAllLocalPush(Context context) {
        List<Integer> ids;
        synchronized (scheduled) {
            ids = new ArrayList<>(scheduled);
        }
        for (int id : ids) {
            cancelLocalPush(context, id);
        }
    }

    /** Ids of the local pushes scheduled and neither fired nor cancelled. */
    public List<Integer> getScheduledLocalPushIds() {
        synchronized (scheduled) {
            return new ArrayList<>(scheduled);
        }
    }

    public static void onLocalPushFired(int notificationId) {
        NPAccount account = instance;
        if (account != null) {
            synchronized (account.scheduled) {
                account.scheduled.remove(notificationId);
            }
        }
    }

    private static PendingIntent pendingIntent(Context appContext, Intent intent, int notificationId, int flags) {
        return PendingIntent.getBroadcast(appContext, notificationId, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long triggerTime(NPNotificationData data) {
        Calendar calendar = Calendar.getInstance();
        int[] time = data.getTime();
        if (data.getPushType() == 0) {
            calendar.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.add(Calendar.YEAR, time[0]);
            calendar.add(Calendar.MONTH, time[1]);
            calendar.add(Calendar.DAY_OF_MONTH, time[2]);
            calendar.add(Calendar.HOUR_OF_DAY, time[3]);
            calendar.add(Calendar.MINUTE, time[4]);
            calendar.add(Calendar.SECOND, time[5]);
        }
        return calendar.getTimeInMillis();
    }
}
