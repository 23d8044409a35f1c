/*
 * Drives MainActivity's menu under Robolectric against the server StandIn supplies. KeptSession is
 * registered as the shadow for installer sessions, so the bytes an install writes can be compared
 * with the APK file on disk. menu() signs in, waits for the chat workspace and opens the menu, and
 * each test then picks an item from the resulting dialog. The notification test alternates two
 * helpers: reply() posts a message and waits for the thread to grow, and poll() runs one
 * BackgroundReplyService start and waits until its stored last-message id catches up. Each
 * notification assertion therefore follows a completed poll.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import standin.StandInServer;

/** MainActivity's menu tools: background reply notifications, diagnostics and the update center. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuToolsTest.KeptSession.class)
public class MenuToolsTest {
    /** Robolectric's installer session drops what is written; this one keeps it. */
    @Implements(PackageInstaller.Session.class)
    public static class KeptSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Holds the buffer from the most recent openWrite call. It is static so the install test
         * can read it without a handle on the shadow instance.
         */
        static ByteArrayOutputStream written;

        /**
         * Ignores name, offset and length and puts a fresh buffer into written, which the install
         * test compares byte for byte with the APK file.
         */
        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) {
            return written = new ByteArrayOutputStream();
        }
    }

    /**
     * Its shadow records granted permissions and started services, and its preferences are read
     * directly to see what the service and receiver stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Anna signed in, her chat workspace shown and the menu open. */
    private ActivityController<MainActivity> menu() throws Exception {
        // The sign-in happens before the activity is built, so MainActivity starts with the
        // session already in place.
        StandIn.signIn("anna", "2468");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu button is clicked only after the workspace heading appears, that is, once the
        // signed-in screen has loaded.
        Screens.await(() -> Screens.text(controller.get().getWindow().getDecorView()).contains("Пространство диалогов"));
        Screens.click(controller.get().getWindow().getDecorView(), "☰  МЕНЮ");
        return controller;
    }

    /** A fresh service instance: its first poll compares the state with the stored baseline. */
    private void poll(String thread) throws Exception {
        // The id of the thread's newest message is the mark that a finished poll leaves in the
        // preferences.
        JSONArray messages = StandIn.server().messages(thread);
        String last = messages.getJSONObject(messages.length() - 1).getString("id");
        SharedPreferences baseline = app.getSharedPreferences("remote_session", Context.MODE_PRIVATE);
        // startCommand(0, 1) passes no flags and start id 1; each call builds a new instance
        // rather than reusing the previous one.
        ServiceController<BackgroundReplyService> service = Robolectric.buildService(BackgroundReplyService.class).create().startCommand(0, 1);
        // Once background_reply_last_message equals the newest id, this poll has recorded the
        // current state, so the checks that follow see its result.
        Screens.await(() -> last.equals(baseline.getString("background_reply_last_message", "")));
        // Destroyed so that the next poll() starts a new instance instead of leaving this one
        // running.
        service.destroy();
    }

    private void reply(RemoteApi api, String thread) throws Exception {
        StandInServer server = StandIn.server();
        // Counted first so the wait below can tell when the exchange has finished.
        int count = server.messages(thread).length();
        api.post("api/message", new JSONObject().put("threadId", thread).put("text", "Проверка уведомления"));
        // count + 2 covers the posted text plus one further message, which the test treats as the
        // reply; polling earlier could catch a half-finished exchange.
        Screens.await(() -> server.messages(thread).length() == count + 2);
    }

    @Test public void aReplyIsNotifiedOnlyWhileTheAppIsHidden() throws Exception {
        // Granted before the switch is turned on, because Android 13 and later need
        // POST_NOTIFICATIONS before an app can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = menu();
        Screens.click(Screens.dialog(), "Фоновые уведомления");
        // Turning the switch on starts BackgroundReplyService straight away.
        assertEquals(BackgroundReplyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        RemoteApi api = new RemoteApi(app);
        String thread = api.state().getString("threadId");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first poll sets the baseline. A reply that is polled while the activity is resumed
        // must not produce notification 4102.
        poll(thread);
        reply(api, thread);
        poll(thread);
        assertNull(shadowOf(notifications).getNotification(4102));
        // Pausing the activity makes the app count as hidden, so the same reply and poll must now
        // produce notification 4102 with this title.
        controller.pause();
        reply(api, thread);
        poll(thread);
        assertEquals("Последний ответ из чата", shadowOf(notifications).getNotification(4102).extras.getString(Notification.EXTRA_TITLE));
        // Destroying the activity and building a new one shows that the switch setting outlasts
        // the activity. The service start is awaited because it may come after setup returns.
        controller.destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        Screens.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("a new start with the switch on polls again", BackgroundReplyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void diagnosticsShowTheStandInsAnswers() throws Exception {
        MainActivity activity = menu().get();
        Screens.click(Screens.dialog(), "Диагностика");
        // Robolectric does not launch started activities, so the test builds
        // InstrumentariaActivity itself from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        View screen = Robolectric.buildActivity(InstrumentariaActivity.class, started).setup().get().getWindow().getDecorView();
        // Waits on the ChatGPT check's line, then reads the screen once and asserts the other
        // three lines, using the full screen text as the failure message.
        Screens.await(() -> Screens.text(screen).contains("ChatGPT · просмотр и отправка подтверждены"));
        String shown = Screens.text(screen);
        assertTrue(shown, shown.contains("ONIX Remote отвечает") && shown.contains("Вход подтверждён · отправка разрешена")
                && shown.contains("Codex подключён · диалог выбран · отправка доступна"));
    }

    @Test public void installingAnOfferedUpdateCommitsTheDownloadedApk() throws Exception {
        MainActivity activity = menu().get();
        Screens.click(Screens.dialog(), "Обновления");
        View center = Screens.dialog();
        // The center first fetches the server's offer of version 3.1.0 with code 310. That code
        // also names the cached file checked at the end.
        Screens.await(() -> Screens.text(center).contains("На сервере: 3.1.0 (310)"));
        Screens.click(center, "Установить");
        Screens.await(() -> Screens.text(center).contains("передано Android"));
        // Exactly one installer session is created for the download.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The bytes written through KeptSession must equal stubs/data/onix-remote-latest.apk, so
        // the file reaches the installer unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/onix-remote-latest.apk")), KeptSession.written.toByteArray());
        // Robolectric reports the commit without a status, which the receiver takes for a failure.
        SharedPreferences pending = app.getSharedPreferences(UpdateInstallReceiver.PREFS, Context.MODE_PRIVATE);
        // The pending path disappearing is how the test knows the receiver has handled the commit
        // result.
        Screens.await(() -> !pending.contains(UpdateInstallReceiver.PREF_PENDING_PATH));
        // The cached download, named after version code 310, is removed after the failed result as
        // well.
        assertFalse(new File(activity.getCacheDir(), "onix-remote-update-310.apk").exists());
    }

    /** A failed install is seen end to end above; a successful one also records its version. */
    @Test public void theReceiverRecordsASuccessfulInstall() throws Exception {
        SharedPreferences pending = app.getSharedPreferences(UpdateInstallReceiver.PREFS, Context.MODE_PRIVATE);
        File apk = new File(app.getCacheDir(), "onix-remote-update-310.apk");
        // The content does not matter; only whether the file still exists is checked after the
        // receiver runs.
        Files.write(apk.toPath(), new byte[]{1});
        // Recreates the pending state of a started install: code 310 and the APK path.
        pending.edit().putInt(UpdateInstallReceiver.PREF_PENDING_CODE, 310).putString(UpdateInstallReceiver.PREF_PENDING_PATH, apk.getPath()).apply();
        // Calls onReceive directly with STATUS_SUCCESS plus the version code and path extras, with
        // no session involved.
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstallReceiver.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(UpdateInstallReceiver.EXTRA_VERSION_CODE, 310).putExtra(UpdateInstallReceiver.EXTRA_APK_PATH, apk.getPath()));
        // A success must remove both the file and the pending path.
        assertFalse(apk.exists() || pending.contains(UpdateInstallReceiver.PREF_PENDING_PATH));
        // The installed code is stored under its own key; the default 0 would mean nothing was
        // recorded.
        assertEquals(310, pending.getInt("onix_remote_auto_update_installed", 0));
    }
}
