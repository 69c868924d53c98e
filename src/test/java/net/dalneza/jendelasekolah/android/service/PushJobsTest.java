/*
 * Robolectric tests of the push service: notifications built from incoming messages, a new token
 * kept until log-in sends it, and the topic subscriptions recorded in the local database. Each
 * test creates PushNotificationService directly. Topic state is read from the opfcmtopic table
 * through DbManager and compared with the FirebaseMessaging subscriptions.
 */
package net.dalneza.jendelasekolah.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages, the push token and the news topics. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The seven topics expected for JB1001 at school JS0001: two general ones, news, BS00, and the
     * department, level and class topics.
     */
    private static final List<String> TOPICS = List.of("JsTopicAll3477", "JsTopicSiswa3477", "JS0001.NEWS", "JS0001.BS00",
            "JS0001.BS01.1", "JS0001.BS02.1", "JS0001.BS03.11");

    /**
     * A newly built and created service on each call, so no service state carries over between
     * messages.
     */
    private static PushNotificationService service() {
        return Robolectric.buildService(PushNotificationService.class).create().get();
    }

    /**
     * Values of the first column, one per row in query order. The cursor is closed before
     * returning.
     */
    private static List<String> column(String sql) {
        List<String> l = new ArrayList<>();
        Cursor c = DbManager.getConnection().rawQuery(sql, null);
        while (c.moveToNext()) l.add(c.getString(0));
        c.close();
        return l;
    }

    private static List<String> storedTopics() {
        // Sorted by topicid, so it can be compared with the sorted TOPICS list.
        return column("SELECT topicid FROM opfcmtopic ORDER BY topicid");
    }

    @Test
    public void dataAndNotificationMessagesPostOnHomesChannel() {
        HomeActivity h = AppDriver.login();
        NotificationManager m = h.getSystemService(NotificationManager.class);
        ShadowNotificationManager nm = shadowOf(m);
        String channel = h.getString(R.string.default_notification_channel_id);
        // Home has already created the default channel under its configured name before any
        // message arrives.
        assertEquals(h.getString(R.string.default_notification_channel_name), m.getNotificationChannel(channel).getName());

        // A message whose title and body come only in the data map.
        service().onMessageReceived(new RemoteMessage(Map.of("title", "Pengumuman", "body", "Besok sekolah libur."), null, null));
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Pengumuman", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Besok sekolah libur.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(channel, n.getChannelId());

        // A message whose title and body come as notification fields, with no data map.
        service().onMessageReceived(new RemoteMessage(null, "Keuangan", "Iuran bulan ini sudah dapat dibayar."));
        n = nm.getAllNotifications().get(0);
        assertEquals("Keuangan", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Iuran bulan ini sudah dapat dibayar.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(channel, n.getChannelId());
        // Both messages used the one existing channel and created no other.
        assertEquals(1, m.getNotificationChannels().size());
    }

    @Test
    public void aNewTokenIsKeptAndSentAtLogIn() {
        // The push service gets a new token in a process that runs nothing else; then the app is started.
        AppDriver.fresh();
        // The runtime token is cleared before and after onNewToken. The token sent at log-in can
        // then only come from what the service stored, which opdevtoken shows below.
        AppRuntime.FcmRegToken = "";
        service().onNewToken("tok-h7-0001");
        AppRuntime.FcmRegToken = "";

        AppDriver.login();
        assertEquals(List.of("tok-h7-0001"), column("SELECT token FROM opdevtoken"));
        // The server keys tokens by student id and device id joined with a slash.
        assertEquals("tok-h7-0001", stub.Store.FCM_TOKENS.get("JB1001/" + AppRuntime.DeviceId));
    }

    @Test
    public void newsTopicsAreSubscribedOnceAndRecorded() {
        AppDriver.login();
        // The test waits for the table to reach the full count before comparing contents.
        AppDriver.waitFor("topics", () -> storedTopics().size() == TOPICS.size());
        assertEquals(TOPICS.stream().sorted().toList(), storedTopics());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(TOPICS));

        // A second launch must leave the table as it was, with no topic added twice.
        AppDriver.launch();
        AppDriver.settle(3000);
        assertEquals(TOPICS.stream().sorted().toList(), storedTopics());
    }

    @Test
    public void aNewClassFromTheSchoolServerSwitchesTheClassTopic() {
        AppDriver.login();
        AppDriver.waitFor("topics", () -> storedTopics().size() == TOPICS.size());
        JsonObject st = stub.Store.student("JB1001");
        // Store hands back its own record, so changing it makes the server report class 12 on the
        // next launch.
        st.addProperty("IdKelas", "12");
        st.addProperty("Kelas", "X IPA 2");
        try {
            AppDriver.launch();
            AppDriver.waitFor("class topic", () -> storedTopics().contains("JS0001.BS03.12"));
        } finally {
            st.addProperty("IdKelas", "11");
            st.addProperty("Kelas", "X IPA 1");
        }
        // The old class topic is gone from both the table and the subscriptions, and the new one
        // is subscribed.
        assertFalse(storedTopics().contains("JS0001.BS03.11"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("JS0001.BS03.11"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("JS0001.BS03.12"));
        // The stored user row now carries the new class name.
        assertEquals(List.of("X IPA 2"), column("SELECT kelas FROM opuserlist"));
    }
}
