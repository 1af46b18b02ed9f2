package au.com.caltezo.ifob_control

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.sitedata.IdPair as SiteNotification
import app.sitedata.SyncEntry as Site
import au.com.caltezo.ifobcontrol.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.NoSuchElementException

/**
 * IfobControlFirebaseMessagingService
 *
 * Handles incoming FCM data messages and presents push notifications.
 */
class IfobControlFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Converts an HTML string to a [Spanned], selecting the appropriate API
     * level flag for the running device.
     */
    private fun toSpanned(s: String): Spanned {
        // The flagged overload with FROM_HTML_MODE_LEGACY is only reached above N; devices up to
        // and including N use the one-argument form.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            android.text.Html.fromHtml(s)
        } else {
            android.text.Html.fromHtml(s, android.text.Html.FROM_HTML_MODE_LEGACY)
        }
    }

    /**
     * Passes [messageId] for [currentSite] to [SiteRefresher]; run on a
     * worker thread.
     */
    private fun acknowledgeMessageInBackground(service: IfobControlFirebaseMessagingService,
                                        currentSite: Site,
                                        messageId: Int) {
        SiteRefresher().acknowledgeMessage(
            service.applicationContext,
            currentSite,
            messageId
        )
    }

    /**
     * Posts one notification per site from all stored records for that site: one record gives its
     * text under the pushed title, several give a "<site> - <n> new alarm reports" summary. No
     * records means nothing is posted.
     */
    private fun showNotification(site: Site, title: String, channelId: String) {
        val resultIntent = Intent(applicationContext, SitesHome::class.java)

        val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(0xFF6D1F)

        // Sound and vibration are set on the builder only below Android Oreo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The alarm channel gets the long tone and long vibration; every other channel gets
            // the short tone and a short buzz.
            if (channelId == "ifob_control_alarm_alerts_2") {
                builder.setSound(Uri.parse("android.resource"
                        + File.pathSeparator
                        + File.separator + File.separator
                        + packageName + File.separator
                        + "raw" + File.separator + "thirty_sec"))
                // A 0 ms start, then 35 pulses of 700 ms, each followed by a 150 ms gap: 35×700 +
                // 35×150 = 29,750 ms, about 30 seconds.
                builder.setVibrate(longArrayOf(0, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700,
                        150, 700, 150, 700, 150, 700, 150)
                )
            } else {
                builder.setSound(Uri.parse("android.resource"
                        + File.pathSeparator
                        + File.separator + File.separator
                        + packageName + File.separator
                        + "raw" + File.separator + "short_tone"))
                // Two 150 ms pulses 40 ms apart, 340 ms in all.
                builder.setVibrate(longArrayOf(0, 150, 40, 150))
            }
        }

        val siteNotifications = SiteNotificationHelper.listBySite(applicationContext, site.id)
        when (val notificationCount = siteNotifications.size) {
            1 -> {
                builder.setContentTitle(title)
                builder.setContentText(toSpanned(
                        siteNotifications[0].messageText
                ))
                // The record's mainNotificationID is both the PendingIntent request code and the notification
                // id, so posting again with the same id replaces this notification.
                val singleId = siteNotifications[0].mainNotificationID
                val singleBundle = Bundle()
                singleBundle.putString("serial", site.serialNumber.toString())
                singleBundle.putString("deviceIndex", site.deviceIndex.toString())
                // Spaces in the site name are encoded as "|_|", so whatever reads the "siteName"
                // extra has to turn them back into spaces.
                singleBundle.putString("siteName", site.siteName.replace(" ", "|_|"))
                resultIntent.putExtra("siteNotification", singleBundle)
                resultIntent.action = "au.com.caltezo.ifob_control.NOTIFICATION_PRESS"

                // FLAG_IMMUTABLE exists from API 23 (M), so older devices pass only
                // FLAG_UPDATE_CURRENT. That flag replaces the extras of an existing matching
                // PendingIntent, so a tap delivers the latest bundle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    builder.setContentIntent(PendingIntent.getActivity(applicationContext, singleId!!,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                } else {
                    builder.setContentIntent(PendingIntent.getActivity(applicationContext, singleId!!,
                            resultIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
                NotificationManagerCompat.from(this).notify(singleId, builder.build())
            }
            // No stored records for the site: nothing is posted.
            0 -> return
            else -> {
                // multiple notifications
                val inboxStyle = NotificationCompat.InboxStyle()

                for (notification in siteNotifications.reversed()) {
                    inboxStyle.addLine(toSpanned(notification.messageText))
                }
                builder.setStyle(inboxStyle)
                // For example, a site named "Depot" with three records gives "Depot - 3 new alarm
                // reports".
                val notificationTitle = "${site.siteName} - ${siteNotifications.size} new alarm reports"
                builder.setContentTitle(notificationTitle)
                builder.setContentText(toSpanned(
                        siteNotifications[notificationCount - 1].messageText
                ))
                // The id comes from the last record in the list, so which notification is replaced
                // depends on that record's count.
                val multiId = siteNotifications[notificationCount - 1].mainNotificationID
                val multiBundle = Bundle()
                multiBundle.putString("serial", site.serialNumber.toString())
                multiBundle.putString("deviceIndex", site.deviceIndex.toString())
                multiBundle.putString("siteName", site.siteName.replace(" ", "|_|"))
                resultIntent.putExtra("siteNotification", multiBundle)
                resultIntent.action = "au.com.caltezo.ifob_control.NOTIFICATION_PRESS"

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    builder.setContentIntent(PendingIntent.getActivity(applicationContext, multiId,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                } else {
                    builder.setContentIntent(PendingIntent.getActivity(applicationContext, multiId,
                            resultIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
                NotificationManagerCompat.from(this).notify(multiId, builder.build())
            }
        }
    }

    /**
     * Parses the FCM data map, resolves the matching [Site], persists the
     * notification record, presents a device notification, and broadcasts
     * "newPushMessage" locally.
     *
     * Expected data-message keys:
     *   panel_sn    – panel serial number
     *   device_index – IFOB device index
     *   site_name   – site display name
     *   message_id  – numeric message identifier
     *   is_alarm    – "true" for alarm events
     *   title       – notification title
     *   body        – notification body (may contain HTML)
     */
    override fun onMessageReceived(pushMessage: RemoteMessage) {
        val panelSn: Long
        val deviceIndex: Long
        val siteName: String
        val messageId: Int
        val isAlarm: Boolean
        val title: String
        val body: String

        // getValue throws NoSuchElementException for a missing key, so a message lacking any of
        // the seven keys is dropped before any lookup or save.
        try {
            val data = pushMessage.data
            panelSn     = data.getValue("panel_sn").toLong()
            deviceIndex = data.getValue("device_index").toLong()
            siteName    = data.getValue("site_name")
            messageId   = data.getValue("message_id").toInt()
            // Only the exact lowercase string "true" marks an alarm.
            isAlarm     = data.getValue("is_alarm") == "true"
            title       = data.getValue("title")
            body        = data.getValue("body")
        } catch (e: NoSuchElementException) {
            return
        }

        var currentSite = SiteRepository.findSiteBySerialDeviceName(
            applicationContext,
            panelSn.toString(),
            deviceIndex.toString(),
            siteName
        )

        if (currentSite == null) {
            // toLong drops leading zeros, so "00123" arrives as 123. The retry adds "00" back to
            // reach serials stored with that prefix.
            if (!panelSn.toString().startsWith("00")) {
                // Retry with the serial number prefixed by "00".
                currentSite = SiteRepository.findSiteBySerialDeviceName(
                    applicationContext,
                    "00$panelSn",
                    deviceIndex.toString(),
                    siteName
                )
                // This last lookup ignores the site name, so a renamed site still matches on
                // serial and device index.
                if (currentSite == null) {
                    // Fall back to matching by serial number and device index only.
                    currentSite = SiteRepository.findSiteBySerialAndDevice(
                        applicationContext,
                        "00$panelSn",
                        deviceIndex.toString()
                    )
                }
            }
            // A serial stored without leading zeros, under a changed site name.
            if (currentSite == null) {
                // Fall back to matching by serial number and device index only.
                currentSite = SiteRepository.findSiteBySerialAndDevice(
                    applicationContext,
                    panelSn.toString(),
                    deviceIndex.toString()
                )
            }
        }

        // If no site matches, the message is dropped: nothing is stored, shown or broadcast.
        val site = currentSite ?: return

        // The first record for a site takes this message id as its mainNotificationID. Later records take
        // getFirstNotificationValue instead of their own id, and showNotification uses a record's
        // mainNotificationID as the notification id.
        if (SiteNotificationHelper.countBySite(applicationContext, site.id) == 0) {
            val newNotification = SiteNotification()
            newNotification.mainNotificationID = messageId
            newNotification.messageText = body
            newNotification.siteID = site.id
            SiteNotificationHelper.saveNotification(applicationContext, newNotification)
        } else {
            val newNotification = SiteNotification()
            newNotification.mainNotificationID = SiteNotificationHelper.getFirstNotificationValue(applicationContext, site.id)
            newNotification.messageText = body
            newNotification.siteID = site.id
            SiteNotificationHelper.saveNotification(applicationContext, newNotification)
        }

        // hasNewMessages, and hasAlarmMessage for alarms, are only set to true here, never cleared.
        site.hasNewMessages = true
        val channelId: String
        if (isAlarm) {
            site.hasAlarmMessage = true
            channelId = "ifob_control_alarm_alerts_2"
        } else {
            channelId = "ifob_control_alerts_2"
        }
        // Saved before the notification and the "newPushMessage" broadcast, so anything reacting
        // to either reads the updated flags.
        SiteRepository.saveSite(applicationContext, site)

        // A message id of 0 is not acknowledged.
        if (messageId != 0) {
            // The acknowledgement runs on its own thread so that this callback does not wait for
            // it; the notification is posted without waiting for it to finish.
            Thread {
                acknowledgeMessageInBackground(this, site, messageId)
            }.start()
        }

        showNotification(site, title, channelId)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("newPushMessage"))
    }

    /**
     * Passes a new FCM registration token to [IfobControl].
     */
    override fun onNewToken(token: String) {
        // Requires the application object to be IfobControl; the cast throws ClassCastException
        // otherwise.
        (application.applicationContext as IfobControl).storeToken(token)
    }
}
