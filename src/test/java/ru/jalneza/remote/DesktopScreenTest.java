/*
 * Runs DesktopActivity under Robolectric on a 411x891 dp screen against the StandIn server's PC,
 * signed in as anna. Tests cover the live picture and its return after the stream drops, touch,
 * button and keyboard input, and the clipboard in both directions. open starts the activity and
 * waits for a 1280x720 frame before each test; close takes it down afterwards. Touches are
 * dispatched straight onto the TouchpadOverlay, and results are read from the server's recorded
 * inputs and PC state. The app's timers are delayed main-looper posts, so waits go through await,
 * which advances the looper clock 20 ms per poll.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServer;

/** The PC screen job against the stand-in PC: the live picture, input, clipboard, a dropped stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class DesktopScreenTest {
    private StandInServer server;
    private ActivityController<DesktopActivity> controller;
    private View screen;
    /**
     * The first ImageView on the screen, which shows the PC picture and carries the zoom in its
     * matrix.
     */
    private ImageView image;
    private TouchpadOverlay pad;

    /** Lets the clock run too: the connection ticks, the backoff and the touch timers are delayed posts. */
    private static void await(BooleanSupplier condition) {
        Screens.await(() -> { pass(20); return condition.getAsBoolean(); });
    }

    private static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private Bitmap shown() {
        // Null until the picture has been set as a bitmap.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Waits for a picture of the stand-in PC and its caption. */
    private void awaitPicture() {
        // The caption must name the frame size too, so the picture and the status line both
        // reflect the stream.
        await(() -> shown() != null && Screens.text(screen).contains("1280x720 ·"));
        assertEquals(1280, shown().getWidth());
        assertEquals(720, shown().getHeight());
    }

    /** DesktopActivity started as AppSwitcher starts it, for anna (desktopAccess) signed in to the stand-in. */
    @Before public void open() throws Exception {
        server = StandIn.server();
        StandIn.signIn("anna", "2468");
        controller = Robolectric.buildActivity(DesktopActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DesktopActivity.class)).setup();
        screen = controller.get().getWindow().getDecorView();
        image = Screens.first(screen, ImageView.class);
        pad = Screens.first(screen, TouchpadOverlay.class);
        awaitPicture();
    }

    @After public void close() { controller.pause().stop().destroy(); }

    private void control() {
        Screens.click(screen, "Управлять");
        // The control switch applies at once; the label is checked without waiting.
        assertTrue(Screens.text(screen).contains("Управление: вкл"));
    }

    /**
     * Coordinates come in x, y pairs, one per pointer, with ids 0, 1 and so on. For example,
     * touch(ACTION_MOVE, 100, 140, 200, 140) moves two fingers. Every event gets the current
     * uptime as both down and event time, so the gaps between events come only from pass.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords(); points[i].x = xy[2 * i]; points[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, points, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** An input as "action value…", e.g. "key_combo escape ctrl,shift". */
    private static String summary(JSONObject input) {
        String out = input.optString("action");
        for (String field : new String[] {"delta", "key", "mods", "text", "name"}) {
            // Fields are appended in a fixed order, and brackets and quotes are stripped, so a
            // mods array ["ctrl","shift"] reads as ctrl,shift.
            if (input.has(field)) out += " " + String.valueOf(input.opt(field)).replaceAll("[\\[\\]\"]", "");
        }
        return out;
    }

    private List<String> actionsSince(int from) {
        List<String> out = new ArrayList<>();
        List<JSONObject> inputs = server.inputs();
        // Moves are left out, since their count and positions depend on timing; only discrete
        // actions are compared.
        for (JSONObject input : inputs.subList(from, inputs.size())) if (!"mouse_move".equals(input.optString("action"))) out.add(summary(input));
        return out;
    }

    /**
     * Entry 0 of the image matrix is its x scale, used here as the zoom level.
     */
    private float scale() { float[] m = new float[9]; image.getImageMatrix().getValues(m); return m[0]; }

    @Test public void streamIsShownAndComesBackAfterADrop() throws Exception {
        // The stand-in's picture: a dark desktop with a light panel of what the PC received.
        assertTrue(Color.luminance(shown().getPixel(10, 10)) < .2f && Color.luminance(shown().getPixel(1150, 230)) > .8f);
        int opened = server.screenStreamsOpened();
        long dropped = SystemClock.elapsedRealtime();
        server.dropScreenStreams();
        await(() -> server.screenStreamsOpened() > opened);
        // Robolectric's elapsed clock advances only as the looper is idled, so this measures
        // emulated time spent waiting for the new stream.
        assertTrue("reconnects on the drop itself, before the 5.5 s stall", SystemClock.elapsedRealtime() - dropped < 5_500);
        awaitPicture();
        // Exactly one stream is open afterwards, so the old one was not left running beside the
        // new.
        assertEquals(1, server.screenStreamsOpen());
        control();
    }

    @Test public void touchesButtonsAndKeyboardDriveThePc() throws Exception {
        control();
        int from = server.inputs().size();
        touch(MotionEvent.ACTION_DOWN, 100, 100); touch(MotionEvent.ACTION_UP, 100, 100);
        // After a lone tap, 400 ms pass so it goes out as a single click instead of waiting on a
        // second tap.
        pass(400);
        touch(MotionEvent.ACTION_DOWN, 100, 100); touch(MotionEvent.ACTION_UP, 100, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 100); touch(MotionEvent.ACTION_UP, 100, 100);
        float zoom = scale();
        // A tap, then a press held 250 ms, is a double-tap drag: it sends mouse_down and holds the
        // button until the finger lifts.
        touch(MotionEvent.ACTION_DOWN, 150, 150); touch(MotionEvent.ACTION_UP, 150, 150);
        pass(100);
        touch(MotionEvent.ACTION_DOWN, 150, 150);
        pass(250);
        await(() -> server.pcState().optBoolean("held"));
        touch(MotionEvent.ACTION_MOVE, 180, 200); touch(MotionEvent.ACTION_MOVE, 210, 250); touch(MotionEvent.ACTION_UP, 210, 250);
        assertEquals("a double-tap drag does not zoom", zoom, scale(), 1e-6);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // A quick one-finger swipe 100 px left after a 60 ms hold sends only moves, which the
        // expected list below filters out.
        for (int i = 0; i < 3; i++) { pass(i == 0 ? 60 : 20); touch(MotionEvent.ACTION_MOVE, 260 - 30 * i, 300); }
        touch(MotionEvent.ACTION_UP, 200, 300);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Two fingers moving 40 px down together scroll; this produces the "scroll 2" entry, and
        // the "↑" button produces "scroll 3".
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 140, 200, 140);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 140, 200, 140);
        touch(MotionEvent.ACTION_UP, 100, 140);
        Screens.click(screen, "↑");
        Screens.click(screen, "Текст");
        Screens.first(Screens.dialog(), EditText.class).setText("Привет");
        Screens.click(Screens.dialog(), "Отправить");
        Screens.click(screen, "Enter");
        Screens.click(screen, "⌫");
        PcKeyboard keyboard = Screens.first(screen, PcKeyboard.class);
        Screens.click(keyboard, "Ctrl"); Screens.click(keyboard, "⇧"); Screens.click(keyboard, "Esc");
        // The combo must reach the PC before the toolbar's plain Esc is clicked, so the two keep
        // the order the expected list needs.
        await(() -> server.pcState().optString("lastInput").startsWith("key_combo"));
        Screens.click(screen, "Esc");
        Screens.click(screen, "Задачи");
        await(() -> actionsSince(from).size() >= 12);
        // A lone tap, a double tap, the held drag, the two scrolls, the text, the keys, the combo,
        // the plain Esc and the task manager shortcut, in that order.
        assertEquals(List.of("click", "mouse_double", "mouse_down", "mouse_up", "scroll 2", "scroll 3", "text Привет",
                "key enter", "key backspace", "key_combo escape ctrl,shift", "key escape", "shortcut task_manager"), actionsSince(from));
        JSONObject pc = server.pcState();
        assertTrue(pc.toString(), !pc.getBoolean("held") && pc.getString("typed").endsWith("Привет"));
        // The x values of the mouse_down and mouse_up of the held drag.
        double[] drag = server.inputs().stream().skip(from).filter(m -> m.optString("action").matches("mouse_(down|up)"))
                .mapToDouble(m -> m.optDouble("x")).toArray();
        assertTrue("the held press dragged right", drag[1] > drag[0]);
        List<JSONObject> sent = server.inputs();
        int scroll = from;
        while (!"scroll".equals(sent.get(scroll).optString("action"))) scroll++;
        // The swipe's 100 px travel is scaled by 1.65 over the pad width, and the last move lands
        // that far left of the drag's end.
        assertEquals("a quick move ends where the finger did", drag[1] - 100 * 1.65 / pad.getWidth(), sent.get(scroll - 1).optDouble("x"), 1e-4);
        touch(MotionEvent.ACTION_DOWN, 250, 300);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 250, 300, 750, 300);
        // Two fingers start 500 px apart and spread 40 px each per 20 ms step to 820 px apart.
        for (int i = 1; i <= 4; i++) { pass(20); touch(MotionEvent.ACTION_MOVE, 250 - 40 * i, 300, 750 + 40 * i, 300); }
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 90, 300, 910, 300);
        touch(MotionEvent.ACTION_UP, 90, 300);
        assertTrue("a pinch zooms the picture", scale() > zoom);
        // The caption carries the control marker after all this input, and control stays switched
        // on.
        await(() -> Screens.text(screen).contains("· управление"));
        assertTrue(Screens.text(screen).contains("Управление: вкл"));
    }

    @Test public void clipboardGoesBothWays() throws Exception {
        control();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Pulls the PC clipboard into the phone clipboard; the wait compares the text with what
        // the server holds.
        Screens.click(screen, "Копировать");
        String pc = server.pcClipboard();
        await(() -> clipboard.hasPrimaryClip() && pc.equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
        clipboard.setPrimaryClip(ClipData.newPlainText("телефон", "Заказ 17: томаты, 3 кг"));
        // Pushes the phone clipboard to the PC, which must then hold exactly that text.
        Screens.click(screen, "Вставить");
        await(() -> "Заказ 17: томаты, 3 кг".equals(server.pcClipboard()));
    }
}
