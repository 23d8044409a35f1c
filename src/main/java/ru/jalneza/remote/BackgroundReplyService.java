/*
 * Runs as a foreground service that polls the remote state on one background thread every 15
 * seconds. It posts a notification when a new, finished assistant reply appears in the watched
 * dialog while the app is not flagged visible. The last seen thread and assistant message id are
 * kept in the "remote_session" preferences as a baseline, so after a restart the service can still
 * announce a reply that arrived in the meantime. The static helpers start, stop and reset it from
 * other code; the enable flag comes from the active profile preferences and is checked on every
 * start and every poll.
 */
package ru.jalneza.remote;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundReplyService extends Service {
  static final String ACTION_STOP = "ru.jalneza.remote.STOP_BACKGROUND_REPLIES";
  static final String PREF_ENABLED = "background_reply_notifications_enabled";
  private static final String PREF_THREAD = "background_reply_last_thread";
  private static final String PREF_MESSAGE = "background_reply_last_message";
  private static final String PREF_BASELINE = "background_reply_baseline_saved";
  private static final String PREF_APP_VISIBLE = "remote_app_visible";
  private static final String CHANNEL_STATUS = "remote_background_status";
  private static final String CHANNEL_REPLIES = "remote_codex_replies";
  private static final int STATUS_ID = 4101;
  private static final int REPLY_ID = 4102;
  /**
   * Guards observedThread, lastAssistantId and baselineLoaded, which inspectState reads and
   * changes on the worker thread.
   */
  private final Object lock = new Object();
  private ScheduledExecutorService worker;
  private SharedPreferences preferences;
  private String observedThread = "";
  private String lastAssistantId = "";
  private boolean baselineLoaded;
  private boolean started;

  static boolean notificationsAllowed(Context context) {
    // From Android 13 the runtime notification permission is required; a missing notification
    // manager counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    var manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    return manager == null || manager.areNotificationsEnabled();
  }
  static void start(Context context) {
    // startForegroundService obliges the service to call startForeground soon afterwards, which
    // onStartCommand does on its first run.
    context.startForegroundService(new Intent(context, BackgroundReplyService.class));
  }
  static void stop(Context context) {
    context.stopService(new Intent(context, BackgroundReplyService.class));
  }
  static void resetBaseline(Context context) {
    // With these keys cleared, the next first poll finds no stored baseline and treats the current
    // finished reply as already seen.
    context.getSharedPreferences("remote_session", MODE_PRIVATE).edit().remove(PREF_THREAD).remove(PREF_MESSAGE).remove(PREF_BASELINE).apply();
  }

  @Override public void onCreate() {
    super.onCreate();
    preferences = getSharedPreferences("remote_session", MODE_PRIVATE);
    createChannels();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action removes the status notification and ends the service without asking the
    // system to restart it.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopForeground(true);
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // The enable flag is checked before going foreground, so a disabled setting never shows the
    // status notification.
    if (!RemoteProfiles.activePreferences(this).getBoolean(PREF_ENABLED, false)) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    if (!started) {
      // startForeground comes before the permission check because a service started with
      // startForegroundService must enter the foreground even if it stops right away.
      startForeground(STATUS_ID, statusNotification("Фоновые уведомления включены"));
      if (!notificationsAllowed(this)) {
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
      }
      started = true;
      // With a fixed delay, each poll starts 15 seconds after the previous one ends, and the first
      // poll runs at once.
      worker = Executors.newSingleThreadScheduledExecutor(task -> {
        var thread = new Thread(task, "onix-remote-reply-monitor");
        thread.setDaemon(true);
        return thread;
      });
      worker.scheduleWithFixedDelay(this::pollState, 0, 15, TimeUnit.SECONDS);
    }
    // START_STICKY asks the system to recreate the service if it is killed; the started flag keeps
    // repeated start commands from creating a second worker.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    started = false;
    // shutdownNow cancels future polls and interrupts a poll that is in progress.
    if (worker != null) worker.shutdownNow();
    super.onDestroy();
  }

  private void createChannels() {
    var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;
    var status = new NotificationChannel(CHANNEL_STATUS, "Работа ONIX Remote в фоне", NotificationManager.IMPORTANCE_LOW);
    status.setDescription("Нейтральный статус фоновой работы ONIX Remote.");
    status.setShowBadge(false);
    manager.createNotificationChannel(status);
    var replies = new NotificationChannel(CHANNEL_REPLIES, "Ответы Codex", NotificationManager.IMPORTANCE_DEFAULT);
    replies.setDescription("Уведомления о новых ответах в выбранном диалоге.");
    replies.enableVibration(true);
    manager.createNotificationChannel(replies);
  }

  private Notification statusNotification(String message) {
    return new Notification.Builder(this, CHANNEL_STATUS)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("ONIX Remote")
      .setContentText(message)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(openAppIntent())
      .build();
  }

  /**
   * Both notifications use this request code, and FLAG_UPDATE_CURRENT makes them share one pending
   * intent.
   */
  private PendingIntent openAppIntent() {
    return PendingIntent.getActivity(this, 4100, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void pollState() {
    // Turning the setting off ends the service on the next poll, at most one delay later.
    if (!RemoteProfiles.activePreferences(this).getBoolean(PREF_ENABLED, false)) { stopSelf(); return; }
    try {
      var response = new RemoteApi(this).state();
      inspectState(response);
      var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) manager.notify(STATUS_ID, statusNotification("Фоновые уведомления включены"));
    } catch (RemoteApi.RemoteException error) {
      // An unauthorized response stops the service; every other failure only changes the status
      // text and leaves the schedule running.
      if (error.status == HttpURLConnection.HTTP_UNAUTHORIZED) { stopSelf(); return; }
      updateStatus("Нет связи · повторим позже");
    } catch (Exception ignored) {
      // Catching everything matters here: an exception escaping a task run by
      // scheduleWithFixedDelay cancels all later runs.
      updateStatus("Нет связи · повторим позже");
    }
  }

  /**
   * Decides whether a reply is new by comparing the newest assistant id with lastAssistantId. For
   * example, with lastAssistantId "a1", a poll showing "a2" with busy true returns without
   * changes. The next poll showing "a2" with busy false stores "a2" and posts, and later polls
   * showing "a2" return early.
   */
  private void inspectState(JSONObject state) {
    var thread = state.optString("threadId", "");
    var assistantId = latestAssistantId(state.optJSONArray("messages"));
    var busy = state.optBoolean("busy", false);
    // States without a thread id are ignored entirely, even before the baseline is loaded.
    if (thread.isEmpty()) return;
    synchronized (lock) {
      if (!baselineLoaded) {
        // Исходная точка сохраняется и во время активного ответа.
        var storedThread = preferences.getString(PREF_THREAD, "");
        var storedMessage = preferences.getString(PREF_MESSAGE, "");
        var storedBaseline = preferences.getBoolean(PREF_BASELINE, false);
        baselineLoaded = true;
        observedThread = thread;
        // A stored message id only counts when it belongs to the same thread; otherwise every
        // reply in the thread starts out unseen.
        lastAssistantId = storedThread.equals(thread) ? storedMessage : "";
        if (storedBaseline && storedThread.equals(thread)
          && !assistantId.isEmpty() && !assistantId.equals(lastAssistantId)
          && !busy && !preferences.getBoolean(PREF_APP_VISIBLE, false)) postReply(state);
        // A finished reply is now known, so the next poll does not announce it again.
        if (!busy) lastAssistantId = assistantId;
        // The id saved here is the newest one even while busy, but the in-memory lastAssistantId
        // keeps the older value, so this running service still announces that reply once it
        // finishes.
        saveBaseline(thread, assistantId);
        return;
      }
      // Switching dialogs adopts the new thread's current reply as already seen, without
      // notifying.
      if (!thread.equals(observedThread)) {
        observedThread = thread;
        lastAssistantId = assistantId;
        saveBaseline(thread, assistantId);
        return;
      }
      if (assistantId.isEmpty() || assistantId.equals(lastAssistantId)) return;
      // busy=true — ответ ещё идёт, baseline не продвигаем.
      if (busy) return;
      lastAssistantId = assistantId;
      saveBaseline(thread, assistantId);
      if (!preferences.getBoolean(PREF_APP_VISIBLE, false)) postReply(state);
    }
  }

  /**
   * Walks from the end of the list and returns the first assistant message with a non-empty id.
   * Assistant entries without an id are skipped, and finding no match gives an empty string.
   */
  private String latestAssistantId(JSONArray messages) {
    if (messages == null) return "";
    for (var index = messages.length() - 1; index >= 0; index -= 1) {
      var message = messages.optJSONObject(index);
      if (message != null && "assistant".equals(message.optString("role"))) {
        var id = message.optString("id", "");
        if (!id.isEmpty()) return id;
      }
    }
    return "";
  }

  private void saveBaseline(String thread, String assistantId) {
    preferences.edit().putString(PREF_THREAD, thread).putString(PREF_MESSAGE, assistantId).putBoolean(PREF_BASELINE, true).apply();
  }

  private void postReply(JSONObject state) {
    var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Permission and system settings are checked again at post time, because they can change after
    // the service starts.
    if (manager == null || !notificationsAllowed(this)) return;
    // В уведомлении показывается только название диалога, без текста переписки.
    var threadTitle = state.optString("threadTitle", "").trim();
    var body = threadTitle.isEmpty() ? "В текущем диалоге" : threadTitle;
    manager.notify(REPLY_ID, new Notification.Builder(this, CHANNEL_REPLIES)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("Последний ответ из чата")
      .setContentText(body)
      .setCategory(Notification.CATEGORY_MESSAGE)
      .setAutoCancel(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setContentIntent(openAppIntent())
      .build());
  }

  /**
   * Replaces the status notification's text in place, because it reuses STATUS_ID.
   */
  private void updateStatus(String message) {
    var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.notify(STATUS_ID, statusNotification(message));
  }
}
