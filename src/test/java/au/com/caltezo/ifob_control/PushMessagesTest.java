/*
 * Drives IfobControlFirebaseMessagingService directly with RemoteMessage objects built by
 * message(). It then checks what the service stored through SiteNotificationHelper and
 * SiteRepository, the notifications posted to the NotificationManager, and the calls recorded by
 * the session's push object. setUp() starts the home screen and adds one site, whose serial and
 * device index a message must carry to be matched. The messages-screen tests open that screen from
 * the site's row on the home list and wait on the adapter and the recorded calls, because loading
 * does not finish within one idle.
 */
package au.com.caltezo.ifob_control;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.sitedata.SyncEntry;
import au.com.caltezo.ifobcontrol.R;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import standins.PushServiceStandIn;

import static au.com.caltezo.ifob_control.Home.idle;
import static au.com.caltezo.ifob_control.Home.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as Firebase hands them to the app's service (a RemoteMessage with the data keys the
 * service reads), a new push token, and the messages screen, against the push-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SiteSession session = new SiteSession();
    private PushServiceStandIn push;
    private SitesHome home;
    private SyncEntry site;

    @Before
    public void setUp() {
        push = session.push;
        home = session.start();
        // The site is added through the settings form; index() reads the device index it was given
        // there.
        site = session.addSite();
    }

    @Test
    public void pushMessageIsStoredPostedAndOpensTheSiteMessages() throws Exception {
        IfobControlFirebaseMessagingService service = Robolectric.setupService(IfobControlFirebaseMessagingService.class);
        // Message id 42 becomes both the stored notification value and the id the notification is
        // posted under, which is read back with getNotification(42).
        service.onMessageReceived(message(SiteSession.SERIAL, index(), SiteSession.NAME, "42", "true", "Alarm", "Zone 2 <b>alarm</b>"));

        assertEquals(1, SiteNotificationHelper.countBySite(context, site.getId()));
        assertEquals(42, SiteNotificationHelper.getFirstNotificationValue(context, site.getId()));
        SyncEntry saved = SiteRepository.Companion.getSite(context, site.getId());
        assertTrue(saved.getHasNewMessages());
        assertTrue(saved.getHasAlarmMessage());
        // Lets the home list rebind the site's row with the alarm marker before it is read.
        idle();
        ListView sites = home.findViewById(R.id.sitesListView);
        assertEquals(View.VISIBLE, sites.getChildAt(0).findViewById(R.id.alarmMessageMarker).getVisibility());
        // The acknowledgement to the push service is waited for, with idles in between, rather
        // than asserted at once.
        waitFor(() -> push.received.contains(42));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        assertNotNull(notification);
        // An alarm message (is_alarm true) is posted on the alarm channel, while the summary below
        // uses the plain alerts channel.
        assertEquals("ifob_control_alarm_alerts_2", notification.getChannelId());
        assertEquals("Alarm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The HTML markup in the body is dropped from the notification text.
        assertEquals("Zone 2 alarm", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a second message for the site replaces it with a summary of both
        service.onMessageReceived(message(SiteSession.SERIAL, index(), SiteSession.NAME, "43", "false", "Message", "Service due"));
        assertEquals(2, SiteNotificationHelper.countBySite(context, site.getId()));
        // Two messages are stored, but there is still only one notification, posted under the
        // first id, 42.
        assertEquals(1, shadowOf(manager).size());
        notification = shadowOf(manager).getNotification(42);
        // The summary title is the site's name followed by the count of stored messages, 2.
        assertEquals(SiteSession.NAME + " - 2 new alarm reports", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ifob_control_alerts_2", notification.getChannelId());

        // tapping it opens the site's messages
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Starts a SitesHome from the intent saved in the content PendingIntent, as tapping the
        // notification would.
        SitesHome opened = Robolectric.buildActivity(SitesHome.class, tap).setup().get();
        idle();
        // The fragment held in R.id.container is the one shown.
        Fragment top = opened.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof MessagesFragment);
        TextView siteName = opened.getSupportActionBar().getCustomView().findViewById(R.id.siteName);
        assertEquals(SiteSession.NAME, siteName.getText().toString());
        // Showing the site's messages asks the push service for them, so a get_msgs call must be
        // recorded.
        waitFor(() -> !push.calls("get_msgs").isEmpty());
    }

    @Test
    public void returningHomeClearsTheStoredNotifications() {
        IfobControlFirebaseMessagingService service = Robolectric.setupService(IfobControlFirebaseMessagingService.class);
        service.onMessageReceived(message(SiteSession.SERIAL, index(), SiteSession.NAME, "501", "true", "Alarm", "Barn door alarm"));
        // the home screen's onStart cancels the notifications and tells the app to forget them
        Home.start();
        // Message 503 arrives after the home screen cleared the store. It alone is counted (1, not
        // 2) and is posted with its own title and text rather than as a summary.
        service.onMessageReceived(message(SiteSession.SERIAL, index(), SiteSession.NAME, "503", "false", "Message", "Service due"));

        assertEquals(1, SiteNotificationHelper.countBySite(context, site.getId()));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(503);
        assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Service due", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushMessagesTheServiceDrops() throws Exception {
        IfobControlFirebaseMessagingService service = Robolectric.setupService(IfobControlFirebaseMessagingService.class);
        // a serial no stored site has
        service.onMessageReceived(message("654321", index(), SiteSession.NAME, "43", "false", "Message", "Hello"));
        // a key missing (no body)
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("panel_sn", SiteSession.SERIAL).addData("device_index", index()).addData("site_name", SiteSession.NAME)
                .addData("message_id", "44").addData("is_alarm", "false").addData("title", "Message").build());

        // Neither message was taken: nothing is stored, the site has no new-message flag and no
        // notification is posted.
        assertEquals(0, SiteNotificationHelper.countBySite(context, site.getId()));
        assertFalse(SiteRepository.Companion.getSite(context, site.getId()).getHasNewMessages());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        // There is no call to wait for here, so a fixed half second is allowed for any
        // msg_received call before asserting that none came.
        Thread.sleep(500);
        assertTrue(push.calls("msg_received").isEmpty());
    }

    @Test
    public void newTokenIsKeptAndSentToThePushService() {
        IfobControlFirebaseMessagingService service = Robolectric.setupService(IfobControlFirebaseMessagingService.class);
        // The token is kept by the application object, which is the IfobControl cast below.
        service.onNewToken("token-1");

        assertEquals("token-1", ((IfobControl) context).getDeviceToken());
        ((IfobControl) context).resetState();
        ((IfobControl) context).refreshState();
        // Resetting and then refreshing the application's state does not lose the token.
        assertEquals("token-1", ((IfobControl) context).getDeviceToken());
        // to both production servers
        assertEquals(2, push.calls("handshake").size());
        // Handshakes are recorded in order, with the au host first; the eu one carries the new
        // token as p_tok.
        assertEquals("au", push.calls("handshake").get(0).host);
        assertEquals("eu", push.calls("handshake").get(1).host);
        assertEquals("token-1", push.calls("handshake").get(1).request.optString("p_tok"));
    }

    @Test
    public void messagesScreenListsTheMessagesByDateAndMarksThemRead() throws Exception {
        // Both markers are saved as set, so the test can see that opening the messages clears
        // them.
        site.setHasNewMessages(true);
        site.setHasAlarmMessage(true);
        SiteRepository.Companion.saveSite(context, site);
        push.addMessage(SiteSession.SERIAL, "Alarm", "Zone 2 alarm", true, "2024-05-16 22:10:00");
        push.addMessage(SiteSession.SERIAL, "Service", "Service visit<br>on Friday", false, "2024-05-17 09:00:00");
        push.addMessage(SiteSession.SERIAL, "Service", "Battery replaced", false, "2024-05-17 11:30:00");
        // A message for another serial must not be listed and must keep its flag at 0.
        push.addMessage("999999", "Other", "Another panel", false, "2024-05-17 11:30:00");

        ListView sites = home.findViewById(R.id.sitesListView);
        sites.getChildAt(0).findViewById(R.id.messagesLabel).performClick();
        idle();
        ListView list = home.findViewById(R.id.messagesListView);
        // Waits for both the three site messages and the mark_msg call, because marking them read
        // follows the load.
        waitFor(() -> list.getAdapter().getCount() == 3 && !push.calls("mark_msg").isEmpty());

        // newest first, a date heading where the day changes
        String[][] rows = {{"Battery replaced", "Fri 17 May, 2024"}, {"Service visit\non Friday", null},
                {"Zone 2 alarm", "Thu 16 May, 2024"}};
        // Each row is built fresh from the adapter. Row 2 has no heading because it falls on the
        // same day as row 1, and its HTML line break shows as a newline.
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.messageText)).getText().toString());
            TextView separator = row.findViewById(R.id.separator);
            assertEquals(rows[i][1] != null, separator.getVisibility() == View.VISIBLE);
            if (rows[i][1] != null) {
                assertEquals(rows[i][1], separator.getText().toString());
            }
        }
        // the installer's page for the site's server and serial above the list
        assertEquals("https://au.push-service.example/messages_installer_info?serial=" + SiteSession.SERIAL,
                shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl());
        // marked read here and at the push service, the site's markers cleared
        assertTrue(MessageRepository.Companion.listUnreadMessages(context, site.getId()).isEmpty());
        // Only this site's messages end with flag 9; the one for the other serial keeps 0, so
        // marking read goes by serial.
        for (PushServiceStandIn.Message message : push.messages) {
            assertEquals(message.serial.equals(SiteSession.SERIAL) ? 9 : 0, message.flag);
        }
        SyncEntry saved = SiteRepository.Companion.getSite(context, site.getId());
        assertFalse(saved.getHasNewMessages());
        assertFalse(saved.getHasAlarmMessage());
    }

    private String index() {
        // The site's device index as text, because RemoteMessage data values are strings.
        return String.valueOf(site.getDeviceIndex());
    }

    private static RemoteMessage message(String serial, String deviceIndex, String siteName, String id,
                                         String alarm, String title, String body) {
        // Sets every data key the service reads; the dropped-message test builds one by hand
        // without the body key.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("panel_sn", serial).addData("device_index", deviceIndex).addData("site_name", siteName)
                .addData("message_id", id).addData("is_alarm", alarm).addData("title", title).addData("body", body)
                .build();
    }

    @Test
    public void pushForARenamedSiteIsMatchedBySerialAndDevice() {
        IfobControlFirebaseMessagingService service = Robolectric.setupService(IfobControlFirebaseMessagingService.class);
        // The name in the message differs from the stored one, yet the message is counted for the
        // site, so the name is not needed for the match.
        service.onMessageReceived(message(SiteSession.SERIAL, index(), "Old name", "61", "false", "Message", "Hello"));

        assertEquals(1, SiteNotificationHelper.countBySite(context, site.getId()));
        assertTrue(SiteRepository.Companion.getSite(context, site.getId()).getHasNewMessages());
    }

    @Test
    public void todaysMessagesAreHeadedTodayWestOfUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Moves the default zone behind UTC; the finally block restores it so later tests keep the
        // original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // the day that the app's clock (Robolectric's) shows in that zone
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date(ShadowSystem.currentTimeMillis()));
            // A message at 09:00 on the day that the app's clock shows in that zone must be headed
            // as today, not with a date.
            push.addMessage(SiteSession.SERIAL, "Service", "Battery replaced", false, today + " 09:00:00");
            ListView sites = home.findViewById(R.id.sitesListView);
            sites.getChildAt(0).findViewById(R.id.messagesLabel).performClick();
            idle();
            ListView list = home.findViewById(R.id.messagesListView);
            waitFor(() -> list.getAdapter().getCount() == 1);

            TextView separator = list.getAdapter().getView(0, null, list).findViewById(R.id.separator);
            assertEquals(home.getString(R.string.today), separator.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pullingToRefreshShowsMessagesAfterARefreshFoundNone() throws Exception {
        ListView sites = home.findViewById(R.id.sitesListView);
        sites.getChildAt(0).findViewById(R.id.messagesLabel).performClick();
        idle();
        ListView list = home.findViewById(R.id.messagesListView);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
        // Waits for the first load to finish, so the pull below starts a refresh of its own.
        waitFor(() -> home.findViewById(R.id.loadingMessagesProgressBarLayout).getVisibility() == View.GONE);
        pullDown(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // With no messages, the list stays GONE after the refresh.
        assertEquals(View.GONE, list.getVisibility());

        push.addMessage(SiteSession.SERIAL, "Service", "Battery replaced", false, "2024-05-17 11:30:00");
        pullDown(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // A refresh after one that found nothing must show the list again, holding the single new
        // message.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.noMessagesLabel).getVisibility());
    }

    /**
     * Pulls the list down to refresh: the layout shows its spinner and calls the listener that the
     * app set on it (Robolectric does not run the spinner's animation, at whose end it is called).
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // The private mListener field is read by reflection to reach the listener the app set.
        Field listener = layout.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) comes first, so the waits on isRefreshing() see a refresh that the
        // app itself has to end.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
