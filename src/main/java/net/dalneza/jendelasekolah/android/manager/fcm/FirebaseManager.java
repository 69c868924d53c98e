/*
 * Subscribes the device to Firebase Cloud Messaging topics and records each successful
 * subscription in the local opfcmtopic table. The CheckSubscribeTopic methods look up the topic id
 * in that table through CountTopicId. They call SubscribeTopic only when no row exists and
 * otherwise report success at once, so the table, not Firebase, decides whether a subscribe
 * request is sent. SubscribeTopic and UnsubscribeTopic finish asynchronously: the table changes
 * and the GenericCallback is told only when the Firebase task completes. The TopicId methods build
 * per-school and per-group topic ids from the ids passed in.
 */
package net.dalneza.jendelasekolah.android.manager.fcm;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class FirebaseManager {
    /**
     * The callback may be null, and each branch checks it. An error thrown while starting the
     * request is caught below and reported at once, while a failure of the request itself arrives
     * through the completed task.
     */
    public static void SubscribeTopic(String topicid, String topicname, GenericCallback callback) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topicid)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // On failure nothing is written, so a later CheckSubscribeTopic call
                            // tries the subscription again.
                            if (!task.isSuccessful()) {
                                if (callback != null)
                                    callback.OnNegative("Failed to subscribe to " + topicid);
                            }
                             else {
                                // The insert does not check for an existing row, so calling this
                                // directly for a topic already stored adds a second row.
                                // CountTopicId then still reports the topic as subscribed.
                                SQLiteDatabase db = DbManager.getConnection();
                                SQLiteStatement stmt = db.compileStatement("INSERT INTO opfcmtopic (topicid, topicname, active) VALUES (?, ?, 1)");
                                stmt.bindString(1, topicid);
                                stmt.bindString(2, topicname);
                                stmt.executeInsert();
                                stmt.close();

                                if (callback != null)
                                    callback.OnPositive("subscribed to " + topicid);
                             }
                        }
                    });
        } catch (Exception e) {
            if (callback != null)
                callback.OnNegative(e.getMessage());

            ErrorHandler.Log("FirebaseManager.SubscribeTopic", e.getMessage(), e);
        }
    }

    public static void UnsubscribeTopic(String topicid, GenericCallback callback) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicid)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                if (callback != null)
                                    callback.OnNegative("Failed to unsubscribe from " + topicid);
                            }
                            else {
                                // Removes every row for the topic id, so the CheckSubscribeTopic
                                // methods will subscribe it again on their next call.
                                SQLiteDatabase db = DbManager.getConnection();
                                SQLiteStatement stmt = db.compileStatement("DELETE FROM opfcmtopic WHERE topicid = ?");
                                stmt.bindString(1, topicid);
                                stmt.executeUpdateDelete();
                                stmt.close();

                                if (callback != null)
                                    callback.OnPositive("unsubscribed from " + topicid);
                            }
                        }
                    });
        } catch (Exception e) {
            if (callback != null)
                callback.OnNegative(e.getMessage());

            ErrorHandler.Log("FirebaseManager.UnsubscribeTopic", e.getMessage(), e);
        }
    }

    /**
     * Topic ids join the school id, a fixed code and, for group topics, the group id, separated by
     * dots. For example, instansi_id "A1" and kelas_id "7B" give "A1.BS03.7B" in
     * TopicId_BeritaSiswaKelas.
     */
    public static String TopicId_BeritaSekolah(String instansi_id) {
        return instansi_id + ".NEWS";
    }

    public static String TopicId_BeritaSiswa(String instansi_id) {
        return instansi_id + ".BS00";
    }

    public static String TopicId_BeritaSiswaDepartemen(String instansi_id, String departemen_id) {
        return instansi_id + ".BS01." + departemen_id;
    }

    public static String TopicId_BeritaSiswaTingkat(String instansi_id, String tingkat_id) {
        return instansi_id + ".BS02." + tingkat_id;
    }

    public static String TopicId_BeritaSiswaKelas(String instansi_id, String kelas_id) {
        return instansi_id + ".BS03." + kelas_id;
    }

    /**
     * Returns how many rows store this topic id; zero means no recorded subscription.
     */
    private static long CountTopicId(String topicid) {
        SQLiteDatabase db = DbManager.getConnection();
        SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM opfcmtopic WHERE topicid = ?");
        try {
            stmt.bindString(1, topicid);

            return stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * When a row is already present, Firebase is not contacted and the callback gets OnPositive
     * straight away, on the calling thread. Every CheckSubscribeTopic method below repeats this
     * check-then-subscribe pattern.
     */
    public static void CheckSubscribeTopic_JendelaSekolah(GenericCallback callback) {
        String topicid = "JsTopicAll3477";
        if (CountTopicId(topicid) == 0)
            SubscribeTopic(topicid, "Jendela Sekolah", callback);
        else {
            if (callback != null)
                callback.OnPositive("Already Subscribed " + topicid);
        }
    }

    public static void CheckSubscribeTopic_JendelaSekolahSiswa(GenericCallback callback) {
        String topicid = "JsTopicSiswa3477";
        if (CountTopicId(topicid) == 0)
            SubscribeTopic(topicid, "Jendela Sekolah Siswa", callback);
        else {
            if (callback != null)
                callback.OnPositive("Already Subscribed " + topicid);
        }
    }

    /**
     * Each instansi_id yields its own topic, so each distinct school id subscribed to gets its own
     * row.
     */
    public static void CheckSubscribeTopic_BeritaSekolah(String instansi_id, GenericCallback callback) {
        String topicid = TopicId_BeritaSekolah(instansi_id);
        if (CountTopicId(topicid) == 0)
            SubscribeTopic(topicid, "Berita Sekolah", callback);
        else {
            if (callback != null)
                callback.OnPositive("Already Subscribed " + topicid);
        }
    }


    public static void CheckSubscribeTopic_BeritaSiswa(String instansi_id, GenericCallback callback) {
        String topicid = TopicId_BeritaSiswa(instansi_id);
        if (CountTopicId(topicid) == 0)
            SubscribeTopic(topicid, "Berita Semua Siswa", callback);
        else {
            if (callback != null)
                callback.OnPositive("Already Subscribed " + topicid);
        }
    }

    /**
     * Group topics include the group id, so a different departemen_id produces a new topic and
     * row. The previous topic stays subscribed and recorded until UnsubscribeTopic is called with
     * its id.
     */
    public static void CheckSubscribeTopic_BeritaSiswaDepartemen(String instansi_id, String departemen_id, GenericCallback callback) {
        String topicid = TopicId_BeritaSiswaDepartemen(instansi_id, departemen_id);
        if (CountTopicId(topicid) == 0)
            SubscribeTopic(topicid, "Berita Siswa per Departemen", callback);
        else {
            if (callback != null)
                callback.OnPositive("Already Subscribed " + topicid);
        }
    }

    public static void CheckSubscribeTopic_BeritaSiswaTingkat(String instansi_id, String tingkat_id, GenericCallback callback) {
        String topicid = TopicId_BeritaSiswaTingkat(instansi_id, tingkat_id);
        if (CountTopicId(topicid) == 0)
            SubscribeTopic(topicid, "Berita Siswa per Tingkat", callback);
        else {
            if (callback != null)
                callback.OnPositive("Already Subscribed " + topicid);
        }
    }

    public static void CheckSubscribeTopic_BeritaSiswaKelas(String instansi_id, String kelas_id, GenericCallback callback) {
        String topicid = TopicId_BeritaSiswaKelas(instansi_id, kelas_id);
        if (CountTopicId(topicid) == 0)
            SubscribeTopic(topicid, "Berita Siswa per Kelas", callback);
        else {
            if (callback != null)
                callback.OnPositive("Already Subscribed " + topicid);
        }
    }
}
