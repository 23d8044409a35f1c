package ru.jalneza.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the stand-in server of stubs/, a profile pointing at it, then
 * MainActivity under Robolectric; with -Dlogin and -Dpin it signs in first. What the screen shows
 * (the activity MainActivity started, if any) is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch {
    @Test public void start() throws Exception {
        StandIn.useServer();
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) StandIn.signIn(login, System.getProperty("pin", ""));
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // A restaurant account opens its section on top of MainActivity: the phone shows that one.
            activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
            settle();
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Экран сохранён: " + file.getAbsolutePath());
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }
}
