// Stand-in for Nexon push's local notification builder (kr.co.nexon.mdev.android.push.local.NPNotificationDataBuilder),
// not served here.
package kr.co.nexon.mdev.android.push.local;

public class NPNotificationDataBuilder {

    private final int notificationId;
    private String message = "";
    private int pushType;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    public NPNotificationDataBuilder(int notificationId) {
        this.notificationId = notificationId;
    }

    public NPNotificationDataBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public NPNotificationDataBuilder setPushType(int pushType) {
        this.pushType = pushType;
        return this;
    }

    /** A date and time (month 1-12) for push type 0, a span for push type 1. */
    public NPNotificationDataBuilder setTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        return this;
    }

    public NPNotificationData build() {
        return new NPNotificationData(notificationId, message, pushType, year, month, day, hour, minute, second);
    }
}
