package ru.jalneza.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private boolean closed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so CRM writes never overlap each other.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();

    private interface Task {
        JSONObject run() throws Exception;
    }

    private interface Result {
        void accept(JSONObject data) throws Exception;
    }

    interface Payload {
        JSONObject build() throws Exception;
    }

    private final class Source {
        final JSONObject item;
        final CheckBox check;
        final EditText amount;
        final View row;

        Source(Form form, JSONObject item, String amount, boolean checked, boolean readOnly) {
            this.item = item;
            row = card(form.fields);
            check = new CheckBox(NativeCrmActivity.this);
            check.setText(item.optString("name") + " · " + qty(item));
            check.setTextColor(0xFFF0F6FC);
            check.setTextSize(13);
            check.setButtonTintList(ColorStateList.valueOf(0xFF85D8F6));
            check.setChecked(checked);
            ((LinearLayout) row).addView(check, lp(-1, -2));
            this.amount = new EditText(NativeCrmActivity.this);
            this.amount.setTextColor(0xFFF0F6FC);
            this.amount.setHintTextColor(0xFF9AAFC0);
            this.amount.setTextSize(14);
            this.amount.setHint("Расход, " + item.optString("unit"));
            this.amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            this.amount.setText(amount);
            this.amount.setBackground(shape(0xFF162330, false));
            this.amount.setBackgroundTintList(null);
            pad(this.amount, 10);
            ((LinearLayout) row).addView(this.amount, gap(lp(-1, 46), 5));
            // The amount is editable only while the source is checked and the form is not
            // read-only; the listener keeps this in sync.
            this.amount.setEnabled(checked && !readOnly);
            check.setOnCheckedChangeListener((button, active) -> this.amount.setEnabled(active && !readOnly));
        }
    }

    private final class Form {
        final Dialog dialog = new Dialog(NativeCrmActivity.this);
        final LinearLayout fields = col();
        final TextView error = text("", 12, 0xFFED929E, false);
        final Button save = button("Сохранить", null);
        String signature = "";
        /**
         * Starts random; the signature "" never equals a JSONObject's text, so the first save
         * always makes a fresh key.
         */
        String key = UUID.randomUUID().toString();

        Form(String title) {
            LinearLayout page = col();
            page.setBackgroundColor(0xFF050B10);
            pad(page, 16);

            LinearLayout head = row();
            TextView heading = text(title, 20, 0xFFCBE9FF, false);
            heading.setMaxLines(2);
            head.addView(heading, new LinearLayout.LayoutParams(0, dp(52), 1));
            head.addView(icon(R.drawable.ic_nav_close, "Закрыть", v -> dialog.dismiss()), lp(44, 44));
            page.addView(head, lp(-1, 56));

            ScrollView scroll = new ScrollView(NativeCrmActivity.this);
            scroll.addView(fields);
            page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            page.addView(error, gap(lp(-1, -2), 8));

            save.setTextColor(0xFF050B10);
            save.setBackground(shape(0xFF45CFFF, false));
            page.addView(save, gap(lp(-1, 48), 9));
            dialog.setContentView(page);
            // Window settings are applied after show(); -1 is MATCH_PARENT, so the dialog fills
            // the screen and shrinks for the keyboard.
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(shape(0xFF050B10, false));
                dialog.getWindow().setLayout(-1, -1);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        EditText field(String label, String value, boolean numeric) {
            fields.addView(text(label, 11, 0xFF7197B2, false), gap(lp(-1, 22), 8));
            EditText input = new EditText(NativeCrmActivity.this);
            input.setTextColor(0xFFCBE9FF);
            input.setHintTextColor(0xFF7197B2);
            input.setTextSize(15);
            input.setSingleLine(true);
            StateListDrawable drawable = new StateListDrawable();
            GradientDrawable focus = shape(0xFF07111A, true);
            focus.setStroke(dp(1), 0xFF45CFFF);
            drawable.addState(new int[]{android.R.attr.state_focused}, focus);
            drawable.addState(new int[]{}, shape(0xFF07111A, true));
            input.setBackground(drawable);
            input.setBackgroundTintList(null);
            pad(input, 10);
            if (numeric) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            input.setText(value);
            fields.addView(input, lp(-1, 46));
            return input;
        }

        Spinner choice(String label, String[] values, String selected) {
            fields.addView(text(label, 11, 0xFF7197B2, false), gap(lp(-1, 22), 8));
            Spinner spinner = new Spinner(NativeCrmActivity.this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(NativeCrmActivity.this,
                    android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // With no match the spinner stays on the first item; with duplicate values the last
            // match is selected.
            for (int index = 0; index < values.length; index++) {
                if (values[index].equals(selected)) {
                    spinner.setSelection(index);
                }
            }
            fields.addView(spinner, lp(-1, 48));
            return spinner;
        }

        void submit(Payload payload) {
            submit("/admin/api/warehouse", payload);
        }

        void submit(String endpoint, Payload payload) {
            // Validation happens inside build(): any exception it throws is shown as the form
            // error, and nothing is sent or disabled.
            save.setOnClickListener(view -> {
                final JSONObject body;
                try {
                    body = payload.build();
                    // The request key changes only with the payload, so a retry of the same data reuses it.
                    String signed = body.toString();
                    if (!signed.equals(signature)) {
                        signature = signed;
                        key = UUID.randomUUID().toString();
                    }
                    // The key is added after the signature is taken, so it never affects the
                    // comparison with the previous attempt.
                    body.put("request_key", key);
                } catch (Exception error) {
                    this.error.setText(error.getMessage());
                    return;
                }
                // Disabling Save before queueing keeps a double tap from sending the same body
                // twice; it is re-enabled only after a failure.
                save.setEnabled(false);
                this.error.setText("Сохраняем в CRM…");
                // The single-thread executor runs saves one at a time, in the order they were
                // submitted, off the main thread.
                writes.execute(() -> {
                    try {
                        post(endpoint, body);
                        // The cache is cleared before load() runs on the main thread, so the
                        // reload cannot read the old data.
                        invalidateCache(cacheScope());
                        main.post(() -> {
                            // The activity may have closed while the request ran; in that case the
                            // dismissed dialog and views are left alone.
                            if (closed) {
                                return;
                            }
                            dialog.dismiss();
                            load();
                        });
                    } catch (Exception error) {
                        main.post(() -> {
                            if (closed) {
                                return;
                            }
                            this.error.setText(error.getMessage());
                            save.setEnabled(true);
                            save.setText("Повторить сохранение");
                        });
                    }
                });
            });
        }
    }

    private final class RevenueChart extends View {
        private final JSONArray daily;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final String[] keys = {"previous_revenue", "revenue", "net_revenue"};
        private final int[] colors = {0xFF87A7BB, 0xFF168CFF, 0xFF7BCAAA};

        RevenueChart(JSONArray daily) {
            super(NativeCrmActivity.this);
            this.daily = daily;
            setContentDescription("График выручки, прошлого периода и суммы после учтённых затрат");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (daily.length() == 0 || getWidth() <= 0) {
                return;
            }
            float left = dp(12);
            // Keeps the plot at least one pixel wide or tall on very small views.
            float right = Math.max(left + 1, getWidth() - dp(12));
            float top = dp(14);
            float bottom = Math.max(top + 1, getHeight() - dp(16));

            // Both bounds start at 0, so the zero line is always inside the plotted range, even
            // when every value is positive.
            double min = 0;
            double max = 0;
            for (int index = 0; index < daily.length(); index++) {
                JSONObject day = daily.optJSONObject(index);
                if (day == null) {
                    continue;
                }
                for (String key : keys) {
                    double value = day.optDouble(key);
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
            // Keeps max - min above zero. When all values are 0 the range becomes 0..1 and every
            // line sits on the bottom edge.
            if (max <= min) {
                max = min + 1;
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF183A50);
            paint.setStrokeWidth(dp(1));
            // Four lines at 0, 1/3, 2/3 and the full plot height.
            for (int line = 0; line < 4; line++) {
                float y = top + (bottom - top) * line / 3f;
                canvas.drawLine(left, y, right, y, paint);
            }

            for (int series = 0; series < keys.length; series++) {
                // The dashed previous-period line is drawn only if the first day carries
                // previous_revenue.
                if (series == 0 && daily.optJSONObject(0) != null && !daily.optJSONObject(0).has("previous_revenue")) {
                    continue;
                }
                Path path = new Path();
                for (int index = 0; index < daily.length(); index++) {
                    JSONObject day = daily.optJSONObject(index);
                    if (day == null) {
                        continue;
                    }
                    // A single day is centred; otherwise days are spread evenly, e.g. 5 days over
                    // 300 px gives a 75 px step.
                    float x = daily.length() == 1
                            ? (left + right) / 2f
                            : left + (right - left) * index / (daily.length() - 1);
                    // Scales into the plot, e.g. min 0, max 1000, value 250 lands a quarter of the
                    // way up from the bottom.
                    float y = bottom - (float) ((day.optDouble(keys[series]) - min) / (max - min)) * (bottom - top);
                    if (index == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                paint.setColor(colors[series]);
                // Revenue is drawn thickest; the previous period is dashed, 5 dp on and 4 dp off.
                paint.setStrokeWidth(dp(series == 1 ? 2 : 1.6f));
                paint.setPathEffect(series == 0
                        ? new DashPathEffect(new float[]{dp(5), dp(4)}, 0) : null);
                canvas.drawPath(path, paint);
            }
            // The Paint is reused on every draw, so the dash effect and style are reset for the
            // next pass.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
