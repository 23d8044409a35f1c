package ru.jalneza.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService reads = Executors.newFixedThreadPool(2);
    private RemoteApi api;
    private JSONObject account;
    private String section = "warehouse";
    private long generation;
    private boolean closed;
    private long lastUpdateCheck;
    private LinearLayout root;
    private LinearLayout navigationLinks;
    private LinearLayout filters;
    private LinearLayout list;
    private ScrollView contentScroll;
    private TextView updateNotice;
    private TextView status;
    private EditText search;
    private Runnable delayedSearch;
    private String query = "";
    private int customerPage = 1;
    private String customerStatus = "active";
    private Dialog menuDialog;
    private final OnixNavigation.EdgeSwipe menuSwipe = new OnixNavigation.EdgeSwipe();

    /**
     * Creates the view tree on the first call. Later calls reuse it, clear only the filters and
     * list, and start again at the top. Every call raises generation, then redraws the navigation,
     * filters and data for the current section.
     */
    private void build() {
        final boolean firstBuild = this.root == null;
        generation += 1;
        if (root == null) {
            root = col();
            root.addOnLayoutChangeListener((layoutView, left, top, right, bottom,
                                            previousLeft, previousTop, previousRight, previousBottom) ->
                    OnixNavigation.edgeRegion(layoutView, true));
            root.setBackgroundColor(-16446704);
            // Pads the root by the system bars, plus the keyboard on API 30 and up, so nothing
            // sits under them. The insets are returned as they came, so children still receive
            // them.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.ime());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                } else {
                    v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                }
                return insets;
            });
            LinearLayout rail = row();
            rail.setPadding(dp(12), dp(6), dp(12), dp(6));

            rail.addView(icon(R.drawable.ic_nav_menu, "Меню ONIX", view -> showApplicationMenu()),
                    lp(48, 48));
            LinearLayout identity = col();
            identity.setPadding(dp(9), 0, 0, 0);
            TextView brand = text("ONIX", 20, -3413505, true);
            brand.setLetterSpacing(0.22f);
            identity.addView(brand, lp(-1, -2));
            TextView brandMeta = text("RESTAURANT OS", 8, -9332814, true);
            brandMeta.setLetterSpacing(0.16f);
            identity.addView(brandMeta, lp(-1, -2));
            rail.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
            rail.addView(icon(R.drawable.ic_nav_refresh, "Обновить", v -> load()), lp(48, 48));
            rail.addView(icon(R.drawable.ic_nav_sections, "Приложения",
                    v -> AppSwitcher.show(this, account, new Runnable() {
                        public void run() {
                            closeScreen();
                        }
                    }, new Runnable() {
                        public void run() {
                        }
                    })), lp(48, 48));
            root.addView(rail, lp(-1, 66));
            updateNotice = text("", 12, -12201985, true);
            updateNotice.setGravity(Gravity.CENTER);
            updateNotice.setBackground(shape(-16314086, false));
            updateNotice.setVisibility(View.GONE);
            updateNotice.setOnClickListener(v -> openUpdateCenter());
            root.addView(updateNotice, lp(-1, 44));
            navigationLinks = col();

            contentScroll = new ScrollView(this);
            contentScroll.setClipToPadding(false);
            contentScroll.setVerticalScrollBarEnabled(false);
            LinearLayout content = col();
            content.setPadding(dp(20), 0, dp(20), dp(32));
            filters = col();
            content.addView(filters, lp(-1, -2));

            status = text("", 11, -9332814, false);
            content.addView(status, gap(lp(-1, -2), 16));
            list = col();
            content.addView(list, gap(lp(-1, -2), 4));
            contentScroll.addView(content);
            // Zero height with weight 1 lets the scroll area take whatever height the fixed rows
            // leave.
            root.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1));

            // Inserted at index 1, so the order is: rail, navigation links, update notice,
            // scrolling content.
            root.addView(navigationLinks, 1, lp(-1, 42));
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().setStatusBarColor(-16446704);
            getWindow().setNavigationBarColor(-16446704);
            setContentView(root);
        } else {
            filters.removeAllViews();
            list.removeAllViews();
            // The old search field was removed with the filters; only customerFilters assigns a
            // new one.
            search = null;
            contentScroll.scrollTo(0, 0);
        }
        sectionNavigation();
        sectionIntro();
        // Without access, no filters are added and load() is never called, so the list stays
        // empty.
        if (!allowed()) {
            status.setText("У этого профиля нет доступа к разделу.");
            return;
        }
        if ("home".equals(section)) {
            homeFilters();
        } else if ("bot-menu".equals(section)) {
            botFilters();
        } else if ("loyalty".equals(section)) {
            // loyalty has no filter controls
        } else if ("outgoings".equals(section)) {
            outgoingFilters();
        } else if ("procurement".equals(section)) {
            procurementFilters();
        } else if ("analytics".equals(section)) {
            analyticsFilters();
        } else if ("schedule".equals(section)) {
            scheduleFilters();
        } else if ("customers".equals(section)) {
            customerFilters();
        } else {
            // Any other section, including warehouse and operations, uses the inventory filters.
            inventoryFilters();
        }
        load();
        // The first build animates the whole screen over 190 ms; rebuilds animate only the content
        // over 140 ms.
        UiMotion.reveal(firstBuild ? root : contentScroll, 0L, firstBuild ? 190L : 140L);
    }

    private void customerFilters() {
        EditText field = new EditText(this);
        field.setTextColor(-3413505);
        field.setTextSize(12);
        field.setHintTextColor(-9332814);
        field.setHint("Имя, телефон или код клиента");
        field.setSingleLine(true);
        field.setBackground(shape(-16314086, true));
        field.setBackgroundTintList(null);
        pad(field, 10);
        // The saved query is restored before the watcher is attached, so restoring it does not
        // start a search.
        field.setText(query);
        filters.addView(field, lp(-1, 40));
        search = field;
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int s, int b, int a) {
            }

            // Each keystroke cancels the pending search and schedules a new one. A load runs only
            // after 300 ms without typing, and always from page 1.
            public void onTextChanged(CharSequence c, int s, int b, int a) {
                query = c.toString().trim();
                customerPage = 1;
                if (delayedSearch != null) main.removeCallbacks(delayedSearch);
                delayedSearch = () -> load();
                main.postDelayed(delayedSearch, 300);
            }

            public void afterTextChanged(Editable e) {
            }
        });
        siteCustomerToolbar();
    }

    private void siteWarehouseMetric(LinearLayout row, String keyValue, String number, int color) {
        LinearLayout tile = col();
        pad(tile, 9);
        tile.setBackground(sitePanel());
        TextView key = text(keyValue, 11, -9332814, false);
        key.setMaxLines(2);
        tile.addView(key, lp(-1, 18));
        TextView value = text(number, 23, color, false);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setAutoSizeTextTypeUniformWithConfiguration(17, 23, 1, 2);
        value.setSingleLine(true);
        tile.addView(value, lp(-1, 30));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // Only tiles after the first get a left margin, so the row's outer edges line up with the
        // content.
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(tile, params);
    }

    private void siteCustomerDetailMetric(LinearLayout row, String keyValue, String number, int color) {
        LinearLayout tile = col();
        pad(tile, 6);
        tile.setBackground(sitePanel());
        TextView key = text(keyValue, 11, -9332814, false);
        key.setMaxLines(2);
        tile.addView(key, lp(-1, 28));
        TextView value = text(number, 20, color, false);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1, 2);
        value.setSingleLine(true);
        tile.addView(value, lp(-1, 30));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(4);
        row.addView(tile, params);
    }

    private void closeScreen() {
        finish();
        // Called right after finish() so the pop animation replaces the default exit transition.
        overridePendingTransition(R.anim.onix_activity_pop_enter, R.anim.onix_activity_pop_exit);
    }

    @Override
    public void onBackPressed() {
        // Without codexView this screen is the app's top level. Back first returns to home when
        // analyticsView allows it, otherwise it moves the task to the background instead of
        // finishing.
        if (!can("codexView")) {
            if (!"home".equals(section) && can("analyticsView")) {
                switchSection("home");
                return;
            }
            moveTaskToBack(true);
            return;
        }
        closeScreen();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The swipe is tracked only once an account is loaded and while no menu is open.
        int action = menuSwipe.handle(getWindow().getDecorView(), event,
                account != null && menuDialog == null,
                getResources().getDisplayMetrics().density);
        // 1: the edge swipe opens the menu, 2: the swipe consumed the event
        if (action == 1) {
            // A cancelled copy is sent so views already tracking this gesture drop it before the
            // menu opens. The copy from obtain() is recycled here.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            showApplicationMenu();
            return true;
        }
        return action == 2 || super.dispatchTouchEvent(event);
    }

    private void showApplicationMenu() {
        // Only one menu at a time. menuDialog is set before showing and cleared on dismiss.
        if (menuDialog != null) return;
        // keys, labels and permissions are parallel arrays. Entry i is shown only when
        // permissions[i] is granted, so all three must keep the same length and order.
        String[] keys = {"home", "warehouse", "operations", "analytics", "customers",
                "schedule", "outgoings", "procurement", "bot-menu", "loyalty"};
        String[] labels = {"Главная", "Склад", "Операции", "Аналитика", "Клиенты",
                "График", "Расходы", "Заявки", "Меню бота", "Лояльность"};
        String[] permissions = {"analyticsView", "warehouseView", "operationsView", "analyticsView",
                "customersView", "scheduleView", "analyticsView", "operationsView", "operationsView",
                "operationsView"};
        Dialog dialog = new Dialog(this);
        menuDialog = dialog;
        // One-element holder so the close action given to the Panel constructor can refer to the
        // panel being built.
        OnixNavigation.Panel[] panelRef = new OnixNavigation.Panel[1];
        OnixNavigation.Panel panel = new OnixNavigation.Panel(this,
                () -> OnixNavigation.close(dialog, panelRef[0]));
        panelRef[0] = panel;
        pad(panel, 22);
        panel.setBackground(shape(-16446704, true));
        int visibleSections = 0;
        // Counts permitted entries for the header. With only analyticsView, home, analytics and
        // outgoings pass, giving 3.
        for (int i = 0; i < permissions.length; i++) if (can(permissions[i])) visibleSections++;
        OnixMenuStyle.header(this, panel, account, "Ресторан", visibleSections, () -> {
            dialog.dismiss();
            AppSwitcher.show(this, account, () -> closeScreen(), () -> {
            });
        }, () -> {
            dialog.dismiss();
            openUpdateCenter();
        }, () -> OnixNavigation.close(dialog, panel));
        LinearLayout sections = col();
        for (int i = 0; i < keys.length; i++) {
            if (!can(permissions[i])) continue;
            final String key = keys[i];
            sections.addView(OnixMenuStyle.entry(this, key, labels[i], section.equals(key), () -> {
                dialog.dismiss();
                switchSection(key);
            }), OnixMenuStyle.entryParams(this));
        }
        OnixMenuStyle.sections(this, panel, sections);
        View separator = new View(this);
        separator.setBackgroundColor(-14926766);
        panel.addView(separator, gap(lp(-1, 1), 12));
        panel.addView(OnixMenuStyle.entry(this, "logout", "Выйти из профиля", false, () -> {
            dialog.dismiss();
            confirmRestaurantLogout();
        }), lp(-1, 48));
        dialog.setContentView(panel);
        dialog.setOnDismissListener(d -> {
            // Cleared only if no newer dialog has replaced this one.
            if (menuDialog == dialog) menuDialog = null;
        });
        OnixNavigation.showLeft(this, dialog, panel);
    }

    private void homeMetric(LinearLayout row, String keyValue, String number, int color) {
        LinearLayout tile = col();
        pad(tile, 9);
        tile.setBackground(sitePanel());
        TextView key = text(keyValue, 11, -9332814, false);
        key.setMaxLines(2);
        tile.addView(key, lp(-1, 30));
        TextView value = text(number, 24, color, false);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setAutoSizeTextTypeUniformWithConfiguration(17, 24, 1, 2);
        value.setSingleLine(true);
        tile.addView(value, lp(-1, 30));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(tile, params);
    }

    /**
     * Changing the status filter returns to page 1 and rebuilds the whole section.
     */
    void selectCustomerStatus(String customerStatus, View view) {
        this.customerStatus = customerStatus;
        customerPage = 1;
        build();
    }

    private void openUpdateCenter() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_update_center", true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, delivering the extra to it,
        // and removes activities above it. This screen then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void checkRestaurantUpdate() {
        // Checks at most once per minute. The time is stored before the request, so a failed check
        // also waits the full minute.
        if (closed || api == null || System.currentTimeMillis() - lastUpdateCheck < 60000L) return;
        lastUpdateCheck = System.currentTimeMillis();
        reads.execute(() -> {
            try {
                JSONObject release = api.get("android-release.json");
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // getLongVersionCode exists only from API 28; older devices use the int
                // versionCode.
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
                // A release without versionCode reads as 0, so the notice stays hidden.
                final boolean visible = release.optLong("versionCode") > code;
                main.post(() -> {
                    // The reply may arrive after the screen is closed.
                    if (closed || updateNotice == null) return;
                    updateNotice.setText("Доступно обновление " + release.optString("version")
                            + " · установить  ›");
                    updateNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                // the update check is best effort
            }
        });
    }

    private void confirmRestaurantLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Выйти из профиля?")
                .setMessage("Откроется страница авторизации. Профиль и подключения сохранятся.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Выйти", (dialog, which) -> {
                    Intent intent = new Intent(NativeCrmActivity.this, MainActivity.class);
                    intent.putExtra("logout_from_restaurant", true);
                    // Same flags as the update center: reuse MainActivity and clear this screen
                    // from the stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                })
                .show();
    }
}
