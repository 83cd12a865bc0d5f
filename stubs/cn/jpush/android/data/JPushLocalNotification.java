// Stand-in for the JPush SDK (JPushLocalNotification): the fields of a scheduled local notification.
package cn.jpush.android.data;

public class JPushLocalNotification {
    long builderId, notificationId, broadcastTime;
    String content, title, extras;

    public void setBuilderId(long builderId) {
        this.builderId = builderId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "JPushLocalNotification{id=" + notificationId + ", title=" + title + ", content=" + content + ", at=" + broadcastTime + "}";
    }
}
