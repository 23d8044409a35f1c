package ru.jalneza.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {

  private static final int BG = 0xff080d14;
  private static final int TEXT = 0xfff0f6fc;
  private static final int MUTED = 0xff9aafc0;
  private static final int PANEL = 0xff101d2a;
  private static final int LINE = 0xff2c4153;
  private static final int INPUT = 0xff162330;
  private static final int BLUE = 0xff85d8f6;
  private static final int RED = 0xffed929c;

  private static final int SCHEDULE_PAGE_SIZE = 4;
  /**
   * Capacity counts about 1024 characters of JSON text per unit, so 4096 units hold roughly four
   * million characters across all accounts. A 10,000-character screen costs 9 units, and anything
   * under 2048 characters costs 1.
   */
  private static final LruCache<String, JSONObject> SCREEN_CACHE = new LruCache<String, JSONObject>(4096) {
    @Override protected int sizeOf(String key, JSONObject value) {
      return Math.max(1, value.toString().length() / 1024);
    }
  };
  /**
   * These per-scope counters are read and written only while holding the SCREEN_CACHE lock.
   */
  private static final Map<String, Long> CACHE_VERSIONS = new HashMap<>();

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService reads = Executors.newFixedThreadPool(2);
  /**
   * A single thread, so writes run one at a time in submission order.
   */
  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  /**
   * setThreadPriority applies to the calling thread, so it runs inside the new thread before the
   * task, not in the factory.
   */
  private final ExecutorService backgroundLoads = Executors.newSingleThreadExecutor(task ->
      new Thread(() -> {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        task.run();
      }, "onix-crm-prefetch"));
  private final OnixNavigation.EdgeSwipe menuSwipe = new OnixNavigation.EdgeSwipe();
  private RemoteApi api;
  private JSONObject account;
  private ScrollView contentScroll;
  private LinearLayout root;
  private LinearLayout list;
  private long generation;
  private boolean closed;
  private Dialog menuDialog;
  private String section = "warehouse";
  private boolean backgroundPrefetchStarted;
  private int customerTotal;
  private Runnable delayedSearch;
  private long lastUpdateCheck;
  private String photoBase64;
  private Form photoForm;
  private JSONObject report;
  private Button selectedPhotoButton;
  private String category = "Все";
  private String stage = "recipes";
  private String query = "";
  private int page = 1;
  private int pages = 1;
  private int schedulePage = 1;
  private int schedulePages = 1;
  private int customerPage = 1;
  private int customerPages = 1;
  private LocalDate outgoingDate = LocalDate.now();
  private String outgoingKind = "all";
  private String procurementStatus = "";
  private int outgoingPage = 1;
  private int outgoingPages = 1;
  private String customerStatus = "active";
  private String builtSection = "";
  private LocalDate scheduleMonth = LocalDate.now().withDayOfMonth(1);
  private String scheduleToday = LocalDate.now().toString();
  private int botPage = 1;

  private boolean can(String key) {
    // A missing capabilities object or key counts as not granted.
    return account != null && account.optJSONObject("capabilities") != null
        && account.optJSONObject("capabilities").optBoolean(key);
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
  private LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
  private LinearLayout.LayoutParams lp(int width, int height) {
    // Negative sizes pass through unscaled, so -1 and -2 keep their meaning as MATCH_PARENT and
    // WRAP_CONTENT. Only non-negative values are converted from dp.
    return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
  }
  private LinearLayout.LayoutParams gap(LinearLayout.LayoutParams params, int top) {
    params.topMargin = dp(top);
    return params;
  }
  private void pad(View view, int value) { view.setPadding(dp(value), dp(value), dp(value), dp(value)); }

  private GradientDrawable shape(int fill, boolean stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(2));
    if (stroke) drawable.setStroke(dp(1), 0xff1c3c52);
    return drawable;
  }

  private void selectPill(Button button) {
    button.setTextColor(0xff45cfff);
    GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
        new int[] {0xff071a30, 0xff07182d, 0xff07172a, 0xff061628, 0xff061525, 0xff061423,
            0xff061321, 0xff06121f, 0xff06111e, 0xff06101c, 0xff060f1a, 0xff060e18,
            0xff050d17, 0xff050c15, 0xff050c13, 0xff050b12, 0xff050a10});
    body.setCornerRadius(dp(3));
    GradientDrawable selectionFill = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
        new int[] {0x33168cff, 0x00168cff});
    GradientDrawable bottomEdge = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {0xff168cff, 0xff168cff, 0xff168cff});
    LayerDrawable selected = new LayerDrawable(new Drawable[] {
        body, selectionFill, bottomEdge
    });
    // Layer 1 is a 9dp glow and layer 2 a 2dp line, both pinned to the bottom edge across the full
    // width.
    selected.setLayerHeight(1, dp(9));
    selected.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    selected.setLayerHeight(2, dp(2));
    selected.setLayerGravity(2, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2437aeff), selected, null));
  }

  private TextView text(String value, int size, int color, boolean strong) {
    TextView out = new TextView(this);
    out.setText(value);
    out.setTextSize(size);
    out.setTextColor(color);
    out.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    out.setLineSpacing(dp(2), 1);
    return out;
  }

  private Button button(String label, View.OnClickListener click) {
    Button out = new Button(this);
    out.setText(label);
    out.setAllCaps(false);
    out.setTextSize(14);
    out.setTextColor(0xffcbe9ff);
    out.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    out.setMinHeight(dp(48));
    out.setPadding(dp(16), 0, dp(16), 0);
    out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2685d8f6),
        shape(0xff07111a, true), null));
    out.setOnClickListener(click);
    return out;
  }

  private ImageButton icon(int drawable, String description, View.OnClickListener click) {
    ImageButton out = new ImageButton(this);
    out.setImageResource(drawable);
    out.setImageTintList(ColorStateList.valueOf(0xffbdd2df));
    out.setContentDescription(description);
    pad(out, 11);
    // The shape serves only as the ripple mask, so the icon has no visible background at rest.
    out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2585d8f6), null,
        shape(0xffcbe9ff, false)));
    out.setOnClickListener(click);
    return out;
  }

  private TextView note(LinearLayout parent, String value) {
    TextView out = text(value, 12, 0xff7197b2, false);
    parent.addView(out, gap(lp(-1, -2), 6));
    return out;
  }

  /** Formats a number with up to three decimals, dropping trailing zeros. */
  private String n(double value) {
    // For example, 2.5 formats as "2.500" and ends as "2.5". 3.0 becomes "3." and then "3". 0.0004
    // rounds to "0.000" and ends as "0".
    return String.format(Locale.US, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
  }

  private String decimal2(double value) {
    return String.format(Locale.US, "%.2f", value);
  }

  private String qty(JSONObject row) {
    return n(row.optDouble("quantity", 0)) + " " + row.optString("unit", "");
  }

  private String money(double value) {
    // The Russian locale groups thousands with a space and uses a decimal comma, so 1234.5 gives
    // "1 234,50 ₽".
    return String.format(Locale.forLanguageTag("ru-RU"), "%,.2f ₽", value);
  }

  /**
   * Arguments come as key, value pairs, and an odd count throws on the last key. Keys are
   * converted with String.valueOf.
   */
  private JSONObject object(Object... values) throws Exception {
    JSONObject out = new JSONObject();
    for (int i = 0; i < values.length; i += 2) out.put(String.valueOf(values[i]), values[i + 1]);
    return out;
  }

  private JSONObject get(String target) throws Exception {
    // The target is URL-encoded so characters such as & or ? stay inside the target parameter.
    return api.get("api/crm-proxy?target=" + Uri.encode(target));
  }

  private JSONObject post(JSONObject payload) throws Exception {
    return post("/admin/api/warehouse", payload);
  }

  private JSONObject post(String target, JSONObject payload) throws Exception {
    return api.post("api/crm-proxy", object("target", target, "payload", payload), 25000);
  }

  private LinearLayout card(LinearLayout parent) {
    LinearLayout out = col();
    pad(out, 10);
    out.setBackground(sitePanel());
    parent.addView(out, gap(lp(-1, -2), 8));
    return out;
  }

  private JSONArray items(JSONObject value) throws Exception {
    // A missing items array is reported as an error rather than shown as an empty list.
    JSONArray out = value.optJSONArray("items");
    if (out == null) throw new Exception("CRM вернула неполные данные. Повторите загрузку.");
    return out;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    api = new RemoteApi(this);
    try {
      // A missing or malformed account extra ends the activity before any layout is built.
      account = new JSONObject(getIntent().getStringExtra("account"));
    } catch (Exception error) {
      finish();
      return;
    }
    section = getIntent().getStringExtra("section");
    if (section == null) section = "warehouse";
    build();
  }

  private boolean allowed() {
    // Unknown sections are denied. Home and outgoings share analyticsView, and bot menu, loyalty
    // and procurement share operationsView.
    if ("home".equals(section)) return can("analyticsView");
    if ("bot-menu".equals(section) || "loyalty".equals(section) || "procurement".equals(section)) return can("operationsView");
    if ("warehouse".equals(section)) return can("warehouseView");
    if ("operations".equals(section)) return can("operationsView");
    if ("analytics".equals(section) || "outgoings".equals(section)) return can("analyticsView");
    if ("customers".equals(section)) return can("customersView");
    if ("schedule".equals(section)) return can("scheduleView");
    return false;
  }

  /** Hashes the account identity so cached screens stay separate per account. */
  private String cacheScope() {
    String identity = firstNonEmpty(account.optString("id", ""), account.optString("username", ""),
        account.optString("email", ""), account.optString("restaurant_id", ""), account.toString());
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest(identity.getBytes("UTF-8")))
        hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return hex.toString();
    } catch (Exception ignored) {
      return Integer.toHexString(identity.hashCode());
    }
  }

  private String firstNonEmpty(String... values) {
    // Blank strings are skipped, but the chosen value is returned untrimmed.
    for (String value : values) if (value != null && !value.trim().isEmpty()) return value;
    return "";
  }

  private String screenCacheKey(String name) { return cacheScope() + "|" + name; }

  private static long cacheVersion(String scopeKey) {
    // Shares the SCREEN_CACHE lock with the cache writes, so a version read here is consistent
    // with them.
    synchronized (SCREEN_CACHE) {
      return CACHE_VERSIONS.getOrDefault(scopeKey, 0L);
    }
  }

  /**
   * The write is dropped if invalidateCache ran after the caller read the version, so a load
   * started before a change cannot put old data back. A reparsed copy is stored, so later edits to
   * the caller's object never reach the cache.
   */
  private static void cacheIfCurrent(String scopeKey, long version, String key, JSONObject value) {
    synchronized (SCREEN_CACHE) {
      if (CACHE_VERSIONS.getOrDefault(scopeKey, 0L) != version) return;
      try {
        SCREEN_CACHE.put(scopeKey + "|" + key, new JSONObject(value.toString()));
      } catch (Exception ignored) {
        // Cache is an optimization only.
      }
    }
  }

  /**
   * The version is bumped under the same lock as cacheIfCurrent, so loads already in flight for
   * this scope are rejected. The loop walks a snapshot because entries are removed while it runs.
   */
  private static void invalidateCache(String scopeKey) {
    synchronized (SCREEN_CACHE) {
      CACHE_VERSIONS.put(scopeKey, CACHE_VERSIONS.getOrDefault(scopeKey, 0L) + 1L);
      for (String key : SCREEN_CACHE.snapshot().keySet()) {
        if (key.startsWith(scopeKey + "|")) SCREEN_CACHE.remove(key);
      }
    }
  }

  private String sectionTitle() {
    if ("home".equals(section)) return "Главная";
    if ("bot-menu".equals(section)) return "Меню бота";
    if ("loyalty".equals(section)) return "Лояльность";
    if ("procurement".equals(section)) return "Заявки на закупку";
    if ("outgoings".equals(section)) return "Расходы и закупки";
    if ("warehouse".equals(section)) return "Склад";
    if ("operations".equals(section)) return "Операции";
    if ("analytics".equals(section)) return "Аналитика";
    if ("customers".equals(section)) return "Клиенты";
    // Any section not matched above, including schedule, gets the staff schedule title.
    return "График сотрудников";
  }

  private String sectionSubtitle() {
    if ("home".equals(section)) return "Ресторан в одном взгляде.";
    if ("bot-menu".equals(section)) return "Ваше меню. Всегда на связи.";
    if ("loyalty".equals(section)) return "Повод вернуться снова.";
    if ("procurement".equals(section)) return "История закупок и статусы в ONIX.";
    if ("outgoings".equals(section)) return "Каждая операция на своём месте.";
    if ("warehouse".equals(section)) return "Запасы под контролем.";
    if ("operations".equals(section)) return "Точность в каждой рецептуре.";
    if ("analytics".equals(section)) return "Результат в цифрах.";
    if ("customers".equals(section)) return "Ваши гости. Ваша репутация.";
    return "Команда в одном ритме.";
  }

  private TextView title;
  private TextView status;
  private LinearLayout filters;
  private EditText search;
  private LinearLayout navigationLinks;
  private TextView updateNotice;
  private final Runnable homeRefresh = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 60 seconds until closed is set. The update check runs on every
      // tick, but the reload happens only on the home section.
      if (closed) return;
      if ("home".equals(section)) load();
      checkRestaurantUpdate();
      main.postDelayed(this, 60_000L);
    }
  };

  private void sectionIntro() {
    LinearLayout intro = col();
    intro.setPadding(0, dp(8), 0, dp(10));
    TextView kicker = text("ONIX  /  OPERATIONS", 10, 0xff7197b2, true);
    kicker.setLetterSpacing(0);
    intro.addView(kicker, lp(-1, -2));
    title = text("home".equals(section) ? "Ресторан" : sectionTitle(), 26, 0xffcbe9ff, true);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    title.setLetterSpacing(0);
    intro.addView(title, gap(lp(-1, -2), 8));
    intro.addView(text(sectionSubtitle(), 11, 0xff7197b2, false), gap(lp(-1, -2), 7));
    // filters must already exist when this is called.
    filters.addView(intro, lp(-1, -2));
  }

  private void switchSection(String section) {
    if (this.section.equals(section)) return;
    // A pending debounced search is cancelled so it cannot run against the new section. Only page,
    // customerPage and query are reset here.
    if (delayedSearch != null) main.removeCallbacks(delayedSearch);
    this.section = section;
    page = 1;
    customerPage = 1;
    query = "";
    build();
  }

  /**
   * from starts six days back, so the default range covers seven days including today.
   */
  private LocalDate from = LocalDate.now().minusDays(6), to = LocalDate.now(),
      homeDate = LocalDate.now();
  private JSONObject productCatalog, botCatalog;
}
