package ru.jalneza.remote;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private static final int IMAGE_REQUEST = 7601;
    private static final int MAX_IMAGE_BYTES = 3_000_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService reads = Executors.newFixedThreadPool(2);

    private LinearLayout filters;
    private LinearLayout list;
    private String query = "";
    private int customerPage = 1;
    private int customerPages = 1;
    private LocalDate outgoingDate = LocalDate.now();
    private String outgoingKind = "all";
    private int outgoingPage = 1;
    private int customerTotal;
    private boolean closed;
    private Form photoForm;
    private Button selectedPhotoButton;
    private String photoBase64;

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != IMAGE_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null || photoForm == null) return;
        Uri uri = data.getData();
        Form form = photoForm;
        // Save stays disabled until the worker posts back, so the form cannot be sent without the
        // encoded photo.
        form.save.setEnabled(false);
        selectedPhotoButton.setText("Подготавливаем фото…");
        reads.execute(() -> {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                // Only the size is read here, and this pass uses up the stream, so the second
                // decode opens the URI again.
                try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("Не удалось прочитать фотографию");
                BitmapFactory.Options options = new BitmapFactory.Options(); int sample = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1200) sample *= 2;
                options.inSampleSize = sample;
                Bitmap bitmap; try (InputStream input = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
                if (bitmap == null) throw new Exception("Не удалось прочитать фотографию");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The bitmap is recycled once the JPEG bytes are in the buffer, because only the
                // encoded string is kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output); bitmap.recycle();
                String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                // The cap is on Base64 characters, not raw bytes: 3,000,000 characters hold about
                // 2,250,000 JPEG bytes.
                if (encoded.length() > MAX_IMAGE_BYTES) throw new Exception("Выберите фотографию меньшего размера");
                // Results are dropped if the activity closed, a newer form took over photoForm, or
                // the dialog was dismissed, so a slow decode never writes into the wrong form.
                main.post(() -> { if (!closed && photoForm == form && form.dialog.isShowing()) { photoBase64 = encoded; selectedPhotoButton.setText("Фотография выбрана · заменить"); form.save.setEnabled(true); } });
            } catch (Exception error) {
                // This path does not check isShowing, so the message and the re-enabled button
                // also reach a dismissed dialog.
                main.post(() -> { if (!closed && photoForm == form) { form.error.setText(error.getMessage()); selectedPhotoButton.setText("Выбрать фотографию"); form.save.setEnabled(true); } });
            }
        });
    }

    private void scheduleSummaryPair(LinearLayout card, String firstLabel, String firstValue,
                                     String secondLabel, String secondValue) {
        LinearLayout pair = row();
        for (int index = 0; index < 2; index++) {
            LinearLayout cell = col();
            cell.addView(text(index == 0 ? firstLabel : secondLabel, 11, 0xFF7197B2, false),
                    lp(-1, 16));
            TextView value = text(index == 0 ? firstValue : secondValue, 23, 0xFFCBE9FF, true);
            value.setSingleLine(true);
            // Single line with auto-size from 23 down to 11 sp, so long values shrink instead of
            // wrapping.
            value.setAutoSizeTextTypeUniformWithConfiguration(11, 23, 1, TypedValue.COMPLEX_UNIT_SP);
            cell.addView(value, lp(-1, 30));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            if (index == 1) p.leftMargin = dp(8);
            pair.addView(cell, p);
        }
        card.addView(pair, gap(lp(-1, -2), 3));
    }

    private void outgoingFilters() {
        LinearLayout dateRow = row();
        // Every filter change returns to page 1 before rebuilding, so the old page number cannot
        // pass the end of the new result.
        dateRow.addView(button("‹", v -> { outgoingDate = outgoingDate.minusDays(1); outgoingPage = 1; build(); }), lp(40, 40));
        Button date = button(outgoingDate.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))), v ->
                new DatePickerDialog(this, (picker, y, m, d) -> { outgoingDate = LocalDate.of(y, m + 1, d); outgoingPage = 1; build(); },
                        outgoingDate.getYear(), outgoingDate.getMonthValue() - 1, outgoingDate.getDayOfMonth()).show());
        // The local dp does not hide the dp(int) method, because Java keeps variable and method
        // names apart.
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, dp(40), 1); dp.leftMargin = dp(6); dp.rightMargin = dp(6);
        dateRow.addView(date, dp);
        dateRow.addView(button("›", v -> { outgoingDate = outgoingDate.plusDays(1); outgoingPage = 1; build(); }), lp(40, 40));
        filters.addView(dateRow, lp(-1, 40));
        LinearLayout kinds = row();
        String[] values = {"all", "expense", "purchase"}; String[] labels = {"Все", "Расходы", "Закупки"};
        for (int i = 0; i < values.length; i++) {
            final String value = values[i];
            Button b = button(labels[i], v -> { outgoingKind = value; outgoingPage = 1; build(); });
            // Only the active kind gets the pill look. The rest are transparent with dimmed text.
            if (value.equals(outgoingKind)) selectPill(b); else { b.setTextColor(0xFF7197B2); b.setBackground(shape(0x00000000, false)); }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(40), 1); if (i > 0) p.leftMargin = dp(6);
            kinds.addView(b, p);
        }
        filters.addView(kinds, gap(lp(-1, 40), 10));
        if (can("operationsEdit")) filters.addView(button("＋  Внести закупку", v -> openPurchaseEntry()),
                gap(lp(-1, 40), 10));
    }

    private void openPurchaseEntry() {
        Form form = new Form("Новая закупка");
        form.save.setText("Записать закупку");
        note(form.fields, "Запись появится в закупках и дневной аналитике. Для изменения складского остатка отдельно оформите поступление в разделе «Склад».");
        // One-element arrays let the lambdas replace the date and reach the button, which a plain
        // local would not allow.
        LocalDate[] selectedDate = {outgoingDate};
        Button[] dateButton = new Button[1];
        dateButton[0] = button("Дата · " + selectedDate[0].format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))), view -> new DatePickerDialog(this,
                (picker, year, month, day) -> { selectedDate[0] = LocalDate.of(year, month + 1, day); outgoingDate = selectedDate[0]; outgoingPage = 1; dateButtonText(dateButton[0], selectedDate[0]); },
                selectedDate[0].getYear(), selectedDate[0].getMonthValue() - 1, selectedDate[0].getDayOfMonth()).show());
        form.fields.addView(dateButton[0], gap(lp(-1, 46), 10));
        // Locale.ROOT keeps the zero-padded HH:MM in ASCII digits.
        EditText time = form.field("Время", String.format(Locale.ROOT, "%02d:%02d", LocalTime.now().getHour(), LocalTime.now().getMinute()), false);
        EditText supplier = form.field("Поставщик", "", false);
        EditText item = form.field("Что купили", "", false);
        EditText quantity = form.field("Количество", "1", true);
        Spinner unit = form.choice("Единица измерения", new String[]{"шт", "кг", "г", "л", "мл", "уп"}, "шт");
        EditText price = form.field("Цена за единицу, ₽", "", true);
        Spinner category = form.choice("Категория", new String[]{"Ингредиенты", "Напитки", "Продукты", "Материалы", "Другое"}, "Ингредиенты");
        EditText note = form.field("Примечание", "", false);
        LinearLayout total = card(form.fields);
        total.addView(text("ИТОГО ЗАКУПКИ", 10, 0xFF45CFFF, true), lp(-1, 20));
        TextView totalValue = text("—", 24, 0xFFCBE9FF, false); total.addView(totalValue, gap(lp(-1, -2), 3));
        Runnable update = () -> {
            try {
                double qty = Double.parseDouble(value(quantity));
                double unitPrice = Double.parseDouble(value(price));
                double sum = qty * unitPrice;
                // Totals show only for quantity > 0, price >= 0 and a finite product. NaN fails
                // both comparisons. 2.5 × 120 gives 300.
                totalValue.setText(qty > 0 && unitPrice >= 0 && Double.isFinite(sum) ? money(sum) : "Проверьте количество и цену");
            } catch (Exception ignored) { totalValue.setText("Введите количество и цену"); }
        };
        watch(quantity, update); watch(price, update); update.run();
        // The payload is built at submit time from the current field values. Quantity and price go
        // out as the typed text, and the date as yyyy-MM-dd.
        form.submit("/admin/api/outgoings", () -> object("action", "create_purchase", "date", selectedDate[0].toString(),
                "time", value(time), "supplier", supplier.getText().toString().trim(), "item", item.getText().toString().trim(),
                "quantity", value(quantity), "unit_price", value(price), "unit", selected(unit), "category", selected(category),
                "note", note.getText().toString().trim()));
    }
    private void renderCustomers(JSONObject result) throws Exception {
        JSONArray rows = items(result); customerPage = result.optInt("page", 1);
        // Pages never drop below 1, and the total falls back to the row count when the server
        // omits it.
        customerPages = Math.max(1, result.optInt("pages", 1)); customerTotal = result.optInt("total", rows.length());
        list.removeAllViews();
        note(list, customerTotal + " клиентов · страница " + customerPage + " из " + customerPages);
        if (rows.length() == 0) note(list, query.isEmpty() ? "В этом фильтре клиентов нет."
                : "По запросу ничего не найдено.");
        for (int i = 0; i < rows.length(); i++) siteCustomerCard(rows.getJSONObject(i));
        // The pager appears only with several pages. Each arrow is disabled at its end.
        if (customerPages > 1) {
            LinearLayout pager = row();
            Button previous = button("‹", v -> changeCustomerPage(-1)); previous.setEnabled(customerPage > 1);
            pager.addView(previous, lp(48, 40));
            TextView page = text("Страница " + customerPage + " из " + customerPages, 12, 0xFFCBE9FF, true);
            page.setGravity(Gravity.CENTER); pager.addView(page, new LinearLayout.LayoutParams(0, dp(40), 1));
            Button next = button("›", v -> changeCustomerPage(1)); next.setEnabled(customerPage < customerPages);
            pager.addView(next, lp(48, 40)); list.addView(pager, gap(lp(-1, 48), 10));
        }
    }

    private void dateButtonText(Button button, LocalDate date) {
        button.setText("Дата · " + date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))));
    }
}
