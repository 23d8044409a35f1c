package ru.jalneza.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import org.json.JSONObject;

// Bot menu editing screens of the CRM activity, covering filters, photo viewing, availability,
// delivery, bonuses and product editing.
// Members used here but declared elsewhere in the class:
//   private final Runnable homeRefresh
//   private LinearLayout.LayoutParams lp(int i, int i1)
//   private LinearLayout.LayoutParams gap(LinearLayout.LayoutParams params, int i)
//   private void pad(View view, int i)
//   private GradientDrawable shape(int i, boolean z)
//   private Button button(String s, View.OnClickListener listener)
//   private TextView note(LinearLayout layout, String s)
//   private String n(double d)
//   private String money(double d)
//   private JSONObject object(Object... os) throws Exception
//   private JSONObject get(String s) throws Exception
//   private void checkRestaurantUpdate()
//   private void renderBotCatalog(JSONObject object) throws Exception
//   private void error(Exception e)
//   private void request(Task task, Result result)
//   private String value(EditText text)
//   private String selected(Spinner spinner)
//   private void watch(EditText text, Runnable action)
//   private final class Form
public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout filters;
    private EditText search;
    private Button selectedPhotoButton;
    private String photoBase64;
    private Form photoForm;
    private Runnable delayedSearch;
    private String query = "";
    private JSONObject botCatalog;
    private int botPage = 1;

    /**
     * Removing before posting keeps repeated resumes from stacking duplicate refresh callbacks.
     * The first refresh runs 60000 ms (one minute) after resume.
     */
    @Override protected void onResume() { super.onResume(); checkRestaurantUpdate(); main.removeCallbacks(homeRefresh); main.postDelayed(homeRefresh, 60000); }
    /**
     * The callback is removed first so no refresh runs while the activity is paused.
     */
    @Override protected void onPause() { main.removeCallbacks(homeRefresh); super.onPause(); }

    /**
     * Adds the catalog search field. Each edit stores the trimmed query, returns to page 1 and
     * re-renders after a 200 ms pause.
     */
    private void botFilters() {
        EditText edit = new EditText(this);
        edit.setTextColor(0xffcbe9ff); edit.setTextSize(12); edit.setHintTextColor(0xff7197b2);
        edit.setHint("Найти блюдо или категорию");
        edit.setSingleLine(true); edit.setBackground(shape(0xff07111a, true)); pad(edit, 10);
        edit.setText(query); filters.addView(edit, lp(-1, 40)); search = edit;
        watch(edit, () -> {
            query = edit.getText().toString().trim();
            botPage = 1;
            // Cancelling the pending render means only the last edit within 200 ms triggers a
            // render.
            if (delayedSearch != null) main.removeCallbacks(delayedSearch);
            // While botCatalog is null nothing is rendered. The query is still kept in the field
            // for later renders.
            delayedSearch = () -> { if (botCatalog != null) try { renderBotCatalog(botCatalog); } catch (Exception exception) { error(exception); } };
            main.postDelayed(delayedSearch, 200);
        });
    }
    /**
     * Without an image_name (optString gives "" when absent) the path falls back to the product's
     * own image by id. A present name is URI-encoded into the query.
     */
    private String siteBotImagePath(JSONObject product) {
        String name = product.optString("image_name");
        return name.isEmpty() ? "/admin/api/products/image?id=" + product.optLong("id")
            : "/admin/api/bot-menu/image?name=" + Uri.encode(name);
    }
    /**
     * Uses the same path rule as siteBotImagePath and shows the result in a form whose save button
     * is hidden.
     */
    private void viewBotImage(JSONObject product) {
        String name = product.optString("image_name");
        String path = name.isEmpty() ? "/admin/api/products/image?id=" + product.optLong("id")
            : "/admin/api/bot-menu/image?name=" + Uri.encode(name);
        request(() -> get(path), response -> {
            byte[] pixels = Base64.decode(response.getString("image_base64"), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
            // Bytes that BitmapFactory cannot decode give null; this becomes an exception with a
            // message instead of an empty view.
            if (image == null) throw new Exception("Не удалось показать фотографию");
            Form form = new Form(product.optString("name"));
            form.save.setVisibility(View.GONE);
            ImageView view = new ImageView(this); view.setImageBitmap(image);
            view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            form.fields.addView(view, lp(-1, 320));
        });
    }
    private void editDefaultBonus(JSONObject stock) {
        Form form = new Form("Общая ставка бонусов");
        // Basis points are shown as percent: 550 becomes 5.5.
        EditText bonus = form.field("Начислять, %", n(stock.optDouble("bonus_basis_points") / 100), true);
        note(form.fields, "Применяется к новым заказам. Индивидуальные ставки блюд сохраняются.");
        form.submit("/admin/api/bot-menu", () -> object(
            "action", "bonus", "bonus_percent", value(bonus),
            "expected_revision", stock.getString("bonus_revision")));
    }
    /**
     * The general save is hidden. Each switch has its own button and its own revision, so one can
     * be saved without the other.
     */
    private void editBotAvailability(JSONObject stock) {
        Form form = new Form("Приём заказов и доставка");
        Spinner orders = form.choice("Новые заказы", new String[] {
            "Принимать", "Приостановить"}, stock.optBoolean("accept_orders") ? "Принимать" : "Приостановить");
        Spinner delivery = form.choice("Доставка", new String[] {"Включена", "Выключена"},
            stock.optBoolean("delivery_enabled") ? "Включена" : "Выключена");
        note(form.fields, "Каждый переключатель сохраняется отдельно. "
            + "Самовывоз не отключается переключателем доставки; существующие заказы продолжают обрабатываться.");
        form.save.setVisibility(View.GONE);
        form.fields.addView(button("Сохранить приём заказов", click -> {
            // Opens a confirming form that shows the chosen label, then closes the editing dialog.
            Form save = new Form("Приём заказов"); note(save.fields, selected(orders));
            save.submit("/admin/api/bot-menu", () -> object(
                "action", "availability", "accept_orders",
                selected(orders).equals("Принимать"),
                "expected_revision", stock.getString("availability_revision")));
            form.dialog.dismiss();
        }), gap(lp(-1, 40), 16));
        form.fields.addView(button("Сохранить доставку", click -> {
            Form save = new Form("Доставка"); note(save.fields, selected(delivery));
            save.submit("/admin/api/bot-menu", () -> object(
                "action", "delivery", "delivery_enabled",
                selected(delivery).equals("Включена"),
                "expected_revision", stock.getString("delivery_revision")));
            form.dialog.dismiss();
        }), gap(lp(-1, 40), 10));
    }
    /**
     * Rebuilds the item's current override state so a caller can change one field. Null overrides
     * stay null. Cents become rubles (12990 gives 129.9) and bonus basis points become percent
     * (750 gives 7.5). No image change is requested.
     */
    private JSONObject botProductPayload(JSONObject item) throws Exception {
        return object("action", "product", "product_id", item.getLong("id"),
            "expected_revision", item.getString("revision"),
            "name", item.isNull("name_override") ? JSONObject.NULL : item.opt("name_override"),
            "price", item.isNull("price_override_cents") ? JSONObject.NULL
                : Double.valueOf(item.optDouble("price_override_cents") / 100),
            "visibility", item.getString("visibility"),
            "bonus_percent", item.isNull("bonus_override") ? JSONObject.NULL
                : Double.valueOf(item.optDouble("bonus_override") / 100),
            "clear_image", false, "image_base64", JSONObject.NULL);
    }
    private void editItemBonus(JSONObject item) {
        Form form = new Form("Бонусы · " + item.optString("name"));
        EditText bonus = form.field("Своя ставка, % · пусто = общая",
            item.isNull("bonus_override") ? "" : n(item.optDouble("bonus_override") / 100), true);
        note(form.fields, "0 — не начислять бонусы за блюдо. Пустое поле возвращает общую ставку.");
        form.submit("/admin/api/bot-menu", () -> {
            JSONObject payload = botProductPayload(item);
            // An empty field sends null, which falls back to the general rate. A typed value is
            // sent as its text.
            payload.put("bonus_percent", value(bonus).isEmpty() ? JSONObject.NULL : value(bonus));
            return payload;
        });
    }
    private void editBotProduct(JSONObject item) {
        Form form = new Form("Блюдо в Telegram");
        note(form.fields, "CRM: " + item.optString("source_name") + " · "
            + money(item.optDouble("source_price_cents") / 100));
        EditText name = form.field("Название в боте · пусто = CRM",
            item.isNull("name_override") ? "" : item.optString("name_override", ""), false);
        EditText price = form.field("Цена, ₽ · пусто = CRM",
            item.isNull("price_override_cents") ? "" : n(item.optDouble("price_override_cents") / 100), true);
        EditText bonus = form.field("Бонусы, % · пусто = общая ставка",
            item.isNull("bonus_override") ? ""
                : n(item.optDouble("bonus_override") / 100), true);
        // The order must match the position mapping in the payload: 1 is HIDDEN, 2 is STOP,
        // anything else is VISIBLE.
        String[] visibilities = {"Показывается", "Скрыто в Telegram", "Стоп-лист"};
        String visibility = item.optString("visibility");
        Spinner choice = form.choice("Доступность", visibilities,
            "HIDDEN".equals(visibility) ? visibilities[1] : "STOP".equals(visibility) ? visibilities[2] : visibilities[0]);
        // Clears the photo left by an earlier form so it cannot be sent with this item. The picked
        // image returns under request code 7601.
        photoBase64 = null;
        photoForm = form;
        selectedPhotoButton = button("Выбрать фотографию", click -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*");
            startActivityForResult(intent, 7601);
        });
        form.fields.addView(selectedPhotoButton, gap(lp(-1, 40), 16));
        CheckBox useCrmPhoto = new CheckBox(this);
        useCrmPhoto.setText("Вернуть фотографию CRM"); useCrmPhoto.setTextColor(0xffcbe9ff);
        useCrmPhoto.setButtonTintList(ColorStateList.valueOf(0xff45cfff));
        form.fields.addView(useCrmPhoto, gap(lp(-1, -2), 8));
        note(form.fields, "Изменения относятся к Telegram. Кассовая карточка CRM сохраняет свои "
            + "название и цену.");
        form.submit("/admin/api/bot-menu", () -> {
            // A new photo and a return to the CRM photo cannot both be requested.
            if (useCrmPhoto.isChecked() && photoBase64 != null)
                throw new Exception("Выберите одно: новая фотография или возврат фотографии CRM.");
            return object("action", "product", "product_id", item.getLong("id"),
                "expected_revision", item.getString("revision"),
                "name", name.getText().toString().trim().isEmpty() ? JSONObject.NULL : name.getText().toString().trim(),
                "price", value(price).isEmpty() ? JSONObject.NULL : value(price),
                "visibility", choice.getSelectedItemPosition() == 1 ? "HIDDEN"
                    : choice.getSelectedItemPosition() == 2 ? "STOP" : "VISIBLE",
                "bonus_percent", value(bonus).isEmpty() ? JSONObject.NULL : value(bonus),
                "clear_image", useCrmPhoto.isChecked(),
                "image_base64", photoBase64 == null ? JSONObject.NULL : photoBase64);
        });
    }

}
