/*
 * Drives MainActivity under Robolectric against the StandIn server, signed in as anna, through the
 * thread list, its search and provider chips, opening threads and an attachment, and sending a
 * marked-up photo. Every test calls signedIn first, which signs in, builds the activity and waits
 * for the list. All waiting goes through Screens.await, with conditions on the window text from
 * shows. The test then reads back the server's recorded requests, messages, files and deliveries
 * to check what the app actually sent.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import standin.StandInServer;

/** The chat workspace of MainActivity against the stand-in, signed in as anna. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatWorkspaceTest {
    /**
     * Thread id whose message list is read from the server after the send in
     * markedUpPhotoReachesTheThreadAndTheReplyShows, so it has to belong to the thread that test
     * opens by title.
     */
    private static final String STOCK = "aa61dd91-948d-4a53-8fe5-0ed7e9e3a800";
    /**
     * Set by signedIn and used by destroy after every test, so each test must call signedIn before
     * anything can fail.
     */
    private ActivityController<MainActivity> started;
    private MainActivity activity;

    /**
     * Root of the activity window only; dialogs sit in their own window and are reached through
     * Screens.dialog.
     */
    private View screen() { return activity.getWindow().getDecorView(); }

    /**
     * A substring match over all visible text, so a check such as "GPT  3" would also hold on a
     * longer counter like "GPT  30".
     */
    private boolean shows(String text) { return Screens.text(screen()).contains(text); }

    private void signedIn() throws Exception {
        StandIn.signIn("anna", "2468");
        started = Robolectric.buildActivity(MainActivity.class).setup();
        activity = started.get();
        // Both provider counters must show before a test acts, which means the first batch of
        // threads has loaded.
        Screens.await(() -> shows("CODEX  5") && shows("GPT  3"));
    }

    /** Stops the open thread's poll. */
    @After public void destroy() { started.destroy(); }

    /** Taps a thread card; the card runs its tap after a short press animation. */
    private void openThread(String title, String message) {
        tapThread(title);
        // Waiting for a message of that thread proves its content loaded, not merely that the card
        // was tapped.
        Screens.await(() -> shows(message));
    }

    private void tapThread(String title) {
        // The card is found by its title with a period appended, retried until the list has
        // rendered it.
        Screens.await(() -> Screens.find(screen(), title + ".") != null);
        Screens.find(screen(), title + ".").performClick();
        // The card's tap is a delayed post, so the main looper clock must move past the press
        // animation or the thread never opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Picks the photo through the document picker and waits for the markup screen. */
    private PhotoMarkupView pickPhoto(byte[] photo) {
        Screens.click(screen(), "Фото");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Only a document-picker intent passes; the result below is answered through the shadow
        // rather than a real picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/photo.jpg");
        // Makes the content resolver return the given bytes for the uri the picker result carries.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A width above zero means the markup view is laid out, so callers can compute touch
        // points from its size.
        Screens.await(() -> Screens.dialog() != null && Screens.first(Screens.dialog(), PhotoMarkupView.class).getWidth() > 0);
        return Screens.first(Screens.dialog(), PhotoMarkupView.class);
    }

    @Test public void listShowsCodexAndChatGptThreadsAndNarrows() throws Exception {
        signedIn();
        assertTrue(shows("Экран ПК: переподключение потока") && shows("Весеннее меню"));
        // Five Codex threads show at first; this loads more, after which the counter reads seven.
        Screens.click(screen(), "Показать ещё диалоги Codex");
        Screens.await(() -> shows("CODEX  7") && shows("Закупки: отметка покупки"));
        EditText search = Screens.first(screen(), EditText.class);
        // The assertion that follows has no wait, so the filter is applied within setText itself.
        search.setText("склад");
        assertTrue(shows("CODEX  1") && shows("GPT  0") && shows("Склад: остатки по категориям"));
        assertFalse(shows("Экран ПК: переподключение потока"));
        search.setText("");
        // An exact text match is used because a thread card's text, such as "ChatGPT, Письмо
        // поставщику", also contains the chip's label.
        Screens.first(screen(), TextView.class, chip -> chip.getText().toString().equals("ChatGPT")).performClick();
        Screens.await(() -> shows("GPT  3") && shows("Правила бонусов"));
        assertFalse(shows("Склад: остатки по категориям"));
    }

    @Test public void openingThreadsShowsTheirMessagesAndAttachment() throws Exception {
        signedIn();
        openThread("Экран ПК: переподключение потока", "Нашёл: после паузы не сбрасывался таймер попытки.");
        Screens.await(() -> shows("ПК на связи"));
        Screens.click(screen(), "Вложение · открыть");
        // The dialog appears before the picture loads; the wait lasts until an ImageView actually
        // holds a drawable.
        Screens.await(() -> Screens.dialog() != null && Screens.first(Screens.dialog(), ImageView.class, image -> image.getDrawable() != null) != null);
        // button1 is the dialog's positive button, which closes the attachment viewer.
        Screens.dialog().findViewById(android.R.id.button1).performClick();
        activity.onBackPressed();
        // Back returns to the list, where the thread just opened carries the selected mark.
        Screens.await(() -> shows("●  ВЫБРАН"));
        openThread("ChatGPT, Письмо поставщику", "Просим сообщить новый срок поставки");
        // The colon of the gpt: thread id prefix arrives URL-encoded as %3A; the rest of the id is
        // compared as sent.
        assertTrue(StandIn.server().requests().contains("GET api/state?provider=instrumentaria&historyBatches=1&threadId=gpt%3A"
                + "499b0f8108a86f06ce2c0b6d13b9d99ca5ad0568c0749ee75019a909c648eb5a"));
    }

    @Test public void markedUpPhotoReachesTheThreadAndTheReplyShows() throws Exception {
        StandInServer server = StandIn.server();
        signedIn();
        openThread("Склад: остатки по категориям", "Фильтр добавлен");
        // Baseline count, so only the one message sent below is counted and earlier traffic is
        // ignored.
        long messagesSent = StandIn.count("POST api/message");
        Screens.click(screen(), "Отправить");
        // With neither text nor photo, sending is refused with this prompt and no message is
        // posted.
        assertTrue(shows("Введите сообщение или прикрепите фото"));

        byte[] original = server.file("f6561334beec8acb10a02989ba740f33");
        PhotoMarkupView markup = pickPhoto(original);
        Screens.click(Screens.dialog(), "Круг");
        // The drag runs from the view's centre to 80 px right and 60 px down, drawing a circle
        // inside the photo.
        float x = markup.getWidth() / 2f, y = markup.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        markup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        markup.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 60, y + 40, 0));
        markup.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, x + 80, y + 60, 0));
        Screens.click(Screens.dialog(), "Прикрепить фото");
        Screens.await(() -> shows("Фото прикреплено"));

        Screens.first(screen(), EditText.class).setText("Вот склад");
        Screens.click(screen(), "Срочно");
        Screens.click(screen(), "Отправить");
        Screens.await(() -> shows("Доставка: принято ПК") && shows("Готово, посмотрел: «Вот склад». Вложений получено: 1."));
        assertEquals(messagesSent + 1, StandIn.count("POST api/message"));
        JSONArray messages = server.messages(STOCK);
        // The last message is the reply, so the user's own message is second from the end.
        JSONObject mine = messages.getJSONObject(messages.length() - 2);
        assertEquals("Вот склад", mine.getString("text"));
        byte[] uploaded = server.file(mine.getJSONArray("attachments").getString(0));
        // The upload starts with the JPEG start marker FF D8 yet differs from the original, which
        // shows the drawn circle was re-encoded into it.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(uploaded, 2));
        assertFalse(Arrays.equals(original, uploaded));
        JSONArray deliveries = server.deliveries();
        assertTrue(deliveries.getJSONObject(deliveries.length() - 1).getBoolean("urgent"));
        // After sending, the urgent checkbox has to be unchecked again.
        assertFalse("«Срочно» is cleared with the sent text", Screens.first(screen(), CheckBox.class).isChecked());

        pickPhoto(original);
        activity.onBackPressed();
        // Back is pressed while the markup dialog is still up; the reply of the first send must
        // still be on screen.
        Screens.await(() -> shows("Готово, посмотрел: «Вот склад». Вложений получено: 1."));
        // Baseline for the wait below, which needs at least one further upload.
        long uploads = StandIn.count("POST api/upload");
        synchronized (server) { // the stand-in takes the upload only once another thread is open
            // The attach click and the switch to the other thread both happen while this test
            // holds the server's monitor, so the upload only completes after the other thread has
            // been tapped.
            Screens.click(Screens.dialog(), "Прикрепить фото");
            tapThread("ChatGPT, Письмо поставщику");
        }
        Screens.await(() -> shows("Просим сообщить новый срок поставки") && StandIn.count("POST api/upload") > uploads);
        long settled = System.currentTimeMillis() + 1000;
        // One wall-clock second gives a late upload callback time to show its notice in the wrong
        // thread before the check.
        Screens.await(() -> System.currentTimeMillis() > settled);
        assertFalse("the photo stays with the thread it was taken for", shows("Фото прикреплено"));
    }
}
