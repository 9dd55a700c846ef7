// Stand-in for Nexon push's local notification data (kr.co.nexon.mdev.android.push.local.NPNotificationData),
// not served here: what one local push holds.
package kr.co.nexon.mdev.android.push.local;

public class NPNotificationData {

    final int notificationId;
    final String message;
    /** 0: fire at the given date and time; 1: fire once the given span has passed. */
    final int pushType;
    final int year;
    final int month;
    final int day;
    final int hour;
    final int minute;
    final int second;

    NPNotificationData(int notificationId, String message, int pushType,
                       int year, int month, int day, int hour, int minute, int second) {
        this.notificationId = notificationId;
        this.message = message;
        this.pushType = pushType;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public int getPushType() {
        return pushType;
    }

    /** year, month, day, hour, minute, second as given. */
    public int[] getTime() {
        return new int[]{year, month, day, hour, minute, second};
    }
}
