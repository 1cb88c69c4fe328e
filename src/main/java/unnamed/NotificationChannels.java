/*
 * Holds the notification channel id string for audio downloads.
 */
package unnamed;

public class NotificationChannels {
    public static final String CHANNEL_ID = "audioDownloadChannel";
}
