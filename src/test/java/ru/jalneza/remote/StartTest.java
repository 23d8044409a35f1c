package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherShowsSignInForm() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<String> shown = Screens.texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Логин") && shown.contains("PIN") && shown.contains("Войти"));
    }

    @Test public void restaurantOpensTheSectionItsAccountMaySee() throws Exception {
        NativeCrmActivity activity = Screens.crm("sklad", "8080", "warehouse");
        View screen = activity.getWindow().getDecorView();
        Screens.await(() -> Screens.find(screen, "Все  ▾") != null && Screens.text(screen).contains("Склад"));
    }

    @Test public void everyRIdNamesABuiltResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(field.getInt(null));
                assertEquals(field.getName(), name);
            }
        }
    }
}
