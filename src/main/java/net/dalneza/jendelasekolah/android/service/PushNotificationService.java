package net.dalneza.jendelasekolah.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

import org.json.JSONObject;

/**
 * Shows an incoming Firebase message as a system notification and stores each newly issued
 * registration token. Title and body come from the data payload when one is present, otherwise
 * from the notification payload. New tokens go into AppRuntime.FcmRegToken and replace the single
 * row of the opdevtoken table.
 */
public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage message) {
		super.onMessageReceived(message);

        try {
            if (message.getData().size() > 0) {
                Map<String, String> res = message.getData();

                // getString throws JSONException when "title" or "body" is missing. The catch then
                // logs the error and no notification is shown.
                JSONObject json = new JSONObject(res);

                String title = json.getString("title");
                String content = json.getString("body");


                // This Notification.Builder constructor takes a channel id, which is read from the
                // default_notification_channel_id string resource. Auto-cancel removes the
                // notification when the user taps it.
                Notification.Builder notificationBuilder = new Notification.Builder(this, this.getResources().getString(R.string.default_notification_channel_id))
                        .setContentTitle(json.getString("title"))
                        .setContentText(json.getString("body"))
                        .setSmallIcon(R.drawable.icon_notif_js2)
                        .setAutoCancel(true);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Every notification uses id 0, so a new message replaces the one already shown
                // instead of stacking.
                notificationManager.notify(0, notificationBuilder.build());
            } else {
                // Reached when the data map is empty, so the title and body are read from the
                // notification payload instead.
                String title = message.getNotification().getTitle();
                String content = message.getNotification().getBody();

				Notification.Builder notificationBuilder = new Notification.Builder(this, this.getResources().getString(R.string.default_notification_channel_id))
						.setContentTitle(title)
						.setContentText(content)
						.setSmallIcon(R.drawable.icon_notif_js2)
						.setAutoCancel(true);

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				notificationManager.notify(0, notificationBuilder.build());
            }
        } catch (Exception e) {
            ErrorHandler.Log("PushNotifSvc_onMessageReceived", e.getMessage(), e);
        }
    }

    @Override
    public void onNewToken(String token) {
		super.onNewToken(token);

		// The token is set in AppRuntime before saving, because saveFcmRegToken reads it from
		// there.
		AppRuntime.FcmRegToken = token;
		this.saveFcmRegToken();
    }

	/**
	 * Reads the private preferences file "_" and returns "empty" when key "fb" has never been
	 * written.
	 */
	public static String getStoredToken(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("_", MODE_PRIVATE);
		return sharedPrefs.getString("fb", "empty");
	}

	private void saveFcmRegToken() {
		try {
			// save
			// The service can run in a process that has opened no screen, so no connection yet.
			DbManager.connect(getApplicationContext());
			// Clearing the table first leaves at most one stored token after the insert.
			DbManager.execNonQuery("DELETE FROM opdevtoken");

			final String sql = "INSERT INTO opdevtoken (token) VALUES (?)";
			final SQLiteDatabase db = DbManager.getConnection();
			// Try-with-resources closes the statement even if the bind or insert throws.
			try (SQLiteStatement statement = db.compileStatement(sql)) {
				statement.bindString(1, AppRuntime.FcmRegToken);
				statement.executeInsert();
			}
		} catch (Exception e) {
			ErrorHandler.Log("PushNotifSvc_saveFcmRegToken", e.getMessage(), e);
		}
	}

}
