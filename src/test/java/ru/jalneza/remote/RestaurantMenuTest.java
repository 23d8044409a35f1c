/*
 * Opens restaurant sections through the statically imported RestaurantUi helpers and checks the
 * bot menu and loyalty screens against the server's data. Native graphics mode makes bitmaps real.
 * This lets picture() encode an actual PNG for the photo picker and lets size() read the decoded
 * dimensions of a shown photo. The switch and loyalty tests read the current value and then set a
 * different one, so each run changes something whatever was saved on the server before.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.jalneza.remote.RestaurantUi.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Restaurant part 2: the Telegram bot menu and the loyalty sections against the CRM stand-in (real pictures). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestaurantMenuTest {
    @Test public void botMenuPagesSearchThumbnailsAndTheFullPhoto() throws Exception {
        View screen = open("anna", "2468", "bot-menu");
        awaitText(screen, "Меню Telegram · ");
        // The list opens on page 1 of 2. The › button moves forward, and page 2 holds dishes that
        // page 1 does not.
        awaitText(screen, "1 / 2");
        tap(screen, "›");
        assertTrue(shows(screen, "2 / 2") && shows(screen, "Хлеб") && !shows(screen, "Капучино"));
        tap(screen, "‹");
        // Goes back to page 1 and waits until every photo button shows a loaded thumbnail.
        Screens.await(() -> all(screen, "Открыть фотографию").stream().allMatch(photo -> ((ImageView) photo).getDrawable() != null));
        // A lower-case fragment narrows the list to one position.
        type(Screens.field(screen, "Найти блюдо или категорию"), "капуч");
        awaitText(screen, "Меню Telegram · 1 позиций");
        assertTrue(shows(screen, "Капучино") && !shows(screen, "Лимонад"));
        tap(screen, "Открыть фотографию");
        // The full photo opens in a form titled with the dish name, and the picture in it must
        // measure 96×72.
        assertEquals("96×72", size(form("Капучино")));
    }

    @Test public void orderTakingAndDeliverySwitchesAreSavedOneByOne() throws Exception {
        View screen = open("anna", "2468", "bot-menu");
        awaitText(screen, "Настроить приём и доставку");
        // Both current states are read first, so each switch is flipped whatever the server held
        // before.
        boolean accepting = shows(screen, "Заказы включены"), delivering = shows(screen, "Доступны доставка и самовывоз");
        tap(screen, "Настроить приём и доставку");
        ((Spinner) after(Screens.dialog(), "Новые заказы")).setSelection(accepting ? 1 : 0);
        // Each switch has its own save button. The confirming form that follows is titled after
        // the new choice, pause or accept.
        tap(Screens.dialog(), "Сохранить приём заказов");
        tap(form(accepting ? "Приостановить" : "Принимать"), "Сохранить");
        // Saving the order switch leaves the dialog closed and the new order status on screen.
        closed(screen, accepting ? "Заказы на паузе" : "Заказы включены");
        tap(screen, "Настроить приём и доставку");
        ((Spinner) after(Screens.dialog(), "Доставка")).setSelection(delivering ? 1 : 0);
        tap(Screens.dialog(), "Сохранить доставку");
        tap(form(delivering ? "Выключена" : "Включена"), "Сохранить");
        closed(screen, delivering ? "Только самовывоз · доставка выключена" : "Доступны доставка и самовывоз");
        // The later delivery save leaves the order status as the first save set it.
        assertTrue(shows(screen, accepting ? "Заказы на паузе" : "Заказы включены"));
    }

    /** Also the photo size limit: a big picture goes out as a JPEG at most 1200 px on its longest side. */
    @Test public void aDishTakesNamePriceVisibilityBonusAPhonePhotoAndTheCrmPhotoBack() throws Exception {
        // The activity itself is needed here to answer the photo picker's request.
        NativeCrmActivity activity = Screens.crm("anna", "2468", "bot-menu");
        View screen = activity.getWindow().getDecorView();
        awaitText(screen, "Морс клюквенный");
        tap(near(screen, "Морс клюквенный", "Изменить блюдо"));
        // The field hints say that an empty name or price falls back to the CRM value, and an
        // empty bonus falls back to the general rate.
        View form = form("Блюдо в Telegram");
        set(form, "Название в боте · пусто = CRM", "Морс ягодный");
        set(form, "Цена, ₽ · пусто = CRM", "165");
        set(form, "Бонусы, % · пусто = общая ставка", "7,5");
        ((Spinner) after(form, "Доступность")).setSelection(1);
        tap(form, "Сохранить");
        closed(screen, "Морс ягодный");
        // The card is the parent view of the dish title, and all four markers must appear inside
        // it: 165 shown as 165,00 ₽, hidden, own bonus rate and no photo.
        View card = (View) first(screen, "Морс ягодный").getParent();
        for (String part : new String[] {"165,00 ₽", "Скрыто в Telegram", "Своя ставка бонусов", "Без фото"}) assertTrue(part, shows(card, part));

        tap(card, "Изменить блюдо");
        View photo = form("Блюдо в Telegram");
        tap(photo, "Выбрать фотографию");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be an ACTION_OPEN_DOCUMENT request with request code 7601, which
        // receiveResult below answers.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " 7601", pick.intent.getAction() + " " + pick.requestCode);
        Uri uri = Uri.parse("content://ru.jalneza.test/photo.png");
        // 2400×1800 is twice the 1200 px limit on its longer side, so the saved photo should come
        // back scaled to keep its 4:3 shape.
        byte[] picture = picture(2400, 1800);
        // The content resolver serves the generated PNG for this content URI.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        awaitText(photo, "Фотография выбрана · заменить");
        CheckBox crmPhoto = (CheckBox) first(photo, "Вернуть фотографию CRM");
        // Choosing a new photo and ticking the CRM-photo box together is refused with a message,
        // and the form stays open.
        crmPhoto.setChecked(true);
        tap(photo, "Сохранить");
        awaitText(photo, "Выберите одно: новая фотография или возврат фотографии CRM.");
        crmPhoto.setChecked(false);
        tap(photo, "Сохранить");
        closed(screen, "Обновлено из CRM");
        tap(near(screen, "Морс ягодный", "Открыть фотографию"));
        // Scaling 2400×1800 by 1200/2400 = 0.5 gives 1200×900.
        assertEquals("1200×900", size(form("Морс ягодный")));
        tap(Screens.dialog(), "Закрыть");

        tap(near(screen, "Морс ягодный", "Изменить блюдо"));
        ((CheckBox) first(form("Блюдо в Telegram"), "Вернуть фотографию CRM")).setChecked(true);
        tap(Screens.dialog(), "Сохранить");
        Screens.await(() -> Screens.dialog() == null && shows((View) first(screen, "Морс ягодный").getParent(), "Без фото"));
    }

    @Test public void loyaltyGeneralPercentAndAnItemsOwnBonus() throws Exception {
        View screen = open("anna", "2468", "loyalty");
        awaitText(screen, "Бонусы по блюдам · ");
        // Reads the value next to the section heading with its percent sign removed, for example
        // 5% becomes 5.0.
        double percent = Double.parseDouble(((TextView) after(screen, "Бонусная программа")).getText().toString().replace("%", ""));
        tap(screen, "Изменить общий процент");
        set(form("Общая ставка бонусов"), "Начислять, %", String.valueOf(percent + 0.5).replace('.', ','));
        // The new rate is the old one plus 0.5, typed with a decimal comma.
        tap(Screens.dialog(), "Сохранить");
        // Under the default locale, 0.### drops trailing zeros, so 5.0 + 0.5 gives 5.5 and 5.25 +
        // 0.5 gives 5.75.
        closed(screen, "Бонусная программа\n" + new DecimalFormat("0.###").format(percent + 0.5) + "%");

        tap(near(screen, "Бургер от шефа", "Настроить бонусы"));
        set(form("Бонусы · Бургер от шефа"), "Своя ставка, % · пусто = общая", "12,5");
        tap(Screens.dialog(), "Сохранить");
        // The item's own rate is typed as 12,5 but listed as 12.5% with a point.
        Screens.await(() -> Screens.dialog() == null && Screens.find(screen, "Бургер от шефа") != null
                && Screens.texts((View) first(screen, "Бургер от шефа").getParent()).contains("12.5%"));
    }

    /** A PNG of a green gradient. */
    private static byte[] picture(int width, int height) {
        // Each pixel's green channel is its column scaled to 0–255, fully opaque: for width 2400,
        // column 1200 gets 1200*255/2400 = 127.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (i % width) * 255 / width << 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The size of the photo a form shows (not of its icons). */
    private static String size(View form) {
        // ImageButtons and drawables that are not bitmaps are skipped, so the first plain
        // ImageView holding a bitmap counts as the photo.
        Bitmap shown = ((BitmapDrawable) Screens.first(form, ImageView.class,
                view -> !(view instanceof ImageButton) && view.getDrawable() instanceof BitmapDrawable).getDrawable()).getBitmap();
        // Produces, for example, 1200×900, with the same multiplication sign the assertions use.
        return shown.getWidth() + "×" + shown.getHeight();
    }
}
