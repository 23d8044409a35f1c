/*
 * Reads and edits one restaurant's CRM data through a proxy, on a single screen that switches
 * between home, warehouse, operations, analytics, customers, schedule, outgoings, procurement, bot
 * menu and loyalty sections. build() creates the window chrome on the first call and rebuilds the
 * filter bar for the current section on every call, then calls load(). load() turns the section's
 * filter fields into a target path, draws any cached copy at once and then draws the fresh
 * response through renderCurrent(). Edits open a Form dialog whose save button posts a JSON body
 * on the single write executor, clears the account's cached screens and reloads. Reads run on a
 * two-thread pool and a low-priority prefetch thread, and results come back to the main thread,
 * where the closed flag and a generation counter drop answers meant for a screen that has moved
 * on.
 */
package ru.jalneza.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SitePurchaseProgress.Bridge so that class can post, read, queue and redraw
 * procurement orders through this activity's proxy calls and executors instead of owning its own.
 */
public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {

  private static final int BG = 0xff080d14;
  private static final int TEXT = 0xfff0f6fc;
  private static final int MUTED = 0xff9aafc0;
  private static final int PANEL = 0xff101d2a;
  private static final int LINE = 0xff2c4153;
  private static final int INPUT = 0xff162330;
  private static final int BLUE = 0xff85d8f6;
  private static final int RED = 0xffed929c;

  /**
   * Employees per schedule page. It is sent as page_size and also used to number the employees
   * shown, so client and server must agree on it. The prefetch target writes 4 literally, so
   * changing this value without changing that string would make the prefetched schedule key differ
   * from the one load() asks for.
   */
  private static final int SCHEDULE_PAGE_SIZE = 4;
  /**
   * Process-wide cache of screen responses keyed by "<scope hash>|<target path>". It is static, so
   * it outlives this activity and a reopened screen can draw its last data at once. sizeOf counts
   * about one unit per 1024 characters of JSON text, with a floor of 1, so the 4096 budget holds
   * roughly 4 MB of text. Example: a 10,000-character response costs 9 units, and a 300-character
   * one still costs 1.
   */
  private static final LruCache<String, JSONObject> SCREEN_CACHE = new LruCache<String, JSONObject>(4096) {
    @Override protected int sizeOf(String key, JSONObject value) {
      // Integer division rounds down; Math.max keeps small entries from costing zero, which would
      // let the cache fill without limit.
      return Math.max(1, value.toString().length() / 1024);
    }
  };
  /**
   * Version counter per account scope, bumped by invalidateCache. A fetch reads the version before
   * it starts and stores its result only if the version has not moved, so a response read before a
   * save cannot put stale data back into the cache after that save. All access holds the
   * SCREEN_CACHE monitor.
   */
  private static final Map<String, Long> CACHE_VERSIONS = new HashMap<>();

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Two read threads, so a card fetch started with request() can run while a screen load is still
   * in flight.
   */
  private final ExecutorService reads = Executors.newFixedThreadPool(2);
  /**
   * One write thread: saves run strictly one after another in the order they were submitted, and
   * purchase progress tasks queue behind them too.
   */
  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  /**
   * One low-priority thread for prefetches and thumbnail loads, so they queue behind each other
   * and never take a slot in the read pool. The factory lowers the priority inside the new thread
   * before it runs the task, because setThreadPriority acts on the calling thread.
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
  /**
   * Bumped by build(), load() and onDestroy(). Each load keeps the value it produced and its
   * callback returns early if the field has moved on, so only the latest request for the current
   * section draws.
   */
  private long generation;
  /**
   * Set in onDestroy. Every posted callback checks it first, because executor results and delayed
   * runnables can arrive after the views are gone.
   */
  private boolean closed;
  /**
   * Non-null while the side menu is showing; it blocks a second menu and tells the edge swipe not
   * to open another.
   */
  private Dialog menuDialog;
  private String section = "warehouse";
  /**
   * Ensures prefetchOtherScreens runs at most once per activity, after the first successful load.
   */
  private boolean backgroundPrefetchStarted;
  private int customerTotal;
  /**
   * Pending debounced search runnable. Each keystroke removes the old one before posting a new
   * one, so only the last pause in typing triggers work; switchSection also cancels it.
   */
  private Runnable delayedSearch;
  /**
   * Wall-clock time in milliseconds of the last update check, used to throttle checks to one per
   * minute.
   */
  private long lastUpdateCheck;
  /**
   * JPEG of the picked photo as Base64 text, set by onActivityResult for the bot product form that
   * is open; null means no new photo.
   */
  private String photoBase64;
  /**
   * The form a pending photo pick belongs to. A result is applied only while this still points at
   * the same showing form.
   */
  private Form photoForm;
  /**
   * Last analytics response, kept so shareReport can export its daily rows.
   */
  private JSONObject report;
  private Button selectedPhotoButton;
  /**
   * Warehouse category filter; the value is sent as-is in the warehouse target, and the initial
   * "Все" is the all-categories value.
   */
  private String category = "Все";
  /**
   * Operations tab key. It chooses both the endpoint in currentTarget and the branch in
   * renderInventory; "products" also switches search to local filtering.
   */
  private String stage = "recipes";
  private String query = "";
  /**
   * Page and page count for the warehouse-style lists. pages is overwritten from each response and
   * bounds the next button.
   */
  private int page = 1;
  private int pages = 1;
  private int schedulePage = 1;
  private int schedulePages = 1;
  private int customerPage = 1;
  private int customerPages = 1;
  /**
   * Day shown by the outgoings section; the home screen copies its own date here before switching
   * over.
   */
  private LocalDate outgoingDate = LocalDate.now();
  private String outgoingKind = "all";
  private String procurementStatus = "";
  private int outgoingPage = 1;
  private int outgoingPages = 1;
  /**
   * Customer list filter sent to the server: "active", "inactive", or any other value, which the
   * toolbar labels "Все".
   */
  private String customerStatus = "active";
  private String builtSection = "";
  /**
   * Always the first day of a month; currentTarget sends its yyyy-MM part and the arrows move it a
   * month at a time.
   */
  private LocalDate scheduleMonth = LocalDate.now().withDayOfMonth(1);
  /**
   * Today's date as yyyy-MM-dd text, replaced by the server's "today" value when a schedule
   * arrives. Such strings sort the same way as the dates, so plain compareTo tells past from
   * future.
   */
  private String scheduleToday = LocalDate.now().toString();
  /**
   * Current page of the bot catalog list; renderBotCatalog clamps it into range before drawing.
   */
  private int botPage = 1;

  private boolean can(String key) {
    // Both the account and its capabilities object must exist and the flag must be true; a missing
    // flag counts as false, so unknown permissions hide the feature.
    return account != null && account.optJSONObject("capabilities") != null
        && account.optJSONObject("capabilities").optBoolean(key);
  }

  /**
   * Converts dp to pixels with the screen density, rounding to the nearest pixel; the float
   * overload serves fractional widths such as 1.6.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
  private LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
  private LinearLayout.LayoutParams lp(int width, int height) {
    // Non-negative values are treated as dp; negative ones pass through unchanged so -1 and -2
    // keep their layout meaning of MATCH_PARENT and WRAP_CONTENT.
    return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
  }
  private LinearLayout.LayoutParams gap(LinearLayout.LayoutParams params, int top) {
    // Changes the given params in place and returns them, so it can wrap an lp() call inline.
    params.topMargin = dp(top);
    return params;
  }
  private void pad(View view, int value) { view.setPadding(dp(value), dp(value), dp(value), dp(value)); }

  private GradientDrawable shape(int fill, boolean stroke) {
    // Shared flat surface: a 2dp corner radius and, when stroke is true, a 1dp border in the
    // common line colour.
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(2));
    if (stroke) drawable.setStroke(dp(1), 0xff1c3c52);
    return drawable;
  }

  private void selectPill(Button button) {
    // Draws a chosen pill: a dark vertical gradient body, a 9dp translucent glow and a 2dp blue
    // rule, both pinned to the bottom edge, wrapped in a ripple.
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
    // Layer indexes follow the array order: 1 is the glow and 2 is the rule. Their heights and
    // bottom gravity are set per index, so reordering the array changes which layer gets which
    // height.
    selected.setLayerHeight(1, dp(9));
    selected.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    selected.setLayerHeight(2, dp(2));
    selected.setLayerGravity(2, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2437aeff), selected, null));
  }

  private TextView text(String value, int size, int color, boolean strong) {
    TextView out = new TextView(this);
    out.setText(value);
    // setTextSize(int) uses scaled pixels, so sizes follow the user's font scale.
    out.setTextSize(size);
    out.setTextColor(color);
    out.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    out.setLineSpacing(dp(2), 1);
    return out;
  }

  private Button button(String label, View.OnClickListener click) {
    // Standard action button: no forced capitals, at least 48dp tall, 16dp side padding and a
    // ripple over a bordered dark surface.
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
    // Icon button whose ripple has no content layer and uses the shape only as its mask, so the
    // button stays transparent and only the touch ripple is drawn.
    ImageButton out = new ImageButton(this);
    out.setImageResource(drawable);
    out.setImageTintList(ColorStateList.valueOf(0xffbdd2df));
    out.setContentDescription(description);
    pad(out, 11);
    out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2585d8f6), null,
        shape(0xffcbe9ff, false)));
    out.setOnClickListener(click);
    return out;
  }

  private TextView note(LinearLayout parent, String value) {
    // Adds a small muted line to the parent with a 6dp top gap and returns it, so callers can
    // change it after adding.
    TextView out = text(value, 12, 0xff7197b2, false);
    parent.addView(out, gap(lp(-1, -2), 6));
    return out;
  }

  /** Formats a number with up to three decimals, dropping trailing zeros. */
  private String n(double value) {
    // Rounds to three places with a dot, then strips trailing zeros and a dangling dot. Example:
    // 2.5 gives "2.500", then "2.5"; 10 gives "10.000", then "10.", then "10". The first pattern
    // stops at the dot, so zeros before it stay. Locale.US keeps the dot, because some of these
    // strings are sent back to the server.
    return String.format(Locale.US, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
  }

  private String decimal2(double value) {
    // Always exactly two decimals with a dot. editProduct compares the field's text with this
    // output to detect an untouched cost.
    return String.format(Locale.US, "%.2f", value);
  }

  private String qty(JSONObject row) {
    // Quantity through n() followed by the unit, e.g. 1.5 and "кг" give "1.5 кг"; a missing
    // quantity shows 0.
    return n(row.optDouble("quantity", 0)) + " " + row.optString("unit", "");
  }

  private String money(double value) {
    // Display-only rouble amount in Russian format, with grouped thousands and a decimal comma, so
    // 1234.5 reads like "1 234,50 ₽". It is never parsed back.
    return String.format(Locale.forLanguageTag("ru-RU"), "%,.2f ₽", value);
  }

  private JSONObject object(Object... values) throws Exception {
    JSONObject out = new JSONObject();
    // Takes arguments as key, value pairs, so the count must be even. A repeated key keeps the
    // later value, and JSONObject.NULL stores an explicit null.
    for (int i = 0; i < values.length; i += 2) out.put(String.valueOf(values[i]), values[i + 1]);
    return out;
  }

  JSONObject get(String target) throws Exception {
    // Every read goes through the proxy with the CRM path URL-encoded as one parameter, so the
    // path's own ?, & and = reach the server intact.
    return api.get("api/crm-proxy?target=" + Uri.encode(target));
  }

  private JSONObject post(JSONObject payload) throws Exception {
    // Without an explicit target, writes go to the warehouse endpoint.
    return post("/admin/api/warehouse", payload);
  }

  private JSONObject post(String target, JSONObject payload) throws Exception {
    // Wraps the body as {target, payload} for the proxy; the target is not encoded here because it
    // travels inside JSON.
    return api.post("api/crm-proxy", object("target", target, "payload", payload), 25000);
  }

  private LinearLayout card(LinearLayout parent) {
    // Padded panel added to the parent with an 8dp top gap.
    LinearLayout out = col();
    pad(out, 10);
    out.setBackground(sitePanel());
    parent.addView(out, gap(lp(-1, -2), 8));
    return out;
  }

  private JSONArray items(JSONObject value) throws Exception {
    // A response without an items array becomes an exception; its message reaches the status line
    // through error().
    JSONArray out = value.optJSONArray("items");
    if (out == null) throw new Exception("CRM вернула неполные данные. Повторите загрузку.");
    return out;
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    api = new RemoteApi(this);
    try {
      // The account arrives as JSON text in the intent. If it cannot be parsed the activity ends,
      // since every permission check and cache key depends on it.
      account = new JSONObject(getIntent().getStringExtra("account"));
    } catch (Exception error) {
      finish();
      return;
    }
    // Opens on the requested section, or the warehouse when none is given.
    section = getIntent().getStringExtra("section");
    if (section == null) section = "warehouse";
    build();
  }

  private boolean allowed() {
    // Maps each section key to the capability it needs. Unknown keys return false, so build()
    // shows the no-access message and load() returns before any request.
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
    // Uses the first non-blank of id, username, email and restaurant_id, falling back to the whole
    // account JSON. The SHA-256 hex digest keeps the cache key free of the raw identity; if
    // hashing fails, the string hashCode in hex is used. It is recomputed on every call.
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
    // Returns the first value that has any non-space character, untrimmed; with no such value it
    // returns an empty string. Many display fallbacks also use it, with a label as the last
    // argument.
    for (String value : values) if (value != null && !value.trim().isEmpty()) return value;
    return "";
  }

  private String screenCacheKey(String name) { return cacheScope() + "|" + name; }

  private static long cacheVersion(String scopeKey) {
    // Reads under the same monitor that writers hold; a scope that was never invalidated reads as
    // version 0.
    synchronized (SCREEN_CACHE) {
      return CACHE_VERSIONS.getOrDefault(scopeKey, 0L);
    }
  }

  private static void cacheIfCurrent(String scopeKey, long version, String key, JSONObject value) {
    // Holds the monitor across the version check and the put, so an invalidation cannot slip in
    // between them.
    synchronized (SCREEN_CACHE) {
      if (CACHE_VERSIONS.getOrDefault(scopeKey, 0L) != version) return;
      try {
        // Stores a fresh copy parsed from text, so later changes to the caller's object do not
        // reach the cache.
        SCREEN_CACHE.put(scopeKey + "|" + key, new JSONObject(value.toString()));
      } catch (Exception ignored) {
        // Cache is an optimization only.
      }
    }
  }

  private static void invalidateCache(String scopeKey) {
    // Bumps the version first, so any fetch already in flight for this scope will refuse to cache
    // its result. Then it removes every entry with this scope's prefix, iterating over a snapshot
    // so removal does not disturb the loop; other accounts' entries stay.
    synchronized (SCREEN_CACHE) {
      CACHE_VERSIONS.put(scopeKey, CACHE_VERSIONS.getOrDefault(scopeKey, 0L) + 1L);
      for (String key : SCREEN_CACHE.snapshot().keySet()) {
        if (key.startsWith(scopeKey + "|")) SCREEN_CACHE.remove(key);
      }
    }
  }

  private String sectionTitle() {
    // Any key not listed here, "schedule" included, falls through to the schedule title.
    if ("home".equals(section)) return "Главная";
    if ("bot-menu".equals(section)) return "Меню бота";
    if ("loyalty".equals(section)) return "Лояльность";
    if ("procurement".equals(section)) return "Заявки на закупку";
    if ("outgoings".equals(section)) return "Расходы и закупки";
    if ("warehouse".equals(section)) return "Склад";
    if ("operations".equals(section)) return "Операции";
    if ("analytics".equals(section)) return "Аналитика";
    if ("customers".equals(section)) return "Клиенты";
    return "График сотрудников";
  }

  private String sectionSubtitle() {
    // Same fall-through rule as sectionTitle: unmatched keys get the schedule subtitle.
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
    // Self-rescheduling loop that runs every minute while resumed. It reloads only on the home
    // section and runs the throttled update check on any section.
    @Override
    public void run() {
      // Returns without reposting once the activity is closed, which ends the loop.
      if (closed) return;
      if ("home".equals(section)) load();
      checkRestaurantUpdate();
      main.postDelayed(this, 60_000L);
    }
  };

  private void sectionIntro() {
    // Writes the section heading into the filters area, which build() clears each time. The home
    // section shows "Ресторан" instead of its own title. The title field keeps a reference to the
    // heading.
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
    filters.addView(intro, lp(-1, -2));
  }

  private void switchSection(String section) {
    // Choosing the section already shown does nothing, so tapping the active tab keeps the page
    // and query.
    if (this.section.equals(section)) return;
    // Cancels any pending debounced search, so a late search cannot fire with the old query
    // against the new section.
    if (delayedSearch != null) main.removeCallbacks(delayedSearch);
    this.section = section;
    // Resets page, customer page and query, but dates, status filters and the operations stage are
    // kept for when the user returns.
    page = 1;
    customerPage = 1;
    query = "";
    build();
  }

  /**
   * The analytics range defaults to the last seven days inclusive: today minus six through today.
   */
  private LocalDate from = LocalDate.now().minusDays(6), to = LocalDate.now(),
      homeDate = LocalDate.now();
  /**
   * Last products response and last bot catalog response, kept so search can filter them locally
   * without a new request.
   */
  private JSONObject productCatalog, botCatalog;

    private void build() {
        // Captured before root is created, so the reveal animation can tell the first build from
        // later ones.
        final boolean firstBuild = this.root == null;
        // Bumped before anything else, so a load still in flight for the previous section drops
        // its result.
        generation += 1;
        if (root == null) {
            root = col();
            // Re-registers the root's edge region after each layout, so the swipe area follows
            // size changes.
            root.addOnLayoutChangeListener((layoutView, left, top, right, bottom,
                                            previousLeft, previousTop, previousRight, previousBottom) ->
                    OnixNavigation.edgeRegion(layoutView, true));
            root.setBackgroundColor(0xff050b10);
            // Pads the root by the system bars and, on API 30 and later, by the keyboard as well,
            // so content is never hidden under them. Older versions use the legacy system window
            // insets. The insets are returned unconsumed.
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
            TextView brand = text("ONIX", 20, 0xffcbe9ff, true);
            brand.setLetterSpacing(0.22f);
            identity.addView(brand, lp(-1, -2));
            TextView brandMeta = text("RESTAURANT OS", 8, 0xff7197b2, true);
            brandMeta.setLetterSpacing(0.16f);
            identity.addView(brandMeta, lp(-1, -2));
            rail.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
            rail.addView(icon(R.drawable.ic_nav_refresh, "Обновить", v -> load()), lp(48, 48));
            // The app switcher receives closeScreen to run when this screen should close, plus an
            // empty second callback.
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
            // Starts hidden; checkRestaurantUpdate shows it only when a newer release is found,
            // and tapping it opens the update center.
            updateNotice = text("", 12, 0xff45cfff, true);
            updateNotice.setGravity(Gravity.CENTER);
            updateNotice.setBackground(shape(0xff07111a, false));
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

            status = text("", 11, 0xff7197b2, false);
            content.addView(status, gap(lp(-1, -2), 16));
            list = col();
            content.addView(list, gap(lp(-1, -2), 4));
            contentScroll.addView(content);
            // Weight 1 with zero height lets the scroll view take all the height left under the
            // fixed rows.
            root.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1));

            // Added at index 1 after the other rows exist, so the final order is top rail, section
            // tabs, update notice, then content.
            root.addView(navigationLinks, 1, lp(-1, 42));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().setStatusBarColor(0xff050b10);
            getWindow().setNavigationBarColor(0xff050b10);
            setContentView(root);
        } else {
            // Later builds keep the chrome and only clear the filter bar and list, drop the old
            // search field and scroll back to the top.
            filters.removeAllViews();
            list.removeAllViews();
            search = null;
            contentScroll.scrollTo(0, 0);
        }
        // Rebuilt on every build, so the highlighted tab follows the section and tabs follow
        // current permissions.
        sectionNavigation();
        sectionIntro();
        // Without permission it shows the message and skips both the section's filters and the
        // load.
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
            inventoryFilters();
        }
        // Starts the data load before the reveal animation. The first build animates the whole
        // root with the longer duration; later builds animate only the content.
        load();
        UiMotion.reveal(firstBuild ? root : contentScroll, 0L, firstBuild ? 190L : 140L);
    }

    private void customerFilters() {
        // Customer search field. Each keystroke updates query, returns to page 1 and, 300ms after
        // typing stops, reloads from the server, because customer search runs server-side.
        EditText field = new EditText(this);
        field.setTextColor(0xffcbe9ff);
        field.setTextSize(12);
        field.setHintTextColor(0xff7197b2);
        field.setHint("Имя, телефон или код клиента");
        field.setSingleLine(true);
        field.setBackground(shape(0xff07111a, true));
        field.setBackgroundTintList(null);
        pad(field, 10);
        field.setText(query);
        filters.addView(field, lp(-1, 40));
        search = field;
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString().trim();
                customerPage = 1;
                if (delayedSearch != null) main.removeCallbacks(delayedSearch);
                delayedSearch = () -> load();
                main.postDelayed(delayedSearch, 300);
            }

            public void afterTextChanged(Editable value) {
            }
        });
        siteCustomerToolbar();
    }

    private void siteWarehouseMetric(LinearLayout row, String keyValue, String number, int color) {
        // Metric tile with equal weight in its row and an 8dp gap before every tile except the
        // first. The value shrinks between 23 and 17sp to stay on one line.
        LinearLayout tile = col();
        pad(tile, 9);
        tile.setBackground(sitePanel());
        TextView key = text(keyValue, 11, 0xff7197b2, false);
        key.setMaxLines(2);
        tile.addView(key, lp(-1, 18));
        TextView value = text(number, 23, color, false);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setAutoSizeTextTypeUniformWithConfiguration(17, 23, 1, TypedValue.COMPLEX_UNIT_SP);
        value.setSingleLine(true);
        tile.addView(value, lp(-1, 30));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(tile, params);
    }

    private void siteCustomerDetailMetric(LinearLayout row, String keyValue, String number, int color) {
        // Denser variant for the customer card dialog: three tiles share a row, so padding, margin
        // and the autosize range are smaller.
        LinearLayout tile = col();
        pad(tile, 6);
        tile.setBackground(sitePanel());
        TextView key = text(keyValue, 11, 0xff7197b2, false);
        key.setMaxLines(2);
        tile.addView(key, lp(-1, 28));
        TextView value = text(number, 20, color, false);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        value.setSingleLine(true);
        tile.addView(value, lp(-1, 30));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(4);
        row.addView(tile, params);
    }

    private void closeScreen() {
        // Finishes with the pop animation pair instead of the default transition.
        finish();
        overridePendingTransition(R.anim.onix_activity_pop_enter, R.anim.onix_activity_pop_exit);
    }

    @Override
    public void onBackPressed() {
        // Profiles without codexView never leave through back. From any other section they go home
        // if analytics is allowed, otherwise the task moves to the background and the activity
        // stays alive. Profiles with codexView close the screen.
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
        // The swipe may open the menu only when an account is loaded and no menu is showing. A
        // result of 1 means open the menu, 2 means the swipe used the event, anything else lets
        // normal dispatch go on.
        int action = menuSwipe.handle(getWindow().getDecorView(), event,
                account != null && menuDialog == null,
                getResources().getDisplayMetrics().density);
        // 1: the edge swipe opens the menu, 2: the swipe consumed the event
        if (action == 1) {
            // Children get a cancel built from this event before the menu opens, so a view that
            // was being pressed releases without firing its click.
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
        // Ignores a second request while a menu is showing. The three arrays run in parallel, so
        // index i in keys, labels and permissions describe one section and all three must keep the
        // same length and order.
        if (menuDialog != null) return;
        String[] keys = {"home", "warehouse", "operations", "analytics", "customers",
                "schedule", "outgoings", "procurement", "bot-menu", "loyalty"};
        String[] labels = {"Главная", "Склад", "Операции", "Аналитика", "Клиенты",
                "График", "Расходы", "Заявки", "Меню бота", "Лояльность"};
        String[] permissions = {"analyticsView", "warehouseView", "operationsView", "analyticsView",
                "customersView", "scheduleView", "analyticsView", "operationsView", "operationsView",
                "operationsView"};
        Dialog dialog = new Dialog(this);
        menuDialog = dialog;
        // The one-slot array lets the close callback passed into the Panel constructor reach the
        // panel created by that same call.
        OnixNavigation.Panel[] panelRef = new OnixNavigation.Panel[1];
        OnixNavigation.Panel panel = new OnixNavigation.Panel(this,
                () -> OnixNavigation.close(dialog, panelRef[0]));
        panelRef[0] = panel;
        pad(panel, 22);
        panel.setBackground(shape(0xff050b10, true));
        int visibleSections = 0;
        // Counts the sections this profile may open, for the header's section count.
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
            // Only permitted sections get an entry; the current one is marked, and picking an
            // entry dismisses the menu before switching.
            sections.addView(OnixMenuStyle.entry(this, key, labels[i], section.equals(key), () -> {
                dialog.dismiss();
                switchSection(key);
            }), OnixMenuStyle.entryParams(this));
        }
        OnixMenuStyle.sections(this, panel, sections);
        View separator = new View(this);
        separator.setBackgroundColor(0xff1c3c52);
        panel.addView(separator, gap(lp(-1, 1), 12));
        panel.addView(OnixMenuStyle.entry(this, "logout", "Выйти из профиля", false, () -> {
            dialog.dismiss();
            confirmRestaurantLogout();
        }), lp(-1, 48));
        dialog.setContentView(panel);
        // Clears menuDialog only if it still points at this dialog, so a newer menu opened during
        // the dismiss is not forgotten.
        dialog.setOnDismissListener(d -> {
            if (menuDialog == dialog) menuDialog = null;
        });
        OnixNavigation.showLeft(this, dialog, panel);
    }

    private void homeMetric(LinearLayout row, String keyValue, String number, int color) {
        // Home metric tile: same layout as the warehouse tile but with a taller two-line label and
        // a 24 to 17sp value range.
        LinearLayout tile = col();
        pad(tile, 9);
        tile.setBackground(sitePanel());
        TextView key = text(keyValue, 11, 0xff7197b2, false);
        key.setMaxLines(2);
        tile.addView(key, lp(-1, 30));
        TextView value = text(number, 24, color, false);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setAutoSizeTextTypeUniformWithConfiguration(17, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        value.setSingleLine(true);
        tile.addView(value, lp(-1, 30));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(tile, params);
    }

    void selectCustomerStatus(String customerStatus, View view) {
        // Stores the customer status filter, returns to page 1 and rebuilds so the toolbar label
        // and list both follow. The view argument is not used.
        this.customerStatus = customerStatus;
        customerPage = 1;
        build();
    }

    /**
     * Changing the procurement status filter also returns to page 1 and rebuilds the section.
     */
    void selectProcurementStatus(String procurementStatus, View view) {
        // Same pattern for procurement; page is reset although the procurement target does not
        // send a page number.
        this.procurementStatus = procurementStatus;
        page = 1;
        build();
    }

    private void openUpdateCenter() {
        // CLEAR_TOP with SINGLE_TOP returns to the existing main activity instance with the extra,
        // and this screen finishes.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_update_center", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void checkRestaurantUpdate() {
        // Throttled to one check per minute and skipped once closed. The timestamp is set before
        // the request, so a failed check still waits a minute.
        if (closed || api == null || System.currentTimeMillis() - lastUpdateCheck < 60000L) return;
        lastUpdateCheck = System.currentTimeMillis();
        reads.execute(() -> {
            try {
                // Reads the release manifest through the API directly, not through the CRM proxy.
                JSONObject release = api.get("android-release.json");
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Uses the long version code on API 28 and later and the legacy int field before
                // that.
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
                // The notice shows only when the published versionCode is strictly higher than the
                // installed one; a missing versionCode reads as 0 and hides it.
                final boolean visible = release.optLong("versionCode") > code;
                main.post(() -> {
                    // The notice is updated on the main thread only if the screen is still open.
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
        // Asks for confirmation, then hands logout to the main activity with an extra flag and
        // finishes this screen.
        new AlertDialog.Builder(this)
                .setTitle("Выйти из профиля?")
                .setMessage("Откроется страница авторизации. Профиль и подключения сохранятся.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Выйти", (dialog, which) -> {
                    Intent intent = new Intent(NativeCrmActivity.this, MainActivity.class);
                    intent.putExtra("logout_from_restaurant", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                })
                .show();
    }


    private void renderBotCatalog(JSONObject catalog) throws Exception {
        list.removeAllViews();
        // The same renderer serves the bot menu and loyalty sections. In loyalty mode it shows
        // bonus rates instead of order settings, ignores the search query and skips photos, CRM
        // prices and visibility.
        boolean referrals = "loyalty".equals(section);
        LinearLayout hero = card(list);
        hero.addView(text(referrals ? "Бонусная программа" : "Приём заказов", 12, 0xff7197b2, true), lp(-1, 20));
        hero.addView(text(referrals
                ? n(catalog.optDouble("bonus_basis_points") / 100.0) + "%"
                : (catalog.optBoolean("accept_orders") ? "Заказы включены" : "Заказы на паузе"), 19, 0xffcbe9ff, true), gap(lp(-1, -2), 3));
        note(hero, referrals ? "Общая ставка начисления для новых заказов. У блюда может быть своя ставка."
                : (catalog.optBoolean("delivery_enabled") ? "Доступны доставка и самовывоз" : "Только самовывоз · доставка выключена"));
        if (can("operationsEdit")) {
            hero.addView(button(referrals ? "Изменить общий процент" : "Настроить приём и доставку", v -> {
                if (referrals) editDefaultBonus(catalog); else editBotAvailability(catalog);
            }), gap(lp(-1, 40), 6));
        }
        JSONArray source = items(catalog);
        ArrayList<JSONObject> filtered = new ArrayList<>();
        // Search matches the query, lower-cased, anywhere in "name source_name category" joined
        // with spaces, so a category word finds every dish in it.
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            if (referrals || query.isEmpty() || (item.optString("name") + " " + item.optString("source_name") + " " + item.optString("category")).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                filtered.add(item);
        }
        // Twenty items per page, rounded up with at least one page: 41 matches give (41 + 19) / 20
        // = 3 pages.
        int pages = Math.max(1, (filtered.size() + 19) / 20);
        // Clamps the stored page after the result count changes, e.g. page 3 falls back to 2 when
        // a new query leaves 25 matches.
        botPage = Math.max(1, Math.min(botPage, pages));
        note(list, (referrals ? "Бонусы по блюдам" : "Меню Telegram") + " · " + filtered.size() + " позиций");
        // Draws only the current window: page 2 shows filtered indexes 20 to 39, or fewer on the
        // last page.
        for (int index = (botPage - 1) * 20, end = Math.min(filtered.size(), botPage * 20); index < end; index++) {
            JSONObject item = filtered.get(index);
            // The index decides how cards pair into two-column rows, and the loyalty flag forces
            // one column.
            LinearLayout row = siteBotGridCard(list, index, referrals);
            if (!referrals) siteBotThumbnail(row, item);
            TextView title = text(item.optString("name"), 14, 0xffcbe9ff, true);
            title.setMaxLines(2);
            row.addView(title, lp(-1, -2));
            siteBotPrice(row, item.optString("category"),
                    referrals ? n(item.optDouble("bonus_basis_points") / 100.0) + "%"
                            : money(item.optDouble("price_cents") / 100.0),
                    0xff45cfff);
            // A null bonus_override means the dish uses the general rate.
            note(row, item.isNull("bonus_override") ? "Бонусы по общей ставке" : "Своя ставка бонусов");
            if (!referrals) {
                note(row, "CRM: " + item.optString("source_name") + " · " + money(item.optDouble("source_price_cents") / 100.0));
                String visibility = item.optString("visibility");
                // STOP and HIDDEN get their own labels and colours; any other value counts as
                // shown.
                row.addView(text("STOP".equals(visibility) ? "Стоп-лист" : "HIDDEN".equals(visibility) ? "Скрыто в Telegram" : "Показывается в Telegram", 11, "STOP".equals(visibility) ? 0xffed929e : "HIDDEN".equals(visibility) ? 0xff7197b2 : 0xff7bcaaa, true), gap(lp(-1, -2), 4));
            }
            if (can("operationsEdit")) {
                Button action = button(referrals ? "Настроить бонусы" : "Изменить блюдо", v -> {
                    if (referrals) editItemBonus(item); else editBotProduct(item);
                });
                siteToolbarButton(action);
                row.addView(action, gap(lp(-1, 40), 5));
            }
        }
        if (filtered.isEmpty()) note(list, "Позиций не найдено.");
        if (pages > 1) {
            LinearLayout nav = row();
            // Paging redraws from the catalog already held; no request is made.
            Button previous = button("‹", v -> { botPage--; try { renderBotCatalog(catalog); } catch (Exception exception) { error(exception); } });
            previous.setEnabled(botPage > 1);
            nav.addView(previous, lp(48, 44));
            TextView mark = text(botPage + " / " + pages, 12, 0xff7197b2, false);
            mark.setGravity(Gravity.CENTER);
            nav.addView(mark, new LinearLayout.LayoutParams(0, dp(44), 1));
            Button next = button("›", v -> { botPage++; try { renderBotCatalog(catalog); } catch (Exception exception) { error(exception); } });
            next.setEnabled(botPage < pages);
            nav.addView(next, lp(48, 44));
            list.addView(nav, gap(lp(-1, 48), 10));
        }
    }


    private void homeFilters() {
        LinearLayout controls = row();
        // Each date change rebuilds the section, which builds a new report target and loads it.
        controls.addView(button("‹", v -> { homeDate = homeDate.minusDays(1); build(); }), lp(44, 46));
        Button date = button(homeDate.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))), v -> {
            DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> {
                // The picker's month is zero-based, hence the +1 here and the -1 when seeding it.
                homeDate = LocalDate.of(year, month + 1, day);
                build();
            }, homeDate.getYear(), homeDate.getMonthValue() - 1, homeDate.getDayOfMonth());
            picker.show();
        });
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        dateParams.leftMargin = dp(6);
        dateParams.rightMargin = dp(6);
        controls.addView(date, dateParams);
        controls.addView(button("›", v -> { homeDate = homeDate.plusDays(1); build(); }), lp(44, 46));
        filters.addView(controls, lp(-1, 46));
        // The jump-to-today button appears only while another day is shown.
        if (!homeDate.equals(LocalDate.now())) {
            filters.addView(button("Сегодня", v -> { homeDate = LocalDate.now(); build(); }), gap(lp(-1, 44), 8));
        }
    }

    private void homeAction(LinearLayout row, String eyebrow, String title, String subtitle, View.OnClickListener click) {
        // Tile that takes an equal share of its row. The eyebrow text is created but kept GONE, so
        // the top line shows only the arrow; the content description joins title and subtitle for
        // screen readers.
        LinearLayout action = col();
        action.setMinimumHeight(dp(64));
        action.setPadding(dp(10), dp(10), dp(8), dp(10));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xff07111a, 0xff050c13});
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), 0xff1c3c52);
        action.setBackground(new RippleDrawable(ColorStateList.valueOf(629528822), background, null));
        LinearLayout topLine = row();
        TextView label = text(eyebrow, 10, 0xff7197b2, true); label.setLetterSpacing(0); label.setVisibility(View.GONE); topLine.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        topLine.addView(text("↗", 19, 0xff45cfff, true), lp(-2, -2));
        action.addView(topLine, lp(-1, 18));
        action.addView(text(title, 14, 0xffcbe9ff, true), gap(lp(-1, -2), 4));
        TextView note = text(subtitle, 11, 0xff7197b2, false); note.setMaxLines(2); action.addView(note, gap(lp(-1, -2), 5));
        action.setContentDescription(title + ", " + subtitle); action.setClickable(true); action.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(9);
        row.addView(action, params);
    }

    private void homeActions() {
        // Quick links grouped two per row, each only when its capability is present; a row with no
        // tiles is not added.
        TextView heading = text("БЫСТРЫЙ ДОСТУП", 10, 0xff7197b2, true); heading.setLetterSpacing(0);
        list.addView(heading, gap(lp(-1, -2), 9));
        LinearLayout first = row();
        if (can("warehouseView")) homeAction(first, "01 / INVENTORY", "Склад", "Остатки и движение", view -> switchSection("warehouse"));
        if (can("operationsView")) homeAction(first, "02 / OPERATIONS", "Операции", "Техкарты и товары", view -> switchSection("operations"));
        if (first.getChildCount() > 0) list.addView(first, gap(lp(-1, -2), 13));
        LinearLayout second = row();
        if (can("operationsView")) homeAction(second, "03 / REQUESTS", "Заявки", "Закупки и статусы", view -> switchSection("procurement"));
        if (can("analyticsView")) homeAction(second, "04 / INSIGHTS", "Аналитика", "Отчёты и сравнения", view -> switchSection("analytics"));
        if (second.getChildCount() > 0) list.addView(second, gap(lp(-1, -2), 9));

    }

    private void inventoryFilters() {
        // Shared search for warehouse and operations. In the products stage with a catalog already
        // loaded, the debounced search redraws that catalog locally; every other case reloads from
        // the server 250ms after typing stops.
        search = new EditText(this);
        search.setTextColor(0xffcbe9ff); search.setTextSize(12); search.setHintTextColor(0xff7197b2); search.setHint("Поиск по названию"); search.setSingleLine(true); search.setBackground(shape(0xff07111a, true)); search.setBackgroundTintList(null); pad(search, 10); search.setText(query);
        filters.addView(search, lp(-1, 40));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString().trim(); page = 1;
                if (delayedSearch != null) main.removeCallbacks(delayedSearch);
                delayedSearch = () -> {
                    if ("operations".equals(section) && "products".equals(stage) && productCatalog != null) {
                        try {
                            renderInventory(productCatalog);
                        } catch (Exception exception) {
                            error(exception);
                        }
                        return;
                    }
                    load();
                };
                main.postDelayed(delayedSearch, 250);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        boolean warehouse = "warehouse".equals(section);
        // The warehouse uses the dropdown toolbar instead of pills and adds no create button, so
        // it returns here.
        if (warehouse) {
            siteWarehouseToolbar();
            return;
        }
        // Operations tabs: keys are the stage values sent to the server and labels are what the
        // user sees; both arrays must stay in step.
        String[] keys = warehouse ? new String[]{"Все", "Товар", "Материал", "Ингредиенты", "Полуфабрикаты"} : new String[]{"goods", "materials", "recipes", "techcards", "products", "production"};
        String[] labels = warehouse ? keys : new String[]{"Товары", "Материалы", "Ингредиенты", "Полуфабрикаты", "Продукты", "Выпуски"};
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(true);
        LinearLayout buttons = row();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Button button = button(labels[i], v -> onCategorySelected(key, v));
            String selected = warehouse ? category : stage;
            // The active stage gets the selected pill look; others get muted text on a bordered
            // surface.
            if (key.equals(selected)) selectPill(button); else { button.setTextColor(0xff7197b2); button.setBackground(shape(1, true)); }
            LinearLayout.LayoutParams params = lp(-2, 44); params.rightMargin = dp(4); buttons.addView(button, params);
        }
        scroll.addView(buttons); filters.addView(scroll, gap(lp(-1, 48), 6));
        // The create button's label and action follow the stage: goods and materials open the item
        // form, products open the product card, other stages open a new recipe. The production
        // stage gets no create button.
        String add = "products".equals(stage) ? "Добавить продукт" : "recipes".equals(stage) ? "Добавить ингредиент" : "techcards".equals(stage) ? "Добавить полуфабрикат" : "Добавить позицию";
        if ("operations".equals(section) && can("operationsEdit") && !"production".equals(stage)) {
            filters.addView(button("＋ " + add, v -> {
                if ("goods".equals(stage) || "materials".equals(stage)) editItem(null);
                else if ("products".equals(stage)) editProduct(null);
                else openRecipe(null);
            }), gap(lp(-1, 44), 7));
        }
    }

    private void homeBreakdown(String title, JSONObject data, String[] labels, String[] keys) {
        // Collapsible money list that starts open; the header toggles visibility and switches its
        // sign between minus and plus.
        LinearLayout card = card(list); LinearLayout body = col(); body.setVisibility(View.VISIBLE);
        Button header = button(title + "   −", v -> { boolean open = body.getVisibility() != View.VISIBLE; body.setVisibility(open ? View.VISIBLE : View.GONE); ((Button) v).setText(title + (open ? "   −" : "   ＋")); });
        header.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); header.setTextSize(14); header.setBackground(shape(Color.TRANSPARENT, false)); card.addView(header, lp(-1, 40));
        for (int i = 0; i < keys.length; i++) {
            LinearLayout line = row(); line.setPadding(0, dp(7), 0, dp(7)); TextView name = text(labels[i], 12, 0xff78a7c9, false); name.setMaxLines(2); line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView sum = text(money(data.optDouble(keys[i])), 12, 0xffcbe9ff, true); LinearLayout.LayoutParams paramsRight = lp(-2, -2); paramsRight.leftMargin = dp(9); line.addView(sum, paramsRight); body.addView(line, lp(-1, -2)); siteReportDivider(body);
        }
        card.addView(body, lp(-1, -2));
    }

    private void renderHome(JSONObject root) throws Exception {
        // summary is required, and its absence raises an error; previous is optional and only
        // feeds the trend line.
        JSONObject summary = root.getJSONObject("summary");
        JSONObject previous = root.optJSONObject("previous");
        list.removeAllViews();

        // Стартовый блок: выручка за выбранный день и сравнение с предыдущим днём.
        LinearLayout revenueCard = col();
        // Revenue card for the chosen day with a comparison to the previous day.
        revenueCard.setPadding(dp(12), dp(14), dp(12), dp(12));
        revenueCard.setBackground(sitePanel());
        TextView label = text("ВЫРУЧКА  /  " + homeDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), 10, 0xff7197b2, true);
        label.setLetterSpacing(0f);
        revenueCard.addView(label, lp(-1, -2));
        TextView totalValue = text(money(summary.optDouble("revenue")), 24, 0xff45cfff, true);
        totalValue.setAutoSizeTextTypeUniformWithConfiguration(17, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        totalValue.setSingleLine(true);
        revenueCard.addView(totalValue, gap(lp(-1, 34), 4));
        View split = new View(this);
        split.setBackgroundColor(0xff183a50);
        revenueCard.addView(split, gap(lp(-1, 1), 5));
        String trend;
        // Compared only when the previous day had positive revenue, which avoids dividing by zero.
        // Example: 1200 against 1000 gives (1.2 − 1) × 100 = 20, shown as "↑ +20% к предыдущему
        // дню"; 900 against 1000 gives "↓ -10%".
        if (previous != null && previous.optDouble("revenue") > 0) {
            double delta = (summary.optDouble("revenue") / previous.optDouble("revenue") - 1) * 100;
            trend = (delta >= 0 ? "↑ +" : "↓ ") + n(delta) + "% к предыдущему дню";
        } else {
            trend = "Для предыдущего дня нет данных";
        }
        revenueCard.addView(text(trend, 12, 0xff87a7bb, false), gap(lp(-1, -2), 6));
        list.addView(revenueCard, lp(-1, -2));


        TextView paymentsLabel = text("ПОКАЗАТЕЛИ ДНЯ", 10, 0xff7197b2, true);
        paymentsLabel.setLetterSpacing(0f);
        list.addView(paymentsLabel, gap(lp(-1, -2), 14));

        LinearLayout dayMetricsTop = row();
        // Net revenue turns red below zero and green otherwise.
        homeMetric(dayMetricsTop, "После учтённых затрат", money(summary.optDouble("net_revenue")), summary.optDouble("net_revenue") < 0 ? 0xffed929e : 0xff7bcaaa);
        homeMetric(dayMetricsTop, "Чеков CRM", String.valueOf(summary.optInt("receipt_count")), 0xffcbe9ff);
        list.addView(dayMetricsTop, gap(lp(-1, -2), 12));

        LinearLayout dayMetricsBottom = row();
        homeMetric(dayMetricsBottom, "Средний чек CRM", money(summary.optDouble("average_check")), 0xffcbe9ff);
        homeMetric(dayMetricsBottom, "Учтённые затраты", money(summary.optDouble("payouts")), 0xffcbe9ff);
        list.addView(dayMetricsBottom, gap(lp(-1, -2), 9));

        note(list, "После учтённых затрат — управленческий показатель, не бухгалтерская прибыль.");

        JSONArray week = root.optJSONArray("week");
        // The chart card appears only when the report includes a non-empty week array, and its
        // caption shows the first and last dates of that array.
        if (week != null && week.length() > 0) {
            LinearLayout chartCard = card(list);

            chartCard.addView(text("Динамика за 7 дней", 20, 0xffcbe9ff, true), lp(-1, 34));
            chartCard.addView(new RevenueChart(week), lp(-1, 180));
            note(chartCard, "Голубой — выручка · зелёный — после затрат");

            note(chartCard, week.getJSONObject(0).optString("date") + " — " + week.getJSONObject(week.length() - 1).optString("date"));
        }

        TextView structureLabel = text("ФИНАНСОВАЯ СТРУКТУРА", 10, 0xff7197b2, true);
        structureLabel.setLetterSpacing(0f);
        list.addView(structureLabel, gap(lp(-1, -2), 25));
        // Each label pairs with the summary key at the same index; a missing key reads as NaN.
        homeBreakdown("Оплаты и каналы", summary, new String[]{"Наличные", "Терминал / карты", "QR / СБП", "Другие оплаты", "Агрегаторы · сохранённые данные"}, new String[]{"cash_revenue", "terminal_revenue", "qr_revenue", "other_payment_revenue", "aggregator_revenue"});
        homeBreakdown("Учтённые затраты", summary, new String[]{"Расходы", "Закупки", "ФОТ · начислено за день", "Сотрудникам · выплачено за день", "Комиссии агрегаторов", "Эквайринг", "Налоги · расчёт", "Роялти", "Итого без повторного учёта выплат"}, new String[]{"recorded_expenses", "purchases", "payroll_accrual", "employee_payouts", "aggregator_commission", "acquiring", "taxes", "royalty", "payouts"});

        // Переход в раздел расходов и закупок; дата с главного экрана переносится.
        list.addView(button("Открыть расходы и закупки  ↗", view -> {
            // Carries the home date into outgoings and starts at page 1, so the linked list shows
            // the same day.
            outgoingDate = homeDate;
            outgoingPage = 1;
            switchSection("outgoings");
        }), gap(lp(-1, 40), 10));

        JSONArray top = root.optJSONArray("products");
        if (top != null && top.length() > 0) {
            LinearLayout products = card(list);
            products.addView(text("Популярные блюда", 15, 0xffcbe9ff, true), lp(-1, 34));
            for (int i = 0; i < top.length(); i++) {
                JSONObject p = top.getJSONObject(i);
                products.addView(text(p.optString("name"), 15, 0xffcbe9ff, true), gap(lp(-1, -2), 12));
                note(products, n(p.optDouble("quantity")) + " шт · " + money(p.optDouble("revenue")));
            }
        }
        // Replaces the T in an ISO timestamp with a space for display.
        note(list, "Обновлено: " + root.optString("updated_at").replace('T', ' ') + " · общая база ACME");
        homeActions();
    }

    private void inventoryValue(LinearLayout card, String title, String value, int color) {
        // Label on the left with an amount that shrinks from 16 to 11sp to fit its half of the
        // row; it is also used for receipt and bonus lines in the customer dialog.
        LinearLayout r = row();
        r.addView(text(title, 11, 0xff7197b2, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView tv = text(value, 16, color, true);
        tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        tv.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        r.addView(tv, new LinearLayout.LayoutParams(0, dp(30), 1));
        card.addView(r, gap(lp(-1, -2), 3));
    }

    private void renderSchedule(JSONObject root) throws Exception {
        // Needs the employees and days arrays and at least one day, since the calendar layout is
        // computed from the first day.
        JSONArray employees = root.optJSONArray("employees");
        JSONArray days = root.optJSONArray("days");
        if (employees == null || days == null || days.length() == 0) throw new Exception("CRM вернула неполный график. Нажмите ↻ для повтора.");
        scheduleToday = root.optString("today", scheduleToday);
        schedulePages = Math.max(1, root.optInt("pages", 1));
        int returnedPage = Math.max(1, root.optInt("page", schedulePage));
        // If the server reports fewer pages than the page returned, e.g. after a month with fewer
        // staff, the page is set to the last one and a new load starts before anything is cleared.
        if (returnedPage > schedulePages) {
            schedulePage = schedulePages;
            load();
            return;
        }
        schedulePage = returnedPage;
        // The total falls back to the number of employees on this page when the server omits it.
        int totalEmployees = root.optInt("total_employees", employees.length());
        list.removeAllViews();
        JSONObject totals = root.optJSONObject("totals");
        if (totals != null) {
            LinearLayout summaryCard = card(list);
            summaryCard.addView(text("Итого за месяц", 14, 0xffcbe9ff, true), lp(-1, 24));
            scheduleSummaryPair(summaryCard, "Часы", n(totals.optDouble("hours")) + " ч", "Начислено", money(totals.optDouble("accrued")));
            scheduleSummaryPair(summaryCard, "Выплачено", money(totals.optDouble("paid")), "Остаток", money(totals.optDouble("remaining")));
        }
        if (totalEmployees == 0) {
            note(list, "Активных сотрудников пока нет.");
            return;
        }
        // По 4 сотрудника на страницу.
        int first = (schedulePage - 1) * SCHEDULE_PAGE_SIZE + 1;
        // Page 2 starts at employee 5. With 3 employees returned, the last number is 5 + 3 − 1 =
        // 7, capped by the total, so the note reads "5–7 из 7".
        int last = Math.min(totalEmployees, employees.length() + first - 1);
        note(list, "Сотрудники " + first + "–" + last + " из " + totalEmployees);

        // Смещение первого дня месяца от понедельника и число недельных строк календаря.
        int firstOffset = LocalDate.parse(days.optString(0)).getDayOfWeek().getValue() - 1;
        // The first day must be an ISO date; Monday gives 1, so a month starting on Wednesday has
        // offset 2. Thirty-one days then need (2 + 31 + 6) / 7 = 5 week rows; the +6 rounds up to
        // a whole week.
        int calendarRows = (firstOffset + days.length() + 6) / 7;
        String[] weekdays = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        for (int employee = 0; employee < employees.length(); employee++) {
            JSONObject staff = employees.getJSONObject(employee);
            LinearLayout scheduleCard = card(list);

            scheduleCard.addView(text(staff.optString("name"), 14, 0xffcbe9ff, true), lp(-1, -2));
            String role = staff.optString("role");
            if (role.isEmpty()) role = staff.optString("category");
            if (!role.isEmpty()) note(scheduleCard, role);
            scheduleSummaryPair(scheduleCard, "Часы", n(staff.optDouble("hours")) + " ч", "Начислено", money(staff.optDouble("accrued")));
            scheduleSummaryPair(scheduleCard, "Выплачено", money(staff.optDouble("paid")), "К выплате", money(staff.optDouble("remaining")));

            // An employee without a cells array gets the name and totals but no calendar. Cells
            // are indexed by date; if a date repeats, the later cell wins.
            JSONArray sourceCells = staff.optJSONArray("cells");
            if (sourceCells == null) continue;
            Map<String, JSONObject> cellsByDate = new LinkedHashMap<>();
            for (int index = 0; index < sourceCells.length(); index++) {
                JSONObject cell = sourceCells.optJSONObject(index);
                if (cell != null) cellsByDate.put(cell.optString("date"), cell);
            }

            GridLayout calendar = new GridLayout(this);
            scheduleGridSurface(calendar);
            calendar.setColumnCount(7);
            // One header row for the weekdays plus one row per calendar week.
            calendar.setRowCount(calendarRows + 1);
            for (int weekdayIndex = 0; weekdayIndex < 7; weekdayIndex++) {
                TextView header = text(weekdays[weekdayIndex], 11, 0xff78a7c8, true);
                header.setGravity(Gravity.CENTER);
                weekendColor(header);
                // Zero width with column weight 1 makes the seven columns share the card width
                // equally.
                GridLayout.LayoutParams headerParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(weekdayIndex, 1f));
                headerParams.width = 0;
                headerParams.height = dp(26);
                calendar.addView(header, headerParams);
            }
            for (int slot = 0; slot < calendarRows * 7; slot++) {
                // Slots before the first day or past the last day get a blank, unclickable cell,
                // which keeps the grid square.
                int dayIndex = slot - firstOffset;
                int gridRow = slot / 7 + 1;
                int gridColumn = slot % 7;
                TextView cell = text("", 11, 0xffcbe9ff, false);
                cell.setGravity(Gravity.CENTER);
                cell.setIncludeFontPadding(false);
                cell.setPadding(dp(1), dp(2), dp(1), dp(2));
                GridLayout.LayoutParams position = new GridLayout.LayoutParams(GridLayout.spec(gridRow), GridLayout.spec(gridColumn, 1f));
                position.width = 0;
                position.height = dp(42);
                scheduleCellMargins(position);
                if (dayIndex >= 0 && dayIndex < days.length()) {
                    String date = days.optString(dayIndex);
                    JSONObject stored = cellsByDate.get(date);
                    if (stored != null) {
                        // Фактические часы важнее плановых.
                        String shown = stored.isNull("actual_value")
                                ? (stored.isNull("planned_value") ? "" : n(stored.optDouble("planned_value")))
                                : n(stored.optDouble("actual_value"));
                        // Actual hours win over planned, planned show when there is no actual, and
                        // a day with neither shows only its number. substring(8) takes the day
                        // digits from yyyy-MM-dd.
                        String dayLabel = date.substring(8);
                        String label = dayLabel + "\n" + (shown.isEmpty() ? "" : shown + "ч");
                        SpannableString styled = new SpannableString(label);
                        // The day number is blue for today and grey otherwise; the hours after the
                        // line break are green.
                        styled.setSpan(new ForegroundColorSpan(date.equals(scheduleToday) ? 0xff45cfff : 0xff89939d), 0, dayLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (!shown.isEmpty()) styled.setSpan(new ForegroundColorSpan(0xff7bcaaa), dayLabel.length() + 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cell.setText(styled);
                        // The surface tells the state apart: darkest with no hours, one shade for
                        // planned only, another when actual hours exist, and today always takes
                        // its own colour.
                        GradientDrawable shape = scheduleCellSurface(shown.isEmpty()
                                ? 0xff050c13
                                : stored.isNull("actual_value") ? 0xff07111a : 0xff071823);
                        if (date.equals(scheduleToday)) {
                            shape.setColor(0xff0a2030);
                        }
                        cell.setBackground(shape);
                        cell.setContentDescription(date + (shown.isEmpty() ? " · часы не внесены" : " · " + shown + " ч"));

                        // Only profiles with scheduleEdit can open a day; others see the cell
                        // slightly faded. Days without a stored cell are never clickable.
                        if (can("scheduleEdit")) {
                            cell.setClickable(true);
                            cell.setOnClickListener(click -> editSchedule(staff, stored));
                        } else {
                            cell.setAlpha(0.88f);
                        }
                    }
                }
                calendar.addView(cell, position);
            }
            scheduleCard.addView(calendar, gap(lp(-1, -2), 8));
        }
        if (schedulePages > 1) {
            LinearLayout pagination = row();
            // Paging changes schedulePage and reloads from the server, because each page is
            // fetched separately.
            Button previous = button("‹", click -> changeSchedulePage(-1));
            previous.setEnabled(schedulePage > 1);
            pagination.addView(previous, lp(48, 44));
            TextView pages = text("Страница " + schedulePage + " из " + schedulePages, 12, 0xffcbe9ff, true);
            pages.setGravity(Gravity.CENTER);
            pagination.addView(pages, new LinearLayout.LayoutParams(0, dp(44), 1));
            Button next = button("›", click -> changeSchedulePage(1));
            next.setEnabled(schedulePage < schedulePages);
            pagination.addView(next, lp(48, 44));
            list.addView(pagination, gap(lp(-1, 48), 10));
        }
        note(list, "Нажмите на день, чтобы внести плановые часы и выплату. Фактические часы сохраняются только для прошедших дат.");
    }

    /**
     * The refresh loop is removed before it is posted, so repeated resumes never leave two loops
     * running.
     */
    @Override protected void onResume() { super.onResume(); checkRestaurantUpdate(); main.removeCallbacks(homeRefresh); main.postDelayed(homeRefresh, 60000); }
    /**
     * Stops the refresh loop while the screen is not in the foreground.
     */
    @Override protected void onPause() { main.removeCallbacks(homeRefresh); super.onPause(); }

    private void botFilters() {
        // Bot menu search filters the catalog already held and never reloads. If the catalog has
        // not arrived yet, the query still applies when load() first draws it.
        EditText edit = new EditText(this);
        edit.setTextColor(0xffcbe9ff); edit.setTextSize(12); edit.setHintTextColor(0xff7197b2);
        edit.setHint("Найти блюдо или категорию");
        edit.setSingleLine(true); edit.setBackground(shape(0xff07111a, true)); pad(edit, 10);
        edit.setText(query); filters.addView(edit, lp(-1, 40)); search = edit;
        watch(edit, () -> {
            query = edit.getText().toString().trim();
            botPage = 1;
            if (delayedSearch != null) main.removeCallbacks(delayedSearch);
            delayedSearch = () -> { if (botCatalog != null) try { renderBotCatalog(botCatalog); } catch (Exception exception) { error(exception); } };
            main.postDelayed(delayedSearch, 200);
        });
    }
    private String siteBotImagePath(JSONObject product) {
        // Images uploaded for the bot have a name and use the bot-menu endpoint; otherwise the
        // product image is fetched by id.
        String name = product.optString("image_name");
        return name.isEmpty() ? "/admin/api/products/image?id=" + product.optLong("id")
            : "/admin/api/bot-menu/image?name=" + Uri.encode(name);
    }
    private void viewBotImage(JSONObject product) {
        String name = product.optString("image_name");
        String path = name.isEmpty() ? "/admin/api/products/image?id=" + product.optLong("id")
            : "/admin/api/bot-menu/image?name=" + Uri.encode(name);
        // Fetches the image as Base64 through the proxy. A result that does not decode into a
        // bitmap becomes an error in the status line; a decoded one opens in a read-only Form.
        request(() -> get(path), response -> {
            byte[] pixels = Base64.decode(response.getString("image_base64"), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
            if (image == null) throw new Exception("Не удалось показать фотографию");
            Form form = new Form(product.optString("name"));
            form.save.setVisibility(View.GONE);
            ImageView view = new ImageView(this); view.setImageBitmap(image);
            view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            form.fields.addView(view, lp(-1, 320));
        });
    }
    private void editDefaultBonus(JSONObject catalog) {
        // Sends the typed percent with commas turned into dots, together with the catalog's bonus
        // revision so the server can reject a change based on stale data.
        Form form = new Form("Общая ставка бонусов");
        EditText bonus = form.field("Начислять, %", n(catalog.optDouble("bonus_basis_points") / 100), true);
        note(form.fields, "Применяется к новым заказам. Индивидуальные ставки блюд сохраняются.");
        form.submit("/admin/api/bot-menu", () -> object(
            "action", "bonus", "bonus_percent", value(bonus),
            "expected_revision", catalog.getString("bonus_revision")));
    }
    private void editBotAvailability(JSONObject catalog) {
        // Order intake and delivery are saved separately, each with its own revision. Each button
        // opens a small Form that posts only its own change when saved, and closes this form.
        Form form = new Form("Приём заказов и доставка");
        Spinner orders = form.choice("Новые заказы", new String[] {
            "Принимать", "Приостановить"}, catalog.optBoolean("accept_orders") ? "Принимать" : "Приостановить");
        Spinner delivery = form.choice("Доставка", new String[] {"Включена", "Выключена"},
            catalog.optBoolean("delivery_enabled") ? "Включена" : "Выключена");
        note(form.fields, "Каждый переключатель сохраняется отдельно. "
            + "Самовывоз не отключается переключателем доставки; существующие заказы продолжают обрабатываться.");
        form.save.setVisibility(View.GONE);
        form.fields.addView(button("Сохранить приём заказов", click -> {
            Form save = new Form("Приём заказов"); note(save.fields, selected(orders));
            save.submit("/admin/api/bot-menu", () -> object(
                "action", "availability", "accept_orders",
                selected(orders).equals("Принимать"),
                "expected_revision", catalog.getString("availability_revision")));
            form.dialog.dismiss();
        }), gap(lp(-1, 40), 16));
        form.fields.addView(button("Сохранить доставку", click -> {
            Form save = new Form("Доставка"); note(save.fields, selected(delivery));
            save.submit("/admin/api/bot-menu", () -> object(
                "action", "delivery", "delivery_enabled",
                selected(delivery).equals("Включена"),
                "expected_revision", catalog.getString("delivery_revision")));
            form.dialog.dismiss();
        }), gap(lp(-1, 40), 10));
    }
    private JSONObject botProductPayload(JSONObject item) throws Exception {
        // Replays the item's current overrides so that changing one field keeps the rest. Kopecks
        // become roubles and basis points become percent, e.g. 1500 is sent as 15.0. Null
        // overrides stay null, so unset fields keep following the CRM or the general rate, and the
        // image is left untouched.
        return object("action", "product", "product_id", item.getLong("id"),
            "expected_revision", item.getString("revision"),
            "name", item.isNull("name_override") ? JSONObject.NULL : item.opt("name_override"),
            "price", item.isNull("price_override_cents") ? JSONObject.NULL
                : item.optDouble("price_override_cents") / 100,
            "visibility", item.getString("visibility"),
            "bonus_percent", item.isNull("bonus_override") ? JSONObject.NULL
                : item.optDouble("bonus_override") / 100,
            "clear_image", false, "image_base64", JSONObject.NULL);
    }
    private void editItemBonus(JSONObject item) {
        // An empty field sends null, which returns the dish to the general rate; "0" turns bonuses
        // off for the dish.
        Form form = new Form("Бонусы · " + item.optString("name"));
        EditText bonus = form.field("Своя ставка, % · пусто = общая",
            item.isNull("bonus_override") ? "" : n(item.optDouble("bonus_override") / 100), true);
        note(form.fields, "0 — не начислять бонусы за блюдо. Пустое поле возвращает общую ставку.");
        form.submit("/admin/api/bot-menu", () -> {
            JSONObject payload = botProductPayload(item);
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
        String[] visibilities = {"Показывается", "Скрыто в Telegram", "Стоп-лист"};
        String visibility = item.optString("visibility");
        Spinner choice = form.choice("Доступность", visibilities,
            "HIDDEN".equals(visibility) ? visibilities[1] : "STOP".equals(visibility) ? visibilities[2] : visibilities[0]);
        // Clears the photo left by an earlier form so it cannot be sent with this item. The picked
        // image returns under request code IMAGE_REQUEST.
        photoBase64 = null;
        photoForm = form;
        // The picker returns its result to onActivityResult under IMAGE_REQUEST; only openable
        // image documents are offered.
        selectedPhotoButton = button("Выбрать фотографию", click -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*");
            startActivityForResult(intent, IMAGE_REQUEST);
        });
        form.fields.addView(selectedPhotoButton, gap(lp(-1, 40), 16));
        CheckBox useCrmPhoto = new CheckBox(this);
        useCrmPhoto.setText("Вернуть фотографию CRM"); useCrmPhoto.setTextColor(0xffcbe9ff);
        useCrmPhoto.setButtonTintList(ColorStateList.valueOf(0xff45cfff));
        form.fields.addView(useCrmPhoto, gap(lp(-1, -2), 8));
        note(form.fields, "Изменения относятся к Telegram. Кассовая карточка CRM сохраняет свои "
            + "название и цену.");
        form.submit("/admin/api/bot-menu", () -> {
            // A new photo together with reverting to the CRM photo is refused before sending.
            // Spinner position 1 maps to HIDDEN, 2 to STOP and anything else to VISIBLE, so the
            // order of the visibilities array matters.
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
    /**
     * Request code that marks picker results as belonging to the bot photo field.
     */
    private static final int IMAGE_REQUEST = 7601;
    /**
     * Limit on the Base64 text length, not the JPEG size: 3,000,000 characters hold about
     * 2,250,000 bytes of image, since Base64 writes 4 characters for every 3 bytes.
     */
    private static final int MAX_IMAGE_BYTES = 3_000_000;

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores any other request, a cancelled pick, a missing URI, or a pick made when no photo
        // form is open.
        if (requestCode != IMAGE_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null || photoForm == null) return;
        Uri uri = data.getData();
        Form form = photoForm;
        // Disables saving while the photo is encoded, so the form cannot post without it.
        form.save.setEnabled(false);
        selectedPhotoButton.setText("Подготавливаем фото…");
        reads.execute(() -> {
            try {
                // First pass reads only the dimensions; the stream is opened again for the real
                // decode because the first one has been consumed.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                try (InputStream input = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("Не удалось прочитать фотографию");
                // Doubles the sample size until the longer side is at most 1200 pixels: 4000 ×
                // 3000 tries 4000 and then 2000 before settling on 4, which decodes at 1000 × 750.
                BitmapFactory.Options options = new BitmapFactory.Options(); int sample = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1200) sample *= 2;
                options.inSampleSize = sample;
                Bitmap bitmap; try (InputStream input = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
                if (bitmap == null) throw new Exception("Не удалось прочитать фотографию");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Re-encodes as JPEG at quality 85 and frees the bitmap at once, since only the
                // bytes are needed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output); bitmap.recycle();
                String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                if (encoded.length() > MAX_IMAGE_BYTES) throw new Exception("Выберите фотографию меньшего размера");
                // Keeps the photo only if the same form is still showing; a pick that finishes
                // after the form closed or was replaced is dropped.
                main.post(() -> { if (!closed && photoForm == form && form.dialog.isShowing()) { photoBase64 = encoded; selectedPhotoButton.setText("Фотография выбрана · заменить"); form.save.setEnabled(true); } });
            } catch (Exception error) {
                // On failure the message goes to the form's error line and saving is allowed
                // again.
                main.post(() -> { if (!closed && photoForm == form) { form.error.setText(error.getMessage()); selectedPhotoButton.setText("Выбрать фотографию"); form.save.setEnabled(true); } });
            }
        });
    }

    private void scheduleSummaryPair(LinearLayout card, String firstLabel, String firstValue,
                                     String secondLabel, String secondValue) {
        // Two label and value columns in one row; the second column gets an 8dp gap, and values
        // shrink from 23 to 11sp to fit.
        LinearLayout pair = row();
        for (int index = 0; index < 2; index++) {
            LinearLayout cell = col();
            cell.addView(text(index == 0 ? firstLabel : secondLabel, 11, 0xFF7197B2, false),
                    lp(-1, 16));
            TextView value = text(index == 0 ? firstValue : secondValue, 23, 0xFFCBE9FF, true);
            value.setSingleLine(true);
            value.setAutoSizeTextTypeUniformWithConfiguration(11, 23, 1, TypedValue.COMPLEX_UNIT_SP);
            cell.addView(value, lp(-1, 30));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            if (index == 1) p.leftMargin = dp(8);
            pair.addView(cell, p);
        }
        card.addView(pair, gap(lp(-1, -2), 3));
    }

    private void outgoingFilters() {
        // Every date or kind change resets the page to 1 and rebuilds, which reloads with the new
        // target.
        LinearLayout dateRow = row();
        dateRow.addView(button("‹", v -> { outgoingDate = outgoingDate.minusDays(1); outgoingPage = 1; build(); }), lp(40, 40));
        Button date = button(outgoingDate.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))), v ->
                new DatePickerDialog(this, (picker, y, m, d) -> { outgoingDate = LocalDate.of(y, m + 1, d); outgoingPage = 1; build(); },
                        outgoingDate.getYear(), outgoingDate.getMonthValue() - 1, outgoingDate.getDayOfMonth()).show());
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, dp(40), 1); dateParams.leftMargin = dp(6); dateParams.rightMargin = dp(6);
        dateRow.addView(date, dateParams);
        dateRow.addView(button("›", v -> { outgoingDate = outgoingDate.plusDays(1); outgoingPage = 1; build(); }), lp(40, 40));
        filters.addView(dateRow, lp(-1, 40));
        LinearLayout kinds = row();
        String[] values = {"all", "expense", "purchase"}; String[] labels = {"Все", "Расходы", "Закупки"};
        for (int i = 0; i < values.length; i++) {
            final String value = values[i];
            Button b = button(labels[i], v -> { outgoingKind = value; outgoingPage = 1; build(); });
            // The chosen kind gets the selected pill; the others are drawn flat on a transparent
            // surface.
            if (value.equals(outgoingKind)) selectPill(b); else { b.setTextColor(0xFF7197B2); b.setBackground(shape(0x00000000, false)); }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(40), 1); if (i > 0) p.leftMargin = dp(6);
            kinds.addView(b, p);
        }
        filters.addView(kinds, gap(lp(-1, 40), 10));
        if (can("operationsEdit")) filters.addView(button("＋  Внести закупку", v -> openPurchaseEntry()),
                gap(lp(-1, 40), 10));
    }

    private void openPurchaseEntry() {
        // Records a purchase for a date that starts at the outgoings date. The one-slot arrays let
        // the picker callback change both the date and its button from inside a lambda.
        Form form = new Form("Новая закупка");
        form.save.setText("Записать закупку");
        note(form.fields, "Запись появится в закупках и дневной аналитике. Для изменения складского остатка отдельно оформите поступление в разделе «Склад».");
        LocalDate[] selectedDate = {outgoingDate};
        Button[] dateButton = new Button[1];
        dateButton[0] = button("Дата · " + selectedDate[0].format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))), view -> new DatePickerDialog(this,
                (picker, year, month, day) -> { selectedDate[0] = LocalDate.of(year, month + 1, day); outgoingDate = selectedDate[0]; outgoingPage = 1; build(); dateButtonText(dateButton[0], selectedDate[0]); },
                selectedDate[0].getYear(), selectedDate[0].getMonthValue() - 1, selectedDate[0].getDayOfMonth()).show());
        form.fields.addView(dateButton[0], gap(lp(-1, 46), 10));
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
        // Live total preview. Example: quantity "2,5" and price "120" give 300 roubles. Quantity
        // at or below zero, a negative price or an infinite result asks the user to check the
        // values; text that does not parse asks for both numbers.
        Runnable update = () -> {
            try {
                double qty = Double.parseDouble(value(quantity));
                double unitPrice = Double.parseDouble(value(price));
                double sum = qty * unitPrice;
                totalValue.setText(qty > 0 && unitPrice >= 0 && Double.isFinite(sum) ? money(sum) : "Проверьте количество и цену");
            } catch (Exception ignored) { totalValue.setText("Введите количество и цену"); }
        };
        // The preview recalculates whenever either field changes, and once at the start.
        watch(quantity, update); watch(price, update); update.run();
        form.submit("/admin/api/outgoings", new PurchasePayload(this, selectedDate, time, supplier,
                item, quantity, price, unit, category, note));
    }

    JSONObject purchasePayload(LocalDate[] selectedDate, EditText time, EditText supplier, EditText item,
            EditText quantity, EditText price, Spinner unit, Spinner category, EditText note) throws Exception {
        // Builds the create_purchase body from the form's fields, reading the date from the holder
        // when called, so a date picked after the form opened is the one sent.
        return object("action", "create_purchase", "date", selectedDate[0].toString(),
                "time", value(time), "supplier", supplier.getText().toString().trim(), "item", item.getText().toString().trim(),
                "quantity", value(quantity), "unit_price", value(price), "unit", selected(unit), "category", selected(category),
                "note", note.getText().toString().trim());
    }
    private void renderCustomers(JSONObject result) throws Exception {
        // The page, page count and total come from the response, so the pager follows the server,
        // including when it clamps a page.
        JSONArray rows = items(result); customerPage = result.optInt("page", 1);
        customerPages = Math.max(1, result.optInt("pages", 1)); customerTotal = result.optInt("total", rows.length());
        list.removeAllViews();
        note(list, customerTotal + " клиентов · страница " + customerPage + " из " + customerPages);
        // The empty message tells an empty filter apart from a search that matched nothing.
        if (rows.length() == 0) note(list, query.isEmpty() ? "В этом фильтре клиентов нет."
                : "По запросу ничего не найдено.");
        for (int i = 0; i < rows.length(); i++) siteCustomerCard(rows.getJSONObject(i));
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

    private void renderOutgoings(JSONObject response) throws Exception {
        // Page numbers come from the response. Unlike the other lists, the pager is always drawn,
        // with its buttons disabled at either end.
        JSONArray items = items(response);
        list.removeAllViews();
        outgoingPage = response.optInt("page", 1);
        outgoingPages = response.optInt("page_count", 1);
        JSONObject summary = response.optJSONObject("summary");
        if (summary != null) {
            LinearLayout total = card(list);
            total.addView(text("РАСХОДЫ  /  ОБЗОР ДНЯ", 10, 0xff45cfff, true), lp(-1, 24));
            total.addView(text(money(summary.optDouble("total")), 23, 0xff45cfff, true), gap(lp(-1, -2), 8));
            note(total, "Расходы " + money(summary.optDouble("expenses")) + " · закупки " + money(summary.optDouble("purchases")));
            note(total, "Все расходы и закупки за выбранную дату; фильтр меняет список ниже.");
        }
        note(list, "Расходов: " + response.optInt("expense_count") + " · закупок: " + response.optInt("purchase_count") + " · в выбранном списке: " + response.optInt("total_count"));
        if (items.length() == 0) note(list, "За эту дату операций выбранного типа нет.");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            boolean purchase = "purchase".equals(item.optString("type"));
            LinearLayout row = siteListRow(list);
            TextView type = text(purchase ? "ЗАКУПКА" : "РАСХОД", 10, 0xff45cfff, true);
            type.setLetterSpacing(0f); row.addView(type, lp(-1, 22));
            row.addView(text(firstNonEmpty(item.optString("title"), item.optString("category"), "Без описания"), 16, 0xffcbe9ff, true), gap(lp(-1, -2), 4));
            row.addView(text(money(item.optDouble("amount")), 16, 0xffcbe9ff, false), gap(lp(-1, -2), 8));
            note(row, purchase
                    ? firstNonEmpty(item.optString("supplier"), "Поставщик не указан")
                    : firstNonEmpty(item.optString("payment"), "Способ оплаты не указан"));
            row.addView(button("Подробнее  ›", v -> outgoingDetails(item)), gap(lp(-1, 40), 12));
        }
        LinearLayout pager = row();
        // Paging reloads from the server with the new page in the target.
        Button previous = button("‹", v -> { outgoingPage--; load(); }); previous.setEnabled(outgoingPage > 1);
        pager.addView(previous, lp(48, 44));
        TextView counter = text(outgoingPage+" / "+outgoingPages, 12, 0xff7197b2, false); counter.setGravity(Gravity.CENTER);
        pager.addView(counter, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button next = button("›", v -> { outgoingPage++; load(); }); next.setEnabled(outgoingPage < outgoingPages);
        pager.addView(next, lp(48, 44));
        list.addView(pager, gap(lp(-1, 48), 16));
    }

    private void showCustomerDetail(JSONObject response, long customerId) throws Exception {
        // Opens a full-screen dialog for one customer. Each page change in its receipt history
        // dismisses the dialog and fetches the card again, so the card always matches the page
        // shown.
        JSONObject customer = response.optJSONObject("customer");
        if (customer == null) throw new Exception("CRM вернула пустую карточку клиента.");
        Dialog dialog = new Dialog(this);
        LinearLayout form = col();
        form.setBackgroundColor(0xff050c13); pad(form, 16);
        LinearLayout header = row();
        header.addView(text(customer.optString("name", "Клиент"), 23, 0xffcbe9ff, true), new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(icon(R.drawable.ic_nav_close, "Закрыть карточку", v -> dialog.dismiss()), lp(32, 32));
        form.addView(header, lp(-1,48));
        ScrollView scroll = new ScrollView(this); LinearLayout content = col(); content.setPadding(0,0,0,dp(16)); scroll.addView(content); form.addView(scroll,new LinearLayout.LayoutParams(-1, 0, 1));
        siteCustomerDetailMetrics(content, customer);
        LinearLayout contactSection = siteListRow(content);
        contactSection.addView(text("Контакты и баланс", 14, 0xffcbe9ff, true), lp(-1,26));
        note(contactSection, "Телефон · " + firstNonEmpty(customer.optString("phone", ""), "не указан"));
        note(contactSection, "Код клиента · " + firstNonEmpty(customer.optString("customer_code", ""), "не указан"));
        if (!customer.optString("created_at").isEmpty()) note(contactSection, "В базе с " + customer.optString("created_at"));
        String note = customer.optString("note", "").trim();
        if (!note.isEmpty()) { LinearLayout noteSection=siteListRow(content); noteSection.addView(text("Заметка", 14, 0xffcbe9ff, true), lp(-1,26)); note(noteSection, note); }
        JSONArray addresses = response.optJSONArray("addresses");
        if (addresses != null && addresses.length() > 0) {
            LinearLayout addressSection=siteListRow(content); addressSection.addView(text("Сохранённые адреса", 14, 0xffcbe9ff, true), lp(-1,26));
            for (int index = 0; index < addresses.length(); index++) {
                JSONObject address = addresses.optJSONObject(index); if (address == null) continue;
                // Shows the full address when given, otherwise street and house joined.
                String main = firstNonEmpty(address.optString("address", ""), (address.optString("street", "") + " " + address.optString("house", "")).trim());
                // Joins entrance, floor and apartment where present into a second line.
                String detail = firstNonEmpty((address.optString("entrance", "").isEmpty() ? "" : "подъезд " + address.optString("entrance")) + (address.optString("floor", "").isEmpty() ? "" : " · этаж " + address.optString("floor")) + (address.optString("apartment", "").isEmpty() ? "" : " · кв. " + address.optString("apartment")), "");
                note(addressSection, main + (detail.isEmpty() ? "" : "\n" + detail));
            }
        }
        // Each receipt shows its number, or "Чек №" with the id, and its total, then a line
        // joining time, mode or source, status and payment with " · " where present. With no
        // receipts the note says whether none are saved or history is unavailable, which is
        // decided by history_available.
        JSONArray historyItems = response.optJSONArray("orders"); LinearLayout historySection=siteListRow(content); historySection.addView(text("История чеков", 14, 0xffcbe9ff, true), lp(-1,26)); if (historyItems!=null && historyItems.length()>0) for (int index=0; index<historyItems.length(); index++) { JSONObject item=historyItems.optJSONObject(index); if(item==null) continue; inventoryValue(historySection,firstNonEmpty(item.optString("order_no",""),"Чек №"+item.optLong("id")),money(item.optDouble("total")),0xffcbe9ff); String line=firstNonEmpty(item.optString("created_at",""),""); String mode=firstNonEmpty(item.optString("order_mode",""),item.optString("order_source","")); String status=item.optString("order_status",""); if(!mode.isEmpty()) line+=(line.isEmpty()?"":" · ")+mode; if(!status.isEmpty()) line+=(line.isEmpty()?"":" · ")+status; if(!item.optString("payment","").isEmpty()) line+=(line.isEmpty()?"":" · ")+item.optString("payment"); if (!line.isEmpty()) note(historySection,line); } else note(historySection, customer.optBoolean("history_available", true)?"Сохранённых чеков нет.":"История чеков недоступна в текущей базе.");
        // Receipt paging is separate from the customer list paging; the page numbers are clamped
        // before refetching.
        int currentPage=response.optInt("orders_page",1), pageCount=response.optInt("orders_pages",1);
        if(pageCount>1) {
            LinearLayout pager=row(); Button previous=button("‹",v->{dialog.dismiss();openCustomerDetail(customerId,Math.max(1,currentPage-1));}); previous.setEnabled(currentPage>1); pager.addView(previous,lp(48,42)); TextView count=text("Чеки · "+currentPage+" / "+pageCount,11,0xffcbe9ff,true); count.setGravity(Gravity.CENTER); pager.addView(count,new LinearLayout.LayoutParams(0,dp(42),1)); Button next=button("›",v->{dialog.dismiss();openCustomerDetail(customerId,Math.min(pageCount,currentPage+1));}); next.setEnabled(currentPage<pageCount); pager.addView(next,lp(48,42)); historySection.addView(pager,gap(lp(-1,44),8));
        }
        JSONArray bonusItems = response.optJSONArray("bonuses"); if(bonusItems!=null && bonusItems.length()>0){LinearLayout bonusSection=siteListRow(content); bonusSection.addView(text("Бонусные операции", 14, 0xffcbe9ff, true), lp(-1,26)); for(int index=0; index<bonusItems.length(); index++){JSONObject item=bonusItems.optJSONObject(index); if(item==null)continue; note(bonusSection,item.optString("created_at")); inventoryValue(bonusSection,item.optString("operation"),money(item.optDouble("amount")),0xffcbe9ff); note(bonusSection,"Баланс после операции · "+money(item.optDouble("balance_after"))+(item.optString("note","").isEmpty()?"":"\n"+item.optString("note")));}}
        // The window is sized after show(), once it exists; it fills the screen and resizes when
        // the keyboard opens.
        dialog.setContentView(form); dialog.setCancelable(true); dialog.show(); if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawable(shape(0xff050c13,true)); dialog.getWindow().setLayout(-1,-1); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
    }

    private void outgoingDetails(JSONObject item) {
        // Read-only Form with save hidden: fixed fields for both kinds, then supplier, quantity
        // and unit price for purchases or the payment method for expenses.
        boolean purchase = "purchase".equals(item.optString("type"));
        Form form = new Form(purchase ? "Закупка из CRM" : "Расход из CRM");
        form.save.setVisibility(View.GONE);
        String[] keys = {"id","date","category","title"}; String[] labels={"Номер","Дата","Категория","Описание / товар"};
        for(int index=0; index<keys.length; index++){note(form.fields,labels[index]);form.fields.addView(text(firstNonEmpty(item.optString(keys[index]),"—"),15,0xffcbe9ff,false),gap(lp(-1,-2),4));}
        note(form.fields, "Сумма"); form.fields.addView(text(money(item.optDouble("amount")), 22, 0xffcbe9ff,false),gap(lp(-1,-2),6));
        if(purchase){note(form.fields,"Поставщик");form.fields.addView(text(firstNonEmpty(item.optString("supplier"),"Не указан"),15,0xffcbe9ff,false),lp(-1,-2));note(form.fields,"Количество: "+(item.isNull("quantity")?"Не указано":n(item.optDouble("quantity"))+(item.optString("unit").isEmpty()?"":" "+item.optString("unit"))));note(form.fields,"Цена за единицу: "+(item.isNull("unit_price")?"Не определена":money(item.optDouble("unit_price"))));}else{note(form.fields,"Способ оплаты: "+firstNonEmpty(item.optString("payment"),"Не указан"));}
        note(form.fields,"Примечание");form.fields.addView(text(firstNonEmpty(item.optString("note"),"—"),14,0xffcbe9ff,false),gap(lp(-1,-2),4));
    }

    void onCategorySelected(String value, View view) {
        // The same pill handler serves both filters: in the warehouse it sets the category,
        // elsewhere the operations stage. The view is not used.
        if ("warehouse".equals(section)) category = value; else stage = value;
        page = 1; build();
    }

    private void analyticsFilters() {
        LinearLayout row = row();
        row.addView(button(from.toString(), v -> pickDate(true)), new LinearLayout.LayoutParams(0, dp(40), 1));
        row.addView(button(to.toString(), v -> pickDate(false)), new LinearLayout.LayoutParams(0, dp(40), 1));
        filters.addView(row, lp(-1, 44));
        LinearLayout presets = row();
        String[] labels = {"День", "Неделя", "Месяц"};
        // Day span per preset: 0 gives today only, 6 gives seven days and 29 gives thirty days,
        // all ending today.
        int[] days = {0, 6, 29};
        for (int i = 0; i < labels.length; i++) {
            int span = days[i];
            presets.addView(button(labels[i], v -> { to = LocalDate.now(); from = to.minusDays(span); build(); }), new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        filters.addView(presets, gap(lp(-1, 40), 7));
    }

    private void scheduleFilters() {
        LinearLayout row = row();
        row.addView(button("‹", v -> { scheduleMonth = scheduleMonth.minusMonths(1); schedulePage = 1; build(); }), lp(40, 40));
        // Month name in its standalone Russian form with the year, between arrows that move a
        // month and return to page 1.
        TextView title = text(scheduleMonth.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("ru-RU")) + " " + scheduleMonth.getYear(), 14, 0xffcbe9ff, true);
        title.setGravity(Gravity.CENTER);
        row.addView(title, new LinearLayout.LayoutParams(0, dp(40), 1));
        row.addView(button("›", v -> { scheduleMonth = scheduleMonth.plusMonths(1); schedulePage = 1; build(); }), lp(40, 40));
        filters.addView(row, lp(-1, 40));
    }

    // Each entry is {label, value}; revenue gets the accent colour.
    private void addMetricRow(String[][] metrics) {
        // A label named "Выручка" gets the accent colour; every other tile gets the plain one.
        LinearLayout row = row();
        for (String[] metric : metrics) {
            String label = metric[0];
            homeMetric(row, label, metric[1], "Выручка".equals(label) ? 0xff45cfff : 0xffcbe9ff);
        }
        list.addView(row, gap(lp(-1, -2), 6));
    }

    private void renderAnalytics(JSONObject data) throws Exception {
        JSONObject summary = data.optJSONObject("summary"); JSONArray days = data.optJSONArray("daily");
        // Without a summary holding revenue and a daily array, the report counts as unavailable
        // and nothing is redrawn.
        if (summary == null || days == null || !summary.has("revenue")) throw new Exception("Отчёт пока недоступен. Повторите загрузку.");
        // Kept for the CSV share button.
        report = data; list.removeAllViews(); JSONObject range = data.optJSONObject("range");
        if (range != null) note(list, range.optString("start") + " — " + range.optString("end") + " · сравнение с " + range.optString("previous_start") + " — " + range.optString("previous_end"));
        addMetricRow(new String[][]{{"Выручка", money(summary.optDouble("revenue"))}, {"После учтённых затрат", money(summary.optDouble("net_revenue"))}});
        addMetricRow(new String[][]{{"Средний чек CRM", money(summary.optDouble("average_check"))}, {"Чеки CRM", n(summary.optDouble("receipt_count"))}});
        siteAnalyticsCosts(summary);
        JSONObject comparison = data.optJSONObject("comparison");
        if (comparison != null) {
            LinearLayout box = card(list); box.addView(text("К прошлому периоду", 12, 0xff7197b2, false), lp(-1, 22));
            // Money deltas for revenue and net revenue, plain numbers for the receipt count.
            note(box, "Выручка: " + deltaLabel(comparison.optJSONObject("revenue"), true) + " · чеки: " + deltaLabel(comparison.optJSONObject("receipt_count"), false));
            note(box, "После затрат: " + deltaLabel(comparison.optJSONObject("net_revenue"), true));
        }
        note(list, "«После учтённых затрат» — операционная оценка CRM, не бухгалтерская прибыль.");
        LinearLayout chart = card(list); chart.addView(text("Выручка по дням", 15, 0xffcbe9ff, true), lp(-1, 25));
        if (days.length() > 0) chart.addView(new RevenueChart(days), gap(lp(-1, 180), 4));
        LinearLayout legend = row();
        legend.addView(text("● Выручка", 10, 0xff168cff, true), new LinearLayout.LayoutParams(0, dp(23), 1));
        legend.addView(text("● прошлый период", 10, 0xff7197b2, true), new LinearLayout.LayoutParams(0, dp(23), 1));
        legend.addView(text("● после затрат", 10, 0xff7bcaaa, true), new LinearLayout.LayoutParams(0, dp(23), 1));
        chart.addView(legend);
        renderHeatmap(data.optJSONArray("heatmap"));
        JSONArray channels = data.optJSONArray("channels");
        if (channels != null && channels.length() > 0) {
            LinearLayout box = card(list); box.addView(text("Каналы продаж", 15, 0xffcbe9ff, true), lp(-1, 26));
            // Bars are scaled to the largest channel revenue; starting at 1 avoids dividing by
            // zero when every channel is empty. Example: 2500 out of 10000 gives a bar at 25.
            double maxChannel = 1;
            for (int i = 0; i < channels.length(); i++) maxChannel = Math.max(maxChannel, channels.optJSONObject(i).optDouble("revenue"));
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i); LinearLayout line = row();
                line.addView(text(channel.optString("name"), 12, 0xffcbe9ff, false), new LinearLayout.LayoutParams(0, dp(25), 1));
                line.addView(text(money(channel.optDouble("revenue")), 12, 0xffcbe9ff, true));
                box.addView(line, gap(lp(-1, -2), 5));
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress((int) Math.round(channel.optDouble("revenue") / maxChannel * 100));
                bar.setProgressTintList(ColorStateList.valueOf(0xff168cff)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff10212e)); box.addView(bar, lp(-1, 4));
                note(box, "Доля " + n(channel.optDouble("share_pct")) + "% · чеков " + channel.optInt("receipts"));
            }
        }
        JSONArray products = data.optJSONArray("products");
        if (products != null && products.length() > 0) {
            LinearLayout box = card(list);
            box.addView(text("Товары по выручке", 15, 0xffcbe9ff, true), lp(-1, 26));
            // At most twelve products; a note shows how many were left out when the list is
            // longer.
            int shown = Math.min(products.length(), 12);
            for (int i = 0; i < shown; i++) {
                JSONObject product = products.getJSONObject(i);
                LinearLayout line = row();
                TextView name = text(product.optString("name"), 13, 0xffcbe9ff, true);
                name.setMaxLines(2);
                line.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView grade = text(product.optString("abc"), 11, 0xff45cfff, true);
                line.addView(grade, lp(26, 28));
                box.addView(line, gap(lp(-1, -2), 5));
                note(box, product.optString("category") + " · " + n(product.optDouble("quantity")) + " шт · " + money(product.optDouble("revenue")) + " · " + n(product.optDouble("share_pct")) + "% продаж");
            }
            if (products.length() > shown) note(box, "Показаны первые " + shown + " из " + data.optInt("product_count") + " проданных позиций.");
        }
        if (days.length() > 0) {
            LinearLayout box = card(list); box.addView(text("По дням", 15, 0xffcbe9ff, true), lp(-1, 26));
            // Shows the last fourteen days, newest first: thirty days give indexes 29 down to 16,
            // and a note says the full range goes into the CSV.
            int recentStart = Math.max(0, days.length() - 14);
            if (recentStart > 0) note(box, "Показаны последние 14 дней из " + days.length() + "; полный диапазон попадёт в CSV.");
            for (int i = days.length() - 1; i >= recentStart; i--) {
                JSONObject day = days.getJSONObject(i); LinearLayout line = row();
                line.addView(text(day.optString("date"), 12, 0xff7197b2, false), new LinearLayout.LayoutParams(0, dp(26), 1));
                line.addView(text(money(day.optDouble("revenue")), 13, 0xffcbe9ff, true));
                box.addView(line, gap(lp(-1, -2), 4));
                note(box, "Чеки " + day.optInt("receipts") + " · затраты " + money(day.optDouble("costs")) + " · остаток " + money(day.optDouble("net_revenue")));
            }
        }
        JSONArray notes = data.optJSONArray("notes");
        if (notes != null && notes.length() > 0) { LinearLayout box = card(list); box.addView(text("Примечания CRM", 14, 0xffcbe9ff, true), lp(-1, 25)); for (int i = 0; i < notes.length(); i++) note(box, notes.optString(i)); }
        list.addView(button("Поделиться отчётом CSV", v -> shareReport()), gap(lp(-1, 46), 12));
    }

    private void pickDate(boolean first) {
        LocalDate current = first ? from : to;
        // Changes one end of the analytics range and rebuilds; the other end stays as it was.
        new DatePickerDialog(this, (view, year, month, day) -> { if (first) from = LocalDate.of(year, month + 1, day); else to = LocalDate.of(year, month + 1, day); build(); }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
    }

    private String currentTarget() {
        // The returned path is both the request and the cache key, so the same filters always give
        // the same key. Home asks for a dated report, analytics for a ranged one.
        if ("home".equals(section)) return "/admin/api/report?date=" + homeDate;
        if ("bot-menu".equals(section) || "loyalty".equals(section)) return "/admin/api/bot-menu";
        // Procurement is limited to the last 90 orders and filtered by status and search text on
        // the server.
        if ("procurement".equals(section)) return "/admin/api/procurement-orders?limit=90&status=" + Uri.encode(procurementStatus) + "&q=" + Uri.encode(query);
        if ("outgoings".equals(section)) return "/admin/api/outgoings?date=" + outgoingDate + "&kind=" + outgoingKind + "&page=" + outgoingPage;
        if ("analytics".equals(section)) return "/admin/api/report?view=analytics&from=" + from + "&to=" + to;
        if ("customers".equals(section)) return "/admin/api/customers?q=" + Uri.encode(query) + "&status=" + Uri.encode(customerStatus) + "&page=" + customerPage;
        // The month is sent as yyyy-MM, taken from the first seven characters of the month's ISO
        // date.
        if ("schedule".equals(section)) return "/admin/api/schedule?month=" + scheduleMonth.toString().substring(0, 7) + "&page=" + schedulePage + "&page_size=" + SCHEDULE_PAGE_SIZE;
        if ("operations".equals(section) && "products".equals(stage)) return "/admin/api/products";
        // The warehouse and the goods and materials stages share one paged endpoint. The category
        // comes from the warehouse filter, or is fixed by the stage: materials use "Материал",
        // goods use "Товар".
        if ("warehouse".equals(section) || "goods".equals(stage) || "materials".equals(stage)) return "/admin/api/warehouse?category=" + Uri.encode("warehouse".equals(section) ? category : "materials".equals(stage) ? "Материал" : "Товар") + "&q=" + Uri.encode(query) + "&page=" + page;
        // Remaining stages (recipes, techcards, production) go to the operations endpoint without
        // paging.
        return "/admin/api/operations?stage=" + stage + "&q=" + Uri.encode(query);
    }

    private void procurementFilters() {
        // Search reloads from the server 300ms after typing stops; the procurement list has no
        // page to reset.
        siteOrderText(filters, "Поиск", 11, 0xff7197b2);
        EditText input = new EditText(this); input.setTextColor(0xffcbe9ff); input.setTextSize(12); input.setHintTextColor(0xff7197b2);
        input.setHint("Номер, товар или ответственный");
        input.setSingleLine(true);
        input.setBackground(shape(0xff07111a, true));
        input.setBackgroundTintList(null);
        pad(input, 10);
        input.setText(query);
        filters.addView(input, lp(-1, 40));
        search = input;
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString().trim();
                // Debounce: reload only after typing pauses
                if (delayedSearch != null) main.removeCallbacks(delayedSearch);
                delayedSearch = () -> load(); main.postDelayed(delayedSearch, 300);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        siteProcurementToolbar();
    }

    private void renderHeatmap(JSONArray rows) {
        // Draws nothing without rows. A 25 × 8 grid: the first row holds hour labels 00–23, the
        // first column holds weekday labels Monday to Sunday.
        if (rows == null || rows.length() == 0) return;
        LinearLayout card = card(list);
        card.addView(text("Нагрузка по дням и часам", 14, 0xffcbe9ff, true), lp(-1, 26));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(25); grid.setRowCount(8);
        grid.addView(text("", 8, 0xff7197b2, false), new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0)));
        for (int h = 0; h < 24; h++) {
            TextView label = text(String.format(Locale.US, "%02d", h), 8, 0xff7197b2, false);
            label.setGravity(android.view.Gravity.CENTER);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(h + 1));
            p.width = dp(23); p.height = dp(26);
            grid.addView(label, p);
        }
        String[] days = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        // Cell shading is scaled to the busiest hour; starting at 1 keeps the division safe when
        // all revenue is zero.
        double max = 1;
        for (int i = 0; i < rows.length(); i++)
            max = Math.max(max, rows.optJSONObject(i).optDouble("revenue"));
        for (int day = 0; day < 7; day++) {
            TextView label = text(days[day], 8, 0xff7197b2, true);
            label.setGravity(android.view.Gravity.CENTER);
            weekendColor(label);
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(day + 1), GridLayout.spec(0));
            p.width = dp(28); p.height = dp(26);
            grid.addView(label, p);
            for (int hour = 0; hour < 24; hour++) {
                // Rows are read by day × 24 + hour, so the server must send them day by day, each
                // day's 24 hours in order starting Monday. Missing rows count as zero revenue.
                JSONObject row = rows.optJSONObject(day * 24 + hour);
                double revenue = row == null ? 0 : row.optDouble("revenue");
                double ratio = Math.max(0, Math.min(1, revenue / max));
                // Alpha grows from 20 to 225 with the revenue share, so even empty hours show
                // faintly. Example: half the peak gives 0.5 × 205 + 20 = 122.5, stored as 122.
                int alpha = (int) ((float) ratio * 205 + 20);
                TextView cell = text(row != null && row.optInt("receipts") > 0 ? String.valueOf(row.optInt("receipts")) : "", 10, 0xffcbe9ff, false);
                cell.setGravity(android.view.Gravity.CENTER);
                cell.setBackgroundColor((alpha << 24) | 0x168cff);
                cell.setContentDescription(days[day] + " " + String.format(Locale.US, "%02d", hour) + ":00 · " + money(revenue));
                GridLayout.LayoutParams cp = new GridLayout.LayoutParams(GridLayout.spec(day + 1), GridLayout.spec(hour + 1));
                cp.width = dp(23); cp.height = dp(26); cp.setMargins(dp(1), dp(1), dp(1), dp(1));
                grid.addView(cell, cp);
            }
        }
        scroll.addView(grid);
        card.addView(scroll, gap(lp(-1, 224), 4));
        note(card, "В ячейках — число чеков. Прокрутите по горизонтали, чтобы увидеть все часы.");
    }

    private String procurementAmount(JSONObject order) {
        // When the order has no full total, it shows the known part and how many prices are
        // missing.
        return order.isNull("total_amount")
                ? "Известно: " + money(order.optDouble("known_amount")) + " · без " + order.optInt("missing_prices") + " цен"
                : money(order.optDouble("total_amount"));
    }

    private void renderProcurement(JSONObject data) throws Exception {
        JSONArray orders = data.optJSONArray("orders");
        if (orders == null) throw new Exception("Нет данных о заявках.");
        list.removeAllViews();
        // has_more means the list hit the 90-order limit.
        note(list, "Найдено: " + orders.length() + (data.optBoolean("has_more") ? " · последние 90 заявок" : ""));
        if (orders.length() == 0) {
            note(list, "Сохранённых заявок по выбранному фильтру нет.");
            return;
        }
        for (int i = 0; i < orders.length(); i++) siteOrderCard(list, orders.getJSONObject(i));
    }

    private void openProcurement(long orderId) {
        // Ids of zero or below are ignored instead of being sent.
        if (orderId <= 0) return;
        request(() -> get("/admin/api/procurement-orders?id=" + orderId), this::procurementDetail);
    }

    private void procurementDetail(JSONObject data) throws Exception {
        // Order and lines are required; a missing one raises an error that reaches the status
        // line.
        JSONObject order = data.getJSONObject("order");
        JSONArray lines = data.getJSONArray("lines");
        String current = order.getString("status");
        long id = order.getLong("id");
        Form form = new Form("Заявка №" + id);
        note(form.fields, siteProcurementDate(order.optString("created_at")) + " · смена " + order.optString("shift_no", "—"));
        note(form.fields, "Ответственный: " + order.optString("responsible_name", "Не указан"));
        note(form.fields, "Статус: " + current);
        note(form.fields, "Состав заявки · " + order.optInt("line_count") + " позиций");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            LinearLayout row = siteListRow(form.fields);
            row.addView(text(line.optString("item_name"), 13, 0xffcbe9ff, true), lp(-1, -2));
            String group = line.optString("group_name");
            siteGroupStripe(row, group); note(row, group);
            siteProcurementValues(row, n(line.optDouble("quantity")) + " " + line.optString("unit"),
                    line.isNull("price") ? "Цена не указана" : money(line.optDouble("price")),
                    line.isNull("amount") ? "—" : money(line.optDouble("amount")));
            siteProcurementProgress(row, line, order, form);
        }
        siteOrderSummary(form.fields, order);
        // Completed and cancelled orders are final. They, and profiles without operationsEdit, get
        // a read-only view with save hidden.
        boolean terminal = "Выполнена".equals(current) || "Отменена".equals(current);
        if (!can("operationsEdit") || terminal) {
            note(form.fields, terminal
                    ? "Итоговый статус. Изменение недоступно."
                    : "Только просмотр. Нет прав на изменение статуса.");
            form.save.setVisibility(View.GONE);
            return;
        }
        Spinner statuses = form.choice("Статус заявки", new String[]{
                "Сохранена", "В работе", "Выполнена", "Отменена"}, current);
        form.save.setText("Сохранить статус");
        form.save.setOnClickListener(v -> {
            String next = selected(statuses);
            // Saving the same status is refused locally.
            if (next.equals(current)) {
                form.error.setText("Статус не изменён.");
                return;
            }
            Runnable save = () -> {
                // Locks the controls during the request so a second tap cannot send it twice.
                form.save.setEnabled(false); statuses.setEnabled(false);
                form.error.setText("Сохраняем в ONIX…");
                writes.execute(() -> {
                    try {
                        // Sends the status the form was opened with as expected_status, so the
                        // server can refuse a change if someone else moved the order first. The
                        // reply must echo the new status, otherwise the save is treated as
                        // unconfirmed.
                        JSONObject response = post("/admin/api/procurement-orders", object(
                                "id", id, "expected_status", current, "status", next));
                        if (!next.equals(response.optString("status")))
                            throw new Exception("Сервер не подтвердил статус.");
                        // Clears this account's cached screens, so the next load cannot show the
                        // old status.
                        invalidateCache(cacheScope());
                        // Reloads the list only if the user is still on procurement.
                        main.post(() -> { if (closed) return; form.dialog.dismiss(); if ("procurement".equals(section)) load(); });
                    } catch (Exception e) {
                        main.post(() -> { if (!closed && form.dialog.isShowing()) {
                            // The failure message asks for a refresh because expected_status may
                            // now be out of date.
                            form.error.setText((e.getMessage() == null ? "Изменение не подтверждено." : e.getMessage()) + " Обновите заявку перед повтором.");
                            form.save.setEnabled(true); statuses.setEnabled(true);
                        }});
                    }
                });
            };
            // Final statuses need an extra confirmation, since they cannot be changed later.
            if ("Выполнена".equals(next) || "Отменена".equals(next))
                new AlertDialog.Builder(this).setTitle("Подтвердить статус «" + next + "»?")
                        .setMessage("После завершения или отмены статус этой заявки больше нельзя изменить.")
                        .setNegativeButton("Назад", null).setPositiveButton("Подтвердить", (dialog, which) -> save.run()).show();
            else save.run();
        });
    }

    private void renderCurrent(JSONObject data) throws Exception {
        // Sends data to the renderer for the current section. Bot menu and loyalty keep the
        // catalog for local search, and every remaining section goes to renderInventory.
        if ("home".equals(section)) renderHome(data);
        else if ("bot-menu".equals(section) || "loyalty".equals(section)) {
            botCatalog = data;
            renderBotCatalog(data);
        } else if ("outgoings".equals(section)) renderOutgoings(data);
        else if ("procurement".equals(section)) renderProcurement(data);
        else if ("analytics".equals(section)) renderAnalytics(data);
        else if ("schedule".equals(section)) renderSchedule(data);
        else if ("customers".equals(section)) renderCustomers(data);
        else renderInventory(data);
    }

    private void load() {
        // Denied sections never send a request.
        if (!allowed()) return;
        String target = currentTarget(); String scope = cacheScope();
        // The token is this load's generation; any later build or load makes it stale.
        long token = ++generation;
        // The version is read before the fetch, so a save that invalidates in the meantime stops
        // this result from being cached.
        long version = cacheVersion(scope);
        // Customer and procurement data are neither drawn from nor written to the screen cache;
        // they always come fresh.
        boolean clientCacheSafe = !"customers".equals(section) && !"procurement".equals(section);
        JSONObject cached = clientCacheSafe
                ? SCREEN_CACHE.get(scope + "|" + target) : null;
        // A cached copy is drawn at once, from a re-parsed copy so renderers cannot change the
        // cached object. If drawing it fails, the entry is removed and the screen waits for the
        // network.
        if (cached != null) try {
            JSONObject copy = new JSONObject(cached.toString());
            renderCurrent(copy);
            status.setTextColor(0xff7197b2);
            status.setText("Сохранённые данные · проверяем актуальность…");
        } catch (Exception ignored) {
            cached = null;
            SCREEN_CACHE.remove(scope + "|" + target);
        }
        else {
            status.setTextColor(0xff7197b2);
            status.setText("Загружаем данные…");
        }
        final JSONObject shownCache = cached;
        reads.execute(() -> {
            try {
                JSONObject fresh = get(target);
                // Compares the JSON text; if the fresh data matches what was drawn from cache, the
                // list is not rebuilt, which keeps the scroll position and avoids a flicker.
                boolean unchanged = shownCache != null
                        && shownCache.toString().equals(fresh.toString());
                // Caching happens on the worker thread, before the token check, so even a
                // superseded response can refresh the cache.
                if (clientCacheSafe) cacheIfCurrent(scope, version, target, fresh);
                main.post(() -> {
                    // Drops the result if the screen closed or a newer build or load has started.
                    if (closed || token != generation) return;
                    try {
                        if (!unchanged) {
                            renderCurrent(fresh);
                            // The update animation runs only when nothing was drawn from cache
                            // first.
                            if (shownCache == null) UiMotion.update(list);
                        }
                        status.setTextColor(0xff7197b2); status.setText("Обновлено из CRM");
                        // After the first successful load, other sections are prefetched 350ms
                        // later.
                        if (!backgroundPrefetchStarted)
                            main.postDelayed(() -> prefetchOtherScreens(target), 350);
                    } catch (Exception error) { error(error); }
                });
            } catch (Exception error) { main.post(() -> {
                if (closed || token != generation) return;
                // If the network fails while cached data is showing, that data stays and the
                // status says there is no connection; without a cache the error is shown.
                if (shownCache != null) {
                    status.setTextColor(0xff7197b2);
                    status.setText("Показаны сохранённые данные · нет связи с CRM");
                } else error(error);
            }); }
        });
    }

    private void prefetchOtherScreens(String active) {
        // Runs once per activity. Each target string repeats the default filters that
        // currentTarget would build for that section, so a later visit with untouched filters hits
        // the cache.
        if (closed || backgroundPrefetchStarted) return;
        backgroundPrefetchStarted = true;
        ArrayList<String> targets = new ArrayList<>();
        if (can("warehouseView")) targets.add("/admin/api/warehouse?category=" + Uri.encode("Все") + "&q=&page=1");
        if (can("operationsView")) targets.add("/admin/api/operations?stage=recipes&q=");
        if (can("analyticsView")) targets.add("/admin/api/report?view=analytics&from=" + LocalDate.now().minusDays(6) + "&to=" + LocalDate.now());
        if (can("scheduleView")) targets.add("/admin/api/schedule?month=" + LocalDate.now().toString().substring(0, 7) + "&page=1&page_size=4");
        // The section just loaded is not fetched again.
        targets.remove(active);
        String scope = cacheScope(); long version = cacheVersion(scope);
        backgroundLoads.execute(() -> {
            for (String target : targets) {
                // Stops when the screen closes, the executor is shut down, or a save has
                // invalidated this scope since the prefetch was planned.
                if (closed || Thread.currentThread().isInterrupted() || cacheVersion(scope) != version) return;
                // Targets already in the cache are skipped.
                if (SCREEN_CACHE.get(scope + "|" + target) != null) continue;
                try {
                    JSONObject fresh = get(target);
                    if (closed || Thread.currentThread().isInterrupted()) return;
                    cacheIfCurrent(scope, version, target, fresh);
                } catch (Exception ignored) {
                    // Prefetch failures are silent; user-triggered loads show their own state.
                }
            }
        });
    }
    /**
     * Task fetches a payload on a worker thread; Result applies it on the main thread. Both may
     * throw, and request() shows any exception in the status line.
     */
    private interface Task { JSONObject run() throws Exception; }
    private interface Result { void accept(JSONObject payload) throws Exception; }

    private void changeSchedulePage(int delta) {
        // Ignores moves past either end, scrolls back to the top and loads the new page.
        int next = schedulePage + delta;
        if (next < 1 || next > schedulePages) return;
        schedulePage = next;
        if (contentScroll != null) contentScroll.smoothScrollTo(0, 0);
        load();
    }

    private void error(Exception cause) {
        status.setTextColor(0xffed929e);
        // Shows the exception message in red, or a no-connection text when the message is null,
        // with a hint to retry.
        status.setText((cause.getMessage() == null ? "Нет соединения с CRM" : cause.getMessage())
                + " · нажмите ↻ для повтора");
    }

    private void request(Task task, Result applier) {
        // Runs a one-off fetch on the read pool and applies it on the main thread. It checks only
        // closed, not generation, so a card still opens after the user changes section.
        status.setText("Загружаем карточку…");
        reads.execute(() -> {
            try {
                final JSONObject payload = task.run();
                main.post(() -> {
                    if (closed) return;
                    try { status.setText("Обновлено из CRM"); applier.accept(payload); }
                    catch (Exception cause) { error(cause); }
                });
            } catch (Exception cause) {
                main.post(() -> { if (!closed) error(cause); });
            }
        });
    }

    private void renderInventory(JSONObject payload) throws Exception {
        JSONArray array = items(payload);
        // Keeps the products payload so search can filter it locally.
        if ("products".equals(stage)) productCatalog = payload;
        list.removeAllViews();
        boolean siteWarehouse = "warehouse".equals(section) || "goods".equals(stage) || "materials".equals(stage);
        // Products are filtered by name on the client, and the note shows shown versus total, e.g.
        // 4 of 37.
        if ("products".equals(stage)) {
            JSONArray visible = new JSONArray();
            for (int index = 0; index < array.length(); index++) {
                JSONObject product = array.optJSONObject(index);
                if (product != null && (query.isEmpty()
                        || product.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
                    visible.put(product);
                }
            }
            note(list, "Карточки блюд, напитков и добавок · " + visible.length()
                    + " из " + array.length());
            array = visible;
        }
        // Warehouse-style lists take paging from the payload and show summary tiles when present.
        if (siteWarehouse) {
            page = payload.optInt("page", 1);
            pages = payload.optInt("pages", 1);
            JSONObject summary = payload.optJSONObject("summary");
            if (summary != null) siteWarehouseMetrics(summary);
        }
        if (array.length() == 0) note(list, "Ничего не найдено.");
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            LinearLayout body = siteListRow(list);
            String title = item.optString("name", item.optString("output_name", "Позиция"));
            if (siteWarehouse) {
                siteWarehouseIdentity(body, item, title);
            } else {
                body.addView(text(title, 13, 0xffcbe9ff, true), lp(-1, -2));
            }
            if (siteWarehouse) {
                LinearLayout actions = row();
                // Items whose category is neither "Товар" nor "Материал" are produced items and
                // get a produce action; goods and materials get receive, write-off and stocktake.
                // Any warehouse viewer can open movements.
                if ("warehouse".equals(section)) {
                    if (can("warehouseEdit")) {
                        if (!"Товар".equals(item.optString("category"))
                                && !"Материал".equals(item.optString("category"))) {
                            siteWarehouseAction(actions, "Выпустить", event -> produce(item));
                        } else {
                            siteWarehouseAction(actions, "Поступление", event -> stockAction(item, "receive"));
                            siteWarehouseAction(actions, "Списание", event -> stockAction(item, "write_off"));
                            siteWarehouseAction(actions, "Инвентаризация", event -> stockAction(item, "correct"));
                        }
                    }
                    siteWarehouseAction(actions, "Движения", event -> movements(item));
                } else if (can("operationsEdit")) {
                    siteWarehouseAction(actions, "Редактировать", event -> editItem(item));
                }
                siteWarehouseActions(body, actions);
            } else if ("production".equals(stage)) {
                // Production records list their output and inputs; a cancel button is added for
                // editors.
                note(body, "Выпуск №" + item.optLong("id") + " · "
                    + n(item.optDouble("output_quantity")) + " "
                    + item.optString("output_unit"));
                note(body, item.optString("created_at"));
                JSONArray components = item.optJSONArray("inputs");
                if (components != null) for (int part = 0; part < components.length(); part++) {
                    JSONObject component = components.getJSONObject(part);
                    note(body, component.optString("name") + " · " + qty(component));
                }
                if (can("operationsEdit")) {
                    Button cancel = button("Отменить выпуск", v -> cancelProduction(item));
                    body.addView(cancel, gap(lp(-1, 42), 9));
                }
            } else {
                // Product cards show price and, when present, cost, plus whether they are active,
                // with edit and composition buttons for editors.
                if ("products".equals(stage)) {
                    note(body, item.optString("category") + " · "
                        + money(item.optDouble("price"))
                        + (item.has("cost") ? " · себестоимость "
                            + money(item.optDouble("cost")) : ""));
                    note(body, item.optBoolean("active", true)
                        ? "Активен в кассе и меню сайта" : "Скрыт с кассы и меню сайта");
                    if (can("operationsEdit")) {
                        body.addView(button("Редактировать карточку",
                            v -> editProduct(item)), gap(lp(-1, 42), 7));
                        body.addView(button("Состав из полуфабрикатов",
                            v -> openProduct(item)), gap(lp(-1, 42), 7));
                    }
                } else {
                    // Recipes and techcards show stock, batch, waste and composition, with an edit
                    // button for editors.
                    note(body, qty(item) + " в наличии · партия "
                        + n(item.optDouble("batch_quantity")) + " "
                        + item.optString("unit"));
                    note(body, "Отход " + n(item.optDouble("waste_percent"))
                        + "%" + (item.optBoolean("dynamic_sources") ? " · по остаткам товаров" : ""));
                    JSONArray composition = item.optJSONArray("composition");
                    if (composition != null) for (int part = 0; part < composition.length(); part++) {
                        JSONObject source = composition.getJSONObject(part);
                        note(body, source.optString("name") + " · "
                            + n(source.optDouble("input_quantity"))
                            + " " + source.optString("unit"));
                    }
                    if (can("operationsEdit")) {
                        Button edit = button("Редактировать", v -> openRecipe(item));
                        body.addView(edit, gap(lp(-1, 42), 9));
                    }
                }
            }
        }
        if (siteWarehouse) {
            LinearLayout pager = row();
            // Paging reloads from the server with the new page.
            Button previous = button("‹", event -> { page--; load(); });
            previous.setEnabled(page > 1);
            pager.addView(previous, lp(45, 40));
            TextView label = text(page + " / " + pages + " · "
                + payload.optInt("total") + " позиций", 11, 0xff7197b2, false);
            label.setGravity(Gravity.CENTER);
            pager.addView(label, new LinearLayout.LayoutParams(0, dp(40), 1));
            Button next = button("›", event -> { page++; load(); });
            next.setEnabled(page < pages);
            pager.addView(next, lp(45, 40));
            list.addView(pager, gap(lp(-1, 48), 12));
        }
    }

    private void action(LinearLayout card, String label, View.OnClickListener listener) {
        LinearLayout.LayoutParams params = lp(-2, 40);
        params.rightMargin = dp(6);
        card.addView(button(label, listener), params);
    }

    private void scrollActions(LinearLayout card, LinearLayout actions) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(actions);
        card.addView(scroll, gap(lp(-1, 44), 10));
    }

    private String value(EditText field) {
        // Trims and turns decimal commas into dots, so "1,5" is sent as "1.5". Values leave as
        // text, and the server does the number parsing.
        return field.getText().toString().trim().replace(',', '.');
    }

    private String selected(Spinner spinner) {
        // Text of the selected spinner item; a spinner with nothing selected yields "null".
        return String.valueOf(spinner.getSelectedItem());
    }

    private void stockAction(JSONObject item, String operation) {
        // One form for receipt, write-off and stocktake, sent to the default warehouse endpoint
        // with the item's revision.
        NativeCrmActivity.Form form = new NativeCrmActivity.Form(
            "receive".equals(operation) ? "Поступление"
            : "write_off".equals(operation) ? "Списание" : "Инвентаризация");
        note(form.fields, item.optString("name") + " · остаток " + qty(item));
        // Stocktake asks for the counted total, prefilled with the current quantity, and sends it
        // as actual_quantity; the other two send a change amount as quantity.
        EditText quantity = form.field("correct".equals(operation)
            ? "Фактический остаток" : "Количество",
            "correct".equals(operation) ? n(item.optDouble("quantity")) : "", true);
        // Only receipts ask for a unit cost, and only the other two ask for a reason.
        EditText cost = "receive".equals(operation) ? form.field("Цена за единицу, ₽",
            n(item.optDouble("cost")), true) : null;
        EditText reason = cost == null ? form.field("Причина", "correct".equals(operation)
            ? "Пересчёт остатков" : "Списание через приложение", false) : null;
        form.submit(() -> {
            JSONObject request = object("action", operation, "item_id", item.getLong("id"),
                "revision", item.getString("revision"));
            request.put("correct".equals(operation) ? "actual_quantity" : "quantity", value(quantity));
            if (cost != null) request.put("unit_cost", value(cost));
            if (reason != null) request.put("reason", reason.getText().toString().trim());
            return request;
        });
    }

    private void editItem(JSONObject source) {
        // Creates when source is null, otherwise edits. A new item's type follows the materials
        // stage, otherwise "Товар"; when editing, the type is locked.
        NativeCrmActivity.Form form = new NativeCrmActivity.Form(source == null
            ? "Новая позиция" : "Карточка позиции");
        EditText name = form.field("Название", source == null ? ""
            : source.optString("name"), false);
        Spinner type = form.choice("Тип", new String[] {"Товар", "Материал"},
            source == null ? ("materials".equals(stage) ? "Материал" : "Товар")
            : source.optString("category"));
        type.setEnabled(source == null);
        Spinner unit = form.choice("Единица", new String[] {"г", "кг", "мл", "л", "шт", "порц", "уп"},
            source == null ? "шт" : source.optString("unit"));
        EditText cost = form.field("Себестоимость, ₽", source == null ? "0"
            : n(source.optDouble("cost")), true);
        EditText minimum = form.field("Минимальный остаток", source == null ? "0"
            : n(source.optDouble("min_quantity")), true);
        EditText supplier = form.field("Поставщик", source == null ? ""
            : source.optString("supplier"), false);
        EditText subcategory = form.field("Подкатегория", source == null ? ""
            : source.optString("subcategory"), false);
        EditText note = form.field("Примечание", source == null ? ""
            : source.optString("note"), false);
        // Items of the mail_ofd source type show a notice and a disabled save, and no submit
        // handler is attached.
        if (source != null && "mail_ofd".equals(source.optString("source_type"))) {
            form.error.setText("Позиция связана с чеком и редактируется в CRM.");
            form.save.setEnabled(false);
            return;
        }
        form.submit(() -> {
            JSONObject request = object("action", "save_item",
                "name", name.getText().toString().trim(),
                "category", selected(type), "unit", selected(unit),
                "cost", value(cost), "min_quantity", value(minimum),
                "supplier", supplier.getText().toString(),
                "subcategory", subcategory.getText().toString(),
                "note", note.getText().toString());
            // Only edits send the item id and revision, so the server can tell updates from
            // creation and refuse stale edits.
            if (source != null) { request.put("item_id", source.getLong("id"));
                request.put("revision", source.getString("revision")); }
            return request;
        });
    }

    private void editProduct(JSONObject product) {
        // Saves the shared product card. Price and cost are shown with two decimals; a new card
        // starts with cost 0.00.
        Form form = new Form(product == null ? "Новая карточка продукта" : "Карточка продукта");
        EditText name = form.field("Название в CRM, кассе и меню", product == null ? "" : product.optString("name"), false);
        EditText price = form.field("Цена, ₽", product == null ? "" : decimal2(product.optDouble("price")), true);
        String costText = product == null ? "0.00" : decimal2(product.optDouble("cost"));
        EditText cost = form.field("Себестоимость, ₽", costText, true);
        Spinner category = form.choice("Категория", new String[] {"Блюда", "Напитки", "Добавки"},
            product == null ? "Блюда" : product.optString("category", "Блюда"));
        Spinner active = form.choice("Доступность", new String[] {"Активен в кассе и меню", "Скрыт с кассы и меню"},
            product == null || product.optBoolean("active", true) ? "Активен в кассе и меню" : "Скрыт с кассы и меню");
        note(form.fields, "Сохранение меняет общую карточку CRM. Новое название и цена появятся в кассе и на сайте.");
        form.submit("/admin/api/products", () -> {
            // An unchanged cost keeps its full stored precision instead of the rounded text.
            Object costValue = product != null && value(cost).equals(costText) ? product.optDouble("cost") : value(cost);
            // Example: a stored cost of 12.345 is shown as "12.35"; if that text is left alone,
            // 12.345 is sent as a number, but any edit sends the typed text. New products send
            // null id and revision.
            return object("product_id", product == null ? JSONObject.NULL : product.getLong("id"),
                "expected_revision", product == null ? JSONObject.NULL : product.getString("revision"),
                "name", name.getText().toString().trim(), "price", value(price), "cost", costValue, "category", selected(category),
                "active", selected(active).startsWith("Активен"), "clear_image", false);
        });
    }

    private void movements(JSONObject item) {
        // Up to 250 movements, shown in a read-only form with type, quantity, time and any reason
        // or note.
        request(() -> get("/admin/api/warehouse/movements?item_id=" + item.getLong("id") + "&limit=250"), data -> {
            Form form = new Form("Движения · " + item.optString("name"));
            form.save.setVisibility(View.GONE);
            JSONArray rows = items(data);
            if (rows.length() == 0) note(form.fields, "Движений пока нет.");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                LinearLayout card = card(form.fields);
                card.addView(text(row.optString("movement_type", row.optString("kind", "Движение")) + " · " +
                    n(row.optDouble("quantity")), 14, 0xffcbe9ff, true), lp(-1, -2));
                note(card, row.optString("created_at"));
                String reason = row.optString("reason", row.optString("note", ""));
                if (!reason.isEmpty()) note(card, reason);
            }
        });
    }

    private JSONObject newRecipe() throws Exception {
        // Builds the starting data for a new recipe. Ingredients are made from goods and techcards
        // from ingredients; the new output starts in grams with a base of 1000 and no waste.
        boolean ingredients = "recipes".equals(stage);
        String outputCategory = ingredients ? "Ингредиенты" : "Полуфабрикаты";
        String inputCategory = "recipes".equals(stage) ? "Товар" : "Ингредиенты";
        JSONArray stock = new JSONArray();
        // Collects every page of warehouse items for the input category.
        for (int page = 1, pages = 1; page <= pages; page++) {
            // The loop runs at least once; pages is updated from each response, so it keeps
            // fetching until the last page reported by the server.
            JSONObject data = get("/admin/api/warehouse?category=" + Uri.encode(inputCategory) + "&page=" + page);
            JSONArray rows = items(data);
            for (int i = 0; i < rows.length(); i++) stock.put(rows.getJSONObject(i));
            pages = data.optInt("pages", 1);
        }
        return object("output", object("category", outputCategory, "name", "", "unit", "г"),
            "input_category", inputCategory, "inputs", stock, "rules", new JSONArray(),
            "base_quantity", 1000, "waste_percent", 0, "dynamic_sources", "recipes".equals(stage));
    }

    private void openRecipe(JSONObject item) {
        // A new recipe loads every input item first; an existing one is fetched by id. Both end in
        // the same form.
        request(() -> item == null ? newRecipe() : get("/admin/api/operations/recipe?id=" + item.getLong("id")), data -> recipeForm(data, item == null));
    }

    private void recipeForm(JSONObject data, boolean creating) throws Exception {
        JSONObject output = data.getJSONObject("output");
        // Edits name, unit, batch size, waste and the input list. Waste can be typed as a percent
        // or as grams, and each field updates the other.
        Form form = new Form(creating ? "Новая рецептура" : output.optString("name"));
        EditText name = form.field("Название", output.optString("name"), false);
        Spinner unit = form.choice("Единица выхода", new String[] {"г", "кг", "мл", "л", "шт", "порц", "уп"},
            output.optString("unit", "г"));
        EditText baseQuantity = form.field("Выход партии", n(data.optDouble("base_quantity", 1000)), true);
        EditText waste = form.field("Отход, %", n(data.optDouble("waste_percent")), true);
        EditText wasteAmount = form.field("Отход, г", "0", true);
        // Guards against the two waste fields updating each other in a loop.
        boolean[] wasteSync = new boolean[1];
        // The one-element array is a shared busy flag the sync methods set while writing, so the
        // write they cause does not bounce back.
        Runnable syncWasteAmount = () -> updateWasteGrams(wasteSync, unit, baseQuantity, waste, wasteAmount);
        watch(baseQuantity, syncWasteAmount);
        watch(waste, syncWasteAmount);
        watch(wasteAmount, () -> updateWastePercent(wasteSync, unit, baseQuantity, wasteAmount, waste));
        unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                syncWasteAmount.run();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Fills the grams field once from the stored percent.
        syncWasteAmount.run();
        // Stock-based distribution applies only to ingredient outputs; for other outputs the
        // checkbox is hidden and unchecked.
        boolean ingredientsOutput = "Ингредиенты".equals(output.optString("category"));
        CheckBox dynamic = new CheckBox(this);
        dynamic.setText("Распределять товары по остаткам");
        dynamic.setTextColor(0xffcbe9ff);
        dynamic.setTextSize(12);
        dynamic.setChecked(ingredientsOutput && data.optBoolean("dynamic_sources"));
        dynamic.setVisibility(ingredientsOutput ? View.VISIBLE : View.GONE);
        form.fields.addView(dynamic, gap(lp(-1, -2), 14));
        note(form.fields, "В составе: " + data.optString("input_category"));
        EditText search = form.field("Поиск состава", "", false);
        JSONArray inputs = data.getJSONArray("inputs");
        JSONArray rules = data.getJSONArray("rules");
        // Existing rules map input item id to quantity text; inputs with a rule start ticked and
        // prefilled.
        Map<Long, String> amounts = new LinkedHashMap<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            amounts.put(rule.getLong("input_item_id"), n(rule.optDouble("input_quantity")));
        }
        ArrayList<Source> sources = new ArrayList<>();
        for (int i = 0; i < inputs.length(); i++) {
            JSONObject input = inputs.getJSONObject(i);
            sources.add(new Source(form, input, amounts.getOrDefault(input.getLong("id"), ""),
                amounts.containsKey(input.getLong("id")), dynamic.isChecked()));
        }
        // Searching hides input rows whose name does not contain the text.
        watch(search, () -> {
            String query = search.getText().toString().toLowerCase(Locale.ROOT);
            for (Source source : sources) source.row.setVisibility(
                source.item.optString("name").toLowerCase(Locale.ROOT).contains(query) ? View.VISIBLE : View.GONE);
        });
        // Turning on distribution locks every amount field. Each row's check listener is replaced
        // so later ticks also respect the current checkbox state.
        dynamic.setOnCheckedChangeListener((button, checked) -> {
            for (Source source : sources) {
                source.amount.setEnabled(source.check.isChecked() && !checked);
                source.check.setOnCheckedChangeListener((checkButton, ticked) -> source.amount.setEnabled(ticked && !dynamic.isChecked()));
            }
        });
        form.submit(() -> {
            // Only ticked inputs are sent; with distribution on, their quantity is 0 and the
            // server decides the split. At least one input is required.
            JSONArray items = new JSONArray();
            for (Source source : sources) if (source.check.isChecked())
                items.put(object("input_item_id", source.item.getLong("id"),
                    "input_quantity", dynamic.isChecked() ? 0 : value(source.amount)));
            if (items.length() == 0) throw new Exception("Выберите хотя бы одну позицию состава.");
            String action = creating ? "create_recipe" : "save_recipe";
            JSONObject payload = object("action", action, "name", name.getText().toString().trim(), "category",
                output.getString("category"), "unit", selected(unit), "base_quantity", value(baseQuantity),
                "waste_percent", value(waste), "dynamic_sources", dynamic.isChecked(), "items", items);
            // Edits add the output id and revision; creation sends neither.
            if (!creating) {
                payload.put("output_item_id", output.getLong("id"));
                payload.put("revision", data.getString("revision"));
            }
            return payload;
        });
    }

    void updateWasteGrams(
        boolean[] busy, Spinner unit, EditText baseQuantity, EditText waste, EditText wasteAmount
    ) {
        if (busy[0]) return;
        try {
            // Converts the batch to grams (kilograms × 1000, grams × 1) and treats waste as a
            // share of the raw amount: grams = base × p / (100 − p). Example: 1000 g at 10% gives
            // 111.111 g. Other units give factor 0 and disable the grams field.
            double factor = "кг".equals(selected(unit)) ? 1000.0 : "г".equals(selected(unit)) ? 1.0 : 0.0;
            double base = Double.parseDouble(value(baseQuantity)) * factor;
            double percent = Double.parseDouble(value(waste));
            busy[0] = true;
            wasteAmount.setEnabled(factor > 0);
            // Percent must be in [0, 100) so the divisor stays positive.
            if (factor > 0 && base > 0 && percent >= 0 && percent < 100) {
                wasteAmount.setText(n(base * percent / (100 - percent)));
            }
        } catch (Exception ignored) {
        } finally {
            // The flag is cleared in finally, so a parse error cannot leave syncing stuck.
            busy[0] = false;
        }
    }

    void updateWastePercent(
        boolean[] busy, Spinner unit, EditText baseQuantity, EditText wasteAmount, EditText waste
    ) {
        if (busy[0]) return;
        try {
            // Inverse of updateWasteGrams: percent = amount / (base + amount) × 100. Example:
            // 111.111 g on 1000 g gives 10%. Nothing is written unless the base is positive and
            // the amount is not negative.
            double factor = "кг".equals(selected(unit)) ? 1000.0 : "г".equals(selected(unit)) ? 1.0 : 0.0;
            double base = Double.parseDouble(value(baseQuantity)) * factor;
            double amount = Double.parseDouble(value(wasteAmount));
            if (base > 0 && amount >= 0) {
                busy[0] = true;
                waste.setText(n(amount / (base + amount) * 100));
            }
        } catch (Exception ignored) {
        } finally {
            busy[0] = false;
        }
    }

    private void watch(EditText input, Runnable action) {
        // Runs the action on every text change, including changes made by setText, which is why
        // the waste fields need their busy flag.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { action.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    private void openProduct(JSONObject product) {
        // Edits which techcards make up one sale of a product, keyed by warehouse item id; at
        // least one must be ticked.
        request(() -> get("/admin/api/operations/product?id=" + product.getLong("id")), data -> {
            Form form = new Form("Состав · " + product.optString("name"));
            note(form.fields, "Полуфабрикаты на одну продажу");
            ArrayList<Source> sources = new ArrayList<>();
            Map<Long, String> amounts = new LinkedHashMap<>();
            JSONArray rules = data.getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                amounts.put(rule.getLong("warehouse_item_id"), n(rule.optDouble("quantity")));
            }
            JSONArray inputs = data.getJSONArray("inputs");
            for (int i = 0; i < inputs.length(); i++) {
                JSONObject input = inputs.getJSONObject(i);
                sources.add(new Source(form, input, amounts.getOrDefault(input.getLong("id"), ""),
                    amounts.containsKey(input.getLong("id")), false));
            }
            form.submit(() -> {
                JSONArray items = new JSONArray();
                for (Source source : sources) if (source.check.isChecked())
                    items.put(object("warehouse_item_id", source.item.getLong("id"), "quantity", value(source.amount)));
                if (items.length() == 0) throw new Exception("Выберите полуфабрикаты для продукта.");
                return object("action", "save_product_recipe", "product_id", product.getLong("id"),
                    "revision", data.getString("revision"), "items", items);
            });
        });
    }

    private void produce(JSONObject recipe) {
        // Loads the recipe for its revision and default batch size, then posts a produce request
        // with the chosen output quantity.
        request(() -> get("/admin/api/operations/recipe?id=" + recipe.getLong("id")), data -> {
            Form form = new Form("Выпуск · " + recipe.optString("name"));
            note(form.fields, "CRM проверит наличие сырья и пересчитает списание перед выпуском.");
            EditText quantity = form.field("Количество выхода, " + recipe.optString("unit"),
                n(data.optDouble("base_quantity")), true);
            form.submit(() -> object("action", "produce", "output_item_id", recipe.getLong("id"),
                "revision", data.getString("revision"), "quantity", value(quantity)));
        });
    }

    private void cancelProduction(JSONObject production) {
        // Confirms first; the form that sends the cancel request opens only after the user agrees.
        new AlertDialog.Builder(this).setTitle("Отменить выпуск №" + production.optLong("id") + "?")
            .setMessage("CRM проверит запас результата и запишет обратные движения.")
            .setNegativeButton("Отмена", null).setPositiveButton("Продолжить", (dialog, which) -> {
                Form form = new Form("Отмена выпуска");
                note(form.fields, production.optString("output_name"));
                form.submit(() -> object("action", "cancel_production", "production_id",
                    production.getLong("id"), "revision", production.getString("revision")));
            }).show();
    }

    private void editSchedule(JSONObject row, JSONObject shift) {
        // Edits one employee day. Planned and actual hours may be left empty to send null, and
        // payment is sent as the day's total.
        Form form = new Form(row.optString("name") + " · " + shift.optString("date"));
        EditText plan = form.field("Плановые часы", shift.isNull("planned_value") ? "" : n(shift.optDouble("planned_value")), true);
        EditText actual = form.field("Фактически отработано, часов", shift.isNull("actual_value") ? "" : n(shift.optDouble("actual_value")), true);
        EditText paid = form.field("Выплачено за день, ₽", decimal2(shift.optDouble("paid")), true);
        // Dates after today lock actual hours and leave them out of the request, so the server
        // keeps whatever it has.
        boolean future = shift.optString("date").compareTo(scheduleToday) > 0;
        if (future) actual.setEnabled(false);
        note(form.fields, "Выплата задаётся итоговой суммой за дату. Изменение сохранится в общей базе CRM.");
        form.submit("/admin/api/schedule", () -> {
            JSONObject body = object("employee_id", row.getLong("id"), "date", shift.getString("date"),
                    "expected_revision", shift.getString("revision"),
                    "planned_hours", value(plan).isEmpty() ? JSONObject.NULL : value(plan), "paid", value(paid));
            if (!future) body.put("actual_hours", value(actual).isEmpty() ? JSONObject.NULL : value(actual));
            return body;
        });
    }
    /**
     * Ignores moves past either end, scrolls to the top and reloads the customer list for the new
     * page.
     */
    private void changeCustomerPage(int offset) { int page = customerPage + offset; if (page < 1 || page > customerPages) return; customerPage = page; if (contentScroll != null) contentScroll.smoothScrollTo(0, 0); load(); }
    /**
     * Loads one customer with one page of receipts, then shows the dialog.
     */
    private void openCustomerDetail(long id, int ordersPage) { request(() -> get("/admin/api/customers?id=" + id + "&orders_page=" + ordersPage), detail -> showCustomerDetail(detail, id)); }

    void openPreviousOrdersPage(Dialog dialog, long id, int page, View unused) { dialog.dismiss(); openCustomerDetail(id, page - 1); }
    void openNextOrdersPage(Dialog dialog, long id, int page, View unused) { dialog.dismiss(); openCustomerDetail(id, page + 1); }
    private String deltaLabel(JSONObject change, boolean money) {
        // Arrow, absolute change and percent. Example: a money delta of 250 with percent 12.5
        // reads "↑ +250,00 ₽ (+12.5%)"; a null percent reads " · нет базы".
        if (change == null) return "нет данных";
        double delta = change.optDouble("delta");
        String amount = money ? money(Math.abs(delta)) : n(Math.abs(delta));
        String prefix = delta > 0 ? "↑ +" : delta < 0 ? "↓ −" : "→ ";
        String base = change.isNull("percent") ? " · нет базы" : " (" + (change.optDouble("percent") > 0 ? "+" : "") + n(change.optDouble("percent")) + "%)";
        return prefix + amount + base;
    }

    private void shareReport() {
        // Does nothing before analytics has loaded. Builds semicolon-separated rows of date,
        // revenue, net revenue and receipts; doubles use Java's default text, so 1500 appears as
        // 1500.0.
        if (report == null) return;
        StringBuilder text = new StringBuilder("Дата;Выручка;После учтённых затрат;Чеки\n");
        JSONArray daily = report.optJSONArray("daily");
        if (daily != null) for (int i = 0; i < daily.length(); i++) {
            JSONObject day = daily.optJSONObject(i);
            if (day != null) text.append(day.optString("date")).append(';').append(day.optDouble("revenue")).append(';')
                    .append(day.optDouble("net_revenue")).append(';').append(day.optInt("receipts")).append('\n');
        }
        Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "ONIX · отчёт " + from + " — " + to);
        share.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(share, "Поделиться CSV"));
    }
    @Override protected void onDestroy() {
        // closed is set first, so callbacks that still run return early; generation is bumped so
        // pending loads drop; shutdownNow interrupts running workers.
        closed = true;
        if (menuDialog != null) menuDialog.dismiss();
        generation++;
        main.removeCallbacksAndMessages(null);
        reads.shutdownNow();
        writes.shutdownNow();
        backgroundLoads.shutdownNow();
        super.onDestroy();
    }

    private void scheduleCellMargins(GridLayout.LayoutParams params) {
// A 1dp right and bottom margin lets the grid background show through as lines between cells.
int gap = dp(1);
params.setMargins(0, 0, gap, gap);
    }
    private GradientDrawable scheduleCellSurface(int color) {
GradientDrawable surface = new GradientDrawable();
surface.setColor(color);
return surface;
    }
    private void scheduleGridSurface(GridLayout grid) {
grid.setBackgroundColor(0xff10212e);
    }
    private void sectionNavigation() {
        // Tabs are added only for permitted sections; the "more" tab has no permission and opens
        // the side menu.
        navigationLinks.removeAllViews(); navigationLinks.setVisibility(View.VISIBLE);
        LinearLayout options = row();
        siteNavTab(options, "home", "Главная", "home", "analyticsView");
        siteNavTab(options, "analytics", "Аналитика", "chart", "analyticsView");
        siteNavTab(options, "outgoings", "Расходы", "wallet", "analyticsView");
        siteNavTab(options, "procurement", "Заявки", "truck", "operationsView");
        siteNavTab(options, "schedule", "График", "calendar", "scheduleView");
        siteNavTab(options, "warehouse", "Склад", "cube", "warehouseView");
        siteNavTab(options, "operations", "Операции", "receipt", "operationsView");
        siteNavTab(options, "customers", "Клиенты", "users", "customersView");
        siteNavTab(options, "bot-menu", "Telegram", "book", "operationsView");
        siteNavTab(options, "loyalty", "Лояльность", "book", "operationsView");
        siteNavTab(options, "more", "Ещё", "gear", "");
        HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(options); scroll.addOnLayoutChangeListener(new SiteNavReveal(options));
        navigationLinks.addView(scroll, lp(-1, 42));
    }
    private void siteAnalyticsCosts(JSONObject money) {
// Cost tiles for analytics; a null value shows a dash instead of zero.
LinearLayout primary = row();
homeMetric(primary, "Учтённые затраты", siteReportMoney(money, "payouts"), 0xffcbe9ff);
homeMetric(primary, "Закупки", siteReportMoney(money, "purchases"), 0xffcbe9ff);
list.addView(primary, gap(lp(-1, -2), 6));
LinearLayout staff = row();
homeMetric(staff, "ФОТ начислено", siteReportMoney(money, "payroll_accrual"), 0xffcbe9ff);
homeMetric(staff, "Выплачено сотрудникам", siteReportMoney(money, "employee_payouts"), 0xffcbe9ff);
list.addView(staff, gap(lp(-1, -2), 6));
    }
    private LinearLayout siteBotCard(LinearLayout grid) {
// Panel with tighter padding, used for single-column bot cards.
LinearLayout card = card(grid);
pad(card, 8);
return card;
    }
    // On wider screens cards go two per row; an odd card takes the place of the spacer left beside the even one.
    private LinearLayout siteBotGridCard(LinearLayout grid, int index, boolean first) {
// Loyalty passes true as first and gets one card per row; screens 350dp wide or narrower also get
// one column. Otherwise card 0 creates a row with a spacer, card 1 takes the spacer's place, card
// 2 starts a new row, and so on.
if (first || getResources().getConfiguration().screenWidthDp <= 350) return siteBotCard(grid);
LinearLayout band;
if ((index & 1) == 0) {
    band = row();
    grid.addView(band, gap(lp(-1, -2), 6));
} else {
    // An odd card reuses the row its even neighbour created and removes that row's spacer at index
    // 1.
    band = (LinearLayout) grid.getChildAt(grid.getChildCount() - 1);
    band.removeViewAt(1);
}
LinearLayout card = col();
GradientDrawable surface = shape(0xff050c13, false);
surface.setStroke(dp(1), 0xff122b3b);
card.setBackground(surface);
pad(card, 8);
siteBotWeighted(band, card);
if ((index & 1) == 0) {
    View spacer = new View(this);
    siteBotWeighted(band, spacer);
}
return card;
    }
    private void siteBotImageView(FrameLayout holder, JSONObject bot) {
// The thumbnail loads its image through SiteBotThumb when attached and opens the full photo on
// tap.
ImageView photo = new ImageView(this);
photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
photo.setContentDescription("Открыть фотографию");
photo.setOnClickListener(ignored -> viewBotImage(bot));
String path = siteBotImagePath(bot);
photo.addOnAttachStateChangeListener(new SiteBotThumb(this, photo, path));
holder.addView(photo, new FrameLayout.LayoutParams(-1, -1));
    }
    private void siteBotPrice(LinearLayout parent, String label, String value, int color) {
siteOrderText(parent, label, 11, 0xff7197b2);
siteOrderText(parent, value, 19, 0xff45cfff);
    }

    private void siteBotThumbnail(LinearLayout card, JSONObject bot) {
// The placeholder text sits under the image, so it stays visible until a thumbnail covers it;
// items without images get only the placeholder.
FrameLayout holder = new FrameLayout(this);
holder.setBackgroundColor(0xff050b10);
boolean hasImage = bot.optBoolean("has_image");
TextView label = text(hasImage ? "Фото" : "Без фото", 11, 0xff7197b2, false);
label.setGravity(Gravity.CENTER);
holder.addView(label, new FrameLayout.LayoutParams(-1, -1));
card.addView(holder, lp(-1, 95));
if (hasImage) siteBotImageView(holder, bot);
    }
    private void siteBotWeighted(LinearLayout parent, View view) {
// Equal-weight child that fills the row's height, with 6dp between children.
LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
if (parent.getChildCount() > 0) params.leftMargin = dp(6);
parent.addView(view, params);
    }

private void siteCustomerCard(JSONObject customer) {
// Customer card with initials, code or #id, phone, bonus balance, receipt count and spend; tapping
// it opens the detail dialog.
LinearLayout card = card(list);
LinearLayout top = row();
card.addView(top, lp(-1, -2));
String name = customer.optString("name");
TextView initials = text(siteCustomerInitials(name), 11, 0xff78a7c8, true);
initials.setGravity(Gravity.CENTER);
initials.setBackground(shape(0xff071e30, false));
top.addView(initials, lp(30, 30));
LinearLayout head = col();
siteWeighted(top, head, 1);
head.setPadding(dp(8), 0, 0, 0);
head.addView(text(name, 14, 0xffcbe9ff, true), lp(-1, -2));
String code = customer.optString("customer_code");
if (code.isEmpty()) code = "#" + customer.optString("id");
siteOrderText(head, code + (customer.optBoolean("active", true) ? " · Активный клиент" : " · Архив"), 11, 0xff87a7bb);
String phone = customer.optString("phone");
siteOrderText(card, phone.isEmpty() ? "Телефон не указан" : phone, 11, 0xff87a7bb);
siteCustomerDivider(card);
LinearLayout bottom = row();
card.addView(bottom, lp(-1, -2));
LinearLayout money = col();
siteWeighted(bottom, money, 1);
siteOrderText(money, "Бонусный баланс", 10, 0xff7197b2);
siteOrderText(money, money(customer.optDouble("bonus_balance")), 16, 0xff45cfff);
LinearLayout orders = col();
siteWeighted(bottom, orders, 1);
siteOrderText(orders, "По сохранённым чекам", 10, 0xff7197b2);
siteOrderText(orders, customer.optInt("orders") + " · " + money(customer.optDouble("spent")), 16, 0xffcbe9ff);
LinearLayout last = row();
card.addView(last, lp(-1, -2));
siteWeighted(last, text("Последний чек: " + siteProcurementDate(customer.optString("last_order")), 11, 0xff87a7bb, false), 1);
siteOrderText(last, "Открыть →", 11, 0xff87a7bb);
// The id is parsed on tap; an id that is not a number shows a toast instead of a request.
String id = customer.optString("id");
card.setOnClickListener(ignored -> {
try {
openCustomerDetail(Long.parseLong(id), 1);
} catch (Exception error) {
Toast.makeText(this, "Не удалось открыть карточку клиента", Toast.LENGTH_SHORT).show();
}
});
card.setFocusable(true);
    }
    private void siteCustomerDetailMetrics(LinearLayout parent, JSONObject customer) {
LinearLayout metrics = row();
siteCustomerDetailMetric(metrics, "Бонусный баланс", money(customer.optDouble("bonus_balance")), 0xff45cfff);
siteCustomerDetailMetric(metrics, "Чеков в CRM", String.valueOf(customer.optInt("orders")), 0xffcbe9ff);
siteCustomerDetailMetric(metrics, "Сумма по чекам", money(customer.optDouble("spent")), 0xffcbe9ff);
parent.addView(metrics, lp(-1, -2));
    }
    private void siteCustomerDivider(LinearLayout parent) {
View divider = new View(this);
divider.setBackgroundColor(0xff10212e);
LinearLayout.LayoutParams params = gap(lp(-1, 1), 6); params.bottomMargin = dp(6);
parent.addView(divider, params);
    }
    private String siteCustomerInitials(String name) {
// Keeps the first character of the first two words, upper-cased: "anna petrova" gives "AP", a
// single word gives one letter. An empty or whitespace-only name does not match and passes through
// unchanged.
return name.replaceFirst("^\\s*(\\S)\\S*(?:\\s+(\\S)\\S*)?.*$", "$1$2").toUpperCase(Locale.ROOT);
    }
    private void siteCustomerToolbar() {
// Status filter dropdown and a refresh button; the dropdown label follows customerStatus.
siteOrderText(filters, "Статус", 11, 0xff7197b2);
LinearLayout actions = row();
String label = "active".equals(customerStatus) ? "Активные" : "inactive".equals(customerStatus) ? "Архив" : "Все";
Button filter = button(label + "  ▾", new SiteCustomerFilter(this));
siteToolbarButton(filter);
siteWeighted(actions, filter, 1);
Button refresh = button("Обновить", view -> load());
siteToolbarButton(refresh);
LinearLayout.LayoutParams params = lp(-2, 40); params.leftMargin = dp(7);
actions.addView(refresh, params);
filters.addView(actions, lp(-1, 40));
    }

    private void siteGroupStripe(final LinearLayout row, final String group) {
        // Known product groups get fixed colours, and anything else gets a neutral default.
        final int color;
        if ("Мясо и птица".equals(group)) color = 0xffd94a4a;
        else if ("Рыба и морепродукты".equals(group)) color = 0xff3b82f6;
        else if ("Морепродукты".equals(group)) color = 0xff3b82f6;
        else if ("Овощи и зелень".equals(group)) color = 0xff2fbf5f;
        else if ("Фрукты".equals(group)) color = 0xffe86ba8;
        else if ("Иное".equals(group)) color = 0xffe86ba8;
        else if ("Необычное".equals(group)) color = 0xffe86ba8;
        else if ("Сыры и молочные".equals(group)) color = 0xffd9c68b;
        else if ("Соусы и заправки".equals(group)) color = 0xff8a5cff;
        else if ("Гарниры и лаваш".equals(group)) color = 0xffd9a441;
        else if ("Упаковка".equals(group)) color = 0xff58b7e8;
        else if ("Бумажная продукция".equals(group)) color = 0xff9dafc2;
        else if ("Перчатки и расходники".equals(group)) color = 0xff8e9eac;
        else if ("Уборка".equals(group)) color = 0xff80b5ab;
        else color = 0xff6f8599;
        final ColorDrawable stripe = new ColorDrawable(color);
        // Stacks a 2dp left stripe over the row's current background, so it must run after
        // siteListRow has set that background.
        final LayerDrawable layers = new LayerDrawable(
            new Drawable[]{row.getBackground(), stripe}
        );
        layers.setLayerWidth(1, dp(2));
        layers.setLayerGravity(1, Gravity.LEFT | Gravity.FILL_VERTICAL);
        row.setBackground(layers);
    }

    private LinearLayout siteListRow(final LinearLayout parent) {
        // Flat row with a 1dp divider drawn at the bottom by a second layer, added with a 2dp gap.
        final LinearLayout row = col();
        pad(row, 9);
        final GradientDrawable base = new GradientDrawable();
        base.setColor(0xff050c13);
        final GradientDrawable divider = new GradientDrawable();
        divider.setColor(0xff10212e);
        final LayerDrawable layers = new LayerDrawable(new Drawable[]{base, divider});
        layers.setLayerHeight(1, dp(1));
        layers.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        row.setBackground(layers);
        parent.addView(row, gap(lp(-1, -2), 2));
        return row;
    }

    private void siteNavIcon(final TextView tab, final String key, final boolean active) {
        try {
            // Loads the on or off icon from assets at 16dp; a missing asset leaves the tab as text
            // only.
            final String path = "onix-site-nav/" + key + (active ? "_on.png" : "_off.png");
            final InputStream input = getAssets().open(path);
            final Drawable drawable = Drawable.createFromStream(input, null);
            input.close();
            if (drawable != null) {
                final int size = dp(16);
                drawable.setBounds(0, 0, size, size);
                tab.setCompoundDrawables(drawable, null, null, null);
                tab.setCompoundDrawablePadding(dp(6));
            }
        } catch (final Exception ignored) {
        }
    }

    private Drawable siteNavSurface(final boolean active) {
        // Inactive tabs are transparent, so they show the bar behind them.
        if (!active) return new ColorDrawable(Color.TRANSPARENT);
        // The active tab uses the same bottom gradient and 2dp blue rule as selectPill.
        final GradientDrawable ramp = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{
                0xff071a30, 0xff07182d, 0xff07172a, 0xff061628,
                0xff061525, 0xff061423, 0xff061321, 0xff06121f,
                0xff06111e, 0xff06101c, 0xff060f1a, 0xff060e18,
                0xff050d17, 0xff050c15, 0xff050c13, 0xff050b12,
                0xff050a10
            }
        );
        final ColorDrawable rule = new ColorDrawable(0xff168cff);
        final LayerDrawable surface = new LayerDrawable(new Drawable[]{ramp, rule});
        surface.setLayerHeight(1, dp(2));
        surface.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        return surface;
    }

    private void siteNavTab(final LinearLayout tabs, final String key,
                            final String label, final String icon, final String permission) {
        // An empty permission means the tab is always shown.
        if (!permission.isEmpty() && !can(permission)) return;
        final boolean active = key.equals(section);
        final TextView tab = text(label, 12, active ? 0xff45cfff : 0xff7197b2, false);
        tab.setGravity(Gravity.CENTER);
        final int spacing = dp(12);
        tab.setPadding(spacing, 0, spacing, 0);
        tab.setSelected(active);
        tab.setBackground(siteNavSurface(active));
        siteNavIcon(tab, icon, active);
        tab.setSingleLine(true);
        tab.setOnClickListener(view -> {
            if ("more".equals(key)) showApplicationMenu();
            else switchSection(key);
        });
        tabs.addView(tab, lp(-2, 42));
    }

    private void siteOrderCard(final LinearLayout parent, final JSONObject order) {
        // Order row with number, status badge, date, shift, responsible person and amount; tapping
        // opens the detail form.
        final LinearLayout frame = siteListRow(parent);
        frame.setPadding(dp(12), dp(9), dp(12), dp(9));
        final LinearLayout header = row();
        frame.addView(header, lp(-1, -2));
        siteWeighted(header, text("№ " + order.optString("id"), 13, 0xffcbe9ff, true), 1);
        siteOrderStatus(header, order.optString("status"));
        final LinearLayout body = row();
        frame.addView(body, lp(-1, -2));
        final LinearLayout rail = col();
        siteWeighted(body, rail, 3);
        final LinearLayout totals = col();
        siteWeighted(body, totals, 2);
        totals.setGravity(Gravity.RIGHT);
        body.setPadding(0, dp(4), 0, 0);
        siteOrderText(rail, siteProcurementDate(order.optString("created_at")), 11, 0xff87a7bb);
        siteOrderText(rail, "Смена " + order.optString("shift_no", "—"), 11, 0xff87a7bb);
        siteOrderText(rail, "Ответственный: "
            + order.optString("responsible_name", "Не указан"), 11, 0xff87a7bb);
        // Without a full total the large text says the amount is not given and the small line
        // shows the known part.
        if (order.isNull("total_amount")) {
            siteOrderText(totals, "Не указана", 19, 0xff45cfff);
            siteOrderText(totals, procurementAmount(order), 11, 0xff87a7bb);
        } else {
            siteOrderText(totals, procurementAmount(order), 19, 0xff45cfff);
            siteOrderText(totals, "Итого по " + order.optString("line_count")
                + " позициям", 11, 0xff87a7bb);
        }
        final long id = order.optLong("id");
        frame.setOnClickListener(view -> openProcurement(id));
        SitePurchaseProgress.appendOrder(this, frame, order);
    }

    private void siteOrderStatus(final LinearLayout parent, final String status) {
        // Badge colours for the known statuses; any other status gets the default pair.
        final int textColor, stroke;
        if ("В работе".equals(status)) {
            textColor = 0xffb9e8ff;
            stroke = 0xff5288a7;
        } else if ("Выполнена".equals(status)) {
            textColor = 0xff9addc9;
            stroke = 0xff3b725e;
        } else if ("Отменена".equals(status)) {
            textColor = 0xfff6abb7;
            stroke = 0xff794551;
        } else {
            textColor = 0xffbfe3f4;
            stroke = 0xff44667b;
        }
        final TextView badge = text(status, 10, textColor, false);
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        final GradientDrawable shape = shape(0x00000000, false);
        shape.setStroke(dp(1), stroke);
        badge.setBackground(shape);
        parent.addView(badge, lp(-2, -2));
    }

    private void siteOrderSummary(final LinearLayout parent, final JSONObject order) {
        final LinearLayout frame = siteListRow(parent);
        final LinearLayout headers = row();
        final LinearLayout left = col();
        siteWeighted(headers, left, 1);
        // Without a total only the known part of the amount can be shown.
        final boolean partial = order.isNull("total_amount");
        // The summary shows the known part when the total is null.
        final String key = partial ? "known_amount" : "total_amount";
        final String label = partial ? "Известная часть" : "Итого";
        siteOrderText(left, label, 12, 0xff87a7bb);
        siteOrderText(headers, money(order.optDouble(key)), 22, 0xff45cfff);
        frame.addView(headers, lp(-1, -2));
    }

    private void siteOrderText(final LinearLayout parent, final String value,
                               final int size, final int color) {
        parent.addView(text(value, size, color, false), lp(-2, -2));
    }

    private Drawable sitePanel() {
        // Dark panel with a 1dp border and a lighter 1dp top edge layered on it.
        final GradientDrawable border = shape(0xff050c13, false);
        border.setStroke(dp(1), 0xff122b3b);
        final GradientDrawable top = new GradientDrawable();
        top.setColor(0xff24506a);
        final LayerDrawable panel = new LayerDrawable(new Drawable[]{border, top});
        panel.setLayerHeight(1, dp(1));
        panel.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
        return panel;
    }

    private void siteProcurementCell(final LinearLayout column, final String title,
                                     final String value) {
        siteOrderText(column, title, 9, 0xff89a4b6);
        siteOrderText(column, value, 11, 0xffcbe9ff);
    }

    private String siteProcurementDate(final String value) {
        // Example: "YYYY-MM-DDTHH:MM:SS" becomes "DD.MM.YYYY · HH:MM", and a bare "YYYY-MM-DD"
        // becomes "DD.MM.YYYY". Text matching neither pattern is returned as it is, and empty text
        // gives a fallback label.
        if (value.isEmpty()) return "Дата не указана";
        return value
            .replaceFirst("^([0-9]{4})-([0-9]{2})-([0-9]{2})[T ]([0-9]{2}):([0-9]{2}).*$",
                "$3.$2.$1 · $4:$5")
            .replaceFirst("^([0-9]{4})-([0-9]{2})-([0-9]{2})$", "$3.$2.$1");
    }

    private void siteProcurementProgress(final LinearLayout parent, final JSONObject line,
                                         final JSONObject order, final Form form) {
        // Purchase progress for one line, editable only with operationsEdit; it gets the form's
        // dialog.
        SitePurchaseProgress.append(this, parent, line, order, form.dialog, can("operationsEdit"));
    }

    private void siteProcurementToolbar() {
        // Procurement status dropdown labelled with the current status, or "Все" when empty, and a
        // refresh button.
        siteOrderText(filters, "Статус", 11, 0xff7197b2);
        final LinearLayout row = row();
        final Button filter = button((procurementStatus.isEmpty() ? "Все"
            : procurementStatus) + "  ▾", new SiteProcurementFilter(this));
        siteToolbarButton(filter);
        siteWeighted(row, filter, 1);
        final Button refresh = button("Обновить", view -> load());
        siteToolbarButton(refresh);
        final LinearLayout.LayoutParams spacing = lp(-2, 40);
        spacing.leftMargin = dp(7);
        row.addView(refresh, spacing);
        filters.addView(row, lp(-1, 40));
    }

    private void siteProcurementValues(final LinearLayout parent, final String quantity,
                                       final String price, final String total) {
        final LinearLayout grid = row();
        final LinearLayout quantityColumn = col();
        siteWeighted(grid, quantityColumn, 1);
        siteProcurementCell(quantityColumn, "Количество", quantity);
        final LinearLayout priceColumn = col();
        siteWeighted(grid, priceColumn, 1);
        siteProcurementCell(priceColumn, "Цена", price);
        final LinearLayout totalColumn = col();
        siteWeighted(grid, totalColumn, 1);
        siteProcurementCell(totalColumn, "Сумма", total);
        parent.addView(grid, lp(-1, -2));
    }
    private void siteReportDivider(final LinearLayout parent) {
        final View divider = new View(this);
        divider.setBackgroundColor(0xff10212e);
        LinearLayout.LayoutParams rule = gap(lp(-1, 1), 0);
        rule.bottomMargin = dp(0);
        parent.addView(divider, rule);
    }

    private String siteReportMoney(final JSONObject data, final String key) {
        return data.isNull(key) ? "—" : money(data.optDouble(key));
    }

    private void siteToolbarButton(final Button control) {
        // Both the TextView and the View minimum height are set, because each one enforces its own
        // minimum.
        control.setTextSize(12);
        control.setTextColor(0xffacd7f4);
        control.setMinHeight(dp(40));
        control.setMinimumHeight(dp(40));
        control.setPadding(dp(8), 0, dp(8), 0);
    }

    private void siteWarehouseAction(final LinearLayout parent, final String label,
                                     final View.OnClickListener action) {
        final Button control = button(label, action);
        siteToolbarButton(control);
        control.setTextSize(11);
        parent.addView(control, lp(-2, 40));
    }

    private void siteWarehouseActions(final LinearLayout wrap, final LinearLayout actions) {
        // Moves the buttons into rows of two with equal weight: three actions become one row of
        // two and one of one.
        while (actions.getChildCount() > 0) {
            final LinearLayout pair = row();
            for (int index = 0; actions.getChildCount() > 0 && index < 2; index++) {
                final View action = actions.getChildAt(0);
                actions.removeViewAt(0);
                siteWeighted(pair, action, 1);
            }
            wrap.addView(pair, gap(lp(-1, 40), 4));
        }
    }

    private void siteWarehouseIdentity(final LinearLayout parent, final JSONObject item,
                                       final String title) {
        final LinearLayout split = row();
        parent.addView(split, lp(-1, -2));
        final LinearLayout names = col();
        siteWeighted(split, names, 3);
        final LinearLayout stock = col();
        siteWeighted(split, stock, 2);
        stock.setGravity(Gravity.RIGHT);
        names.addView(text(title, 13, 0xffcbe9ff, true),
            lp(-1, -2));
        siteOrderText(names, item.optString("category"), 10, 0xff7197b2);
        final String supplier = item.optString("supplier");
        final String subcategory = item.optString("subcategory");
        // Supplier and subcategory are joined with " · " when both exist, and a placeholder is
        // shown when neither does.
        final String meta = supplier.isEmpty() ? subcategory
            : subcategory.isEmpty() ? supplier : supplier + " · " + subcategory;
        siteOrderText(names, meta.isEmpty() ? "Без поставщика / подкатегории" : meta,
            11, 0xff87a7bb);
        stock.addView(text(qty(item), 16, 0xffcbe9ff, true), lp(-2, -2));
        // Stock state label and colour; unknown states ask the user to check the stock.
        final String state = item.optString("stock_state");
        final String stockLabel;
        final int stockColor;
        if ("negative".equals(state)) {
            stockLabel = "Отрицательный остаток";
            stockColor = 0xffee9ca9;
        } else if ("empty".equals(state)) {
            stockLabel = "Нет в наличии";
            stockColor = 0xffee9ca9;
        } else if ("low".equals(state)) {
            stockLabel = "Заканчивается";
            stockColor = 0xffe6b36f;
        } else if ("available".equals(state)) {
            stockLabel = "Есть в наличии";
            stockColor = 0xff7bcaaa;
        } else {
            stockLabel = "Проверьте остаток";
            stockColor = 0xff87a7bb;
        }
        siteOrderText(stock, stockLabel, 11, stockColor);
        // The minimum line is shown only when a positive minimum is set.
        final double minimum = item.optDouble("min_quantity", 0);
        if (minimum > 0) {
            siteOrderText(stock, "Минимум " + n(minimum) + " "
                + item.optString("unit"), 10, 0xff87a7bb);
        }
    }

    private void siteWarehouseMetrics(final JSONObject summary) {
        final LinearLayout top = row();
        siteWarehouseMetric(top, "Позиций", String.valueOf(summary.optInt("items")),
            0xffcbe9ff);
        siteWarehouseMetric(top, "Ниже минимума", String.valueOf(summary.optInt("low")),
            0xffe6b36f);
        list.addView(top, gap(lp(-1, -2), 8));
        final LinearLayout bottom = row();
        siteWarehouseMetric(bottom, "Отрицательные", String.valueOf(summary.optInt("negative")),
            0xffee9ca9);
        siteWarehouseMetric(bottom, "Стоимость склада", money(summary.optDouble("value")),
            0xff45cfff);
        list.addView(bottom, gap(lp(-1, -2), 8));
    }

    private void siteWarehouseToolbar() {
        siteOrderText(filters, "Категория", 11, 0xff7197b2);
        final LinearLayout row = row();
        final Button filter = button((category.isEmpty() ? "Все" : category)
            + "  ▾", new SiteWarehouseFilter(this));
        siteToolbarButton(filter);
        siteWeighted(row, filter, 1);
        final Button refresh = button("Обновить", view -> load());
        siteToolbarButton(refresh);
        final LinearLayout.LayoutParams spacing = lp(-2, 40);
        spacing.leftMargin = dp(7);
        row.addView(refresh, spacing);
        filters.addView(row, lp(-1, 40));
    }

    private void siteWeighted(final LinearLayout parent, final View child, final int weight) {
        parent.addView(child, new LinearLayout.LayoutParams(0, -2, weight));
    }

    private void weekendColor(final TextView cell) {
        // Weekend labels are detected by their text, so only the Russian "Сб" and "Вс" turn
        // orange.
        final String value = cell.getText().toString();
        if ("Сб".equalsIgnoreCase(value) || "Вс".equalsIgnoreCase(value)) {
            cell.setTextColor(0xffffbd66);
        }
    }

    /**
     * Bridge post through the procurement proxy endpoint; failures are rethrown unchanged even
     * though the method declares no checked exceptions.
     */
    @Override
    public JSONObject sitePurchasePost(final JSONObject request) {
        try {
            return post("/admin/api/procurement-orders", request);
        } catch (final Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Purchase tasks run on the write thread, so they are ordered with all other saves.
     */
    @Override
    public void sitePurchaseQueue(final Runnable task) {
        writes.execute(task);
    }

    /**
     * Bridge read of one order, rethrowing failures the same way as sitePurchasePost.
     */
    @Override
    public JSONObject sitePurchaseRead(final long id) {
        try {
            return get("/admin/api/procurement-orders?id=" + id);
        } catch (final Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public void sitePurchaseRender(final JSONObject order) {
        try {
            // The cache for the current scope is invalidated before the detail view is rebuilt
            // from the returned order; the order list behind it reloads so its bars follow too.
            invalidateCache(cacheScope());
            // Redraws the detail from the returned order and reloads the list only while it is on
            // screen.
            procurementDetail(order);
            if ("procurement".equals(section)) load();
        } catch (final Throwable error) {
            throw rethrow(error);
        }
    }

    public void siteQueueThumb(final Runnable task) {
        // After onDestroy the executor refuses new tasks, and such thumbnail requests are dropped
        // quietly.
        try {
            backgroundLoads.execute(task);
        } catch (final RejectedExecutionException ignored) {
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass through methods that do not declare
        // them. It always throws, so the return type exists only so callers can write "throw
        // rethrow(error)" and the compiler sees the branch end.
        throw (T) thrown;
    }

    interface Payload {
        /**
         * Builds a request body when save is pressed; a thrown message appears in the form's error
         * line.
         */
        JSONObject build() throws Exception;
    }

    private final class Source {
        /**
         * One selectable input row: a checkbox with name and stock, and an amount field that is
         * enabled only while ticked and not read-only.
         */
        final JSONObject item;
        final CheckBox check;
        final EditText amount;
        final LinearLayout row;

        Source(Form form, JSONObject item, String amount, boolean checked, boolean readOnly) {
            this.item = item;
            row = card(form.fields);
            check = new CheckBox(NativeCrmActivity.this);
            check.setText(item.optString("name") + " · " + qty(item));
            check.setTextColor(TEXT);
            check.setTextSize(13);
            check.setButtonTintList(ColorStateList.valueOf(BLUE));
            check.setChecked(checked);
            row.addView(check, lp(-1, -2));
            this.amount = new EditText(NativeCrmActivity.this);
            this.amount.setTextColor(TEXT);
            this.amount.setHintTextColor(MUTED);
            this.amount.setTextSize(14);
            this.amount.setHint("Расход, " + item.optString("unit"));
            this.amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            this.amount.setText(amount);
            this.amount.setBackground(shape(INPUT, false));
            this.amount.setBackgroundTintList(null);
            pad(this.amount, 10);
            row.addView(this.amount, gap(lp(-1, 46), 5));
            this.amount.setEnabled(checked && !readOnly);
            // The initial listener keeps readOnly as it was at construction; recipeForm replaces
            // it when distribution is toggled.
            check.setOnCheckedChangeListener((button, active) -> this.amount.setEnabled(active && !readOnly));
        }
    }

    private final class Form {
        /**
         * Full-screen edit dialog. Creating a Form shows it at once; callers then add fields and
         * finally attach a submit action to save.
         */
        final Dialog dialog = new Dialog(NativeCrmActivity.this);
        final LinearLayout fields = col();
        final TextView error = text("", 12, 0xFFED929E, false);
        final Button save = button("Сохранить", null);
        /**
         * signature holds the last body sent and key its request key. A retry of identical data
         * reuses the key, so the server can recognise a repeated save.
         */
        String signature = "";
        String key = UUID.randomUUID().toString();

        Form(String title) {
            // The page stacks a header with a close icon, scrolling fields, an error line and the
            // save button.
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
            dialog.show();
            // Window settings are applied after show(), when the window exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(shape(0xFF050B10, false));
                dialog.getWindow().setLayout(-1, -1);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        EditText field(String label, String value, boolean numeric) {
            // Labelled single-line input whose border turns blue on focus. Numeric fields accept
            // decimals and a minus sign.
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
            // Labelled spinner preselected by exact text match. A value that is not in the list
            // leaves the first entry selected.
            fields.addView(text(label, 11, 0xFF7197B2, false), gap(lp(-1, 22), 8));
            Spinner spinner = new Spinner(NativeCrmActivity.this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(NativeCrmActivity.this,
                    android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            for (int index = 0; index < values.length; index++) {
                if (values[index].equals(selected)) {
                    spinner.setSelection(index);
                }
            }
            fields.addView(spinner, lp(-1, 48));
            return spinner;
        }

        void submit(Payload payload) {
            // Without an endpoint, saves go to the warehouse endpoint.
            submit("/admin/api/warehouse", payload);
        }

        void submit(String endpoint, Payload payload) {
            // On save, the body is built, given its request key and posted on the write thread.
            // Success clears the account's cache, closes the form and reloads the current section;
            // failure shows the message and offers a retry with the same key if nothing changed.
            save.setOnClickListener(view -> {
                final JSONObject body;
                try {
                    body = payload.build();
                    // The request key changes only with the payload, so a retry of the same data reuses it.
                    String signed = body.toString();
                    // Example: two taps on the same data send one key, while editing a field
                    // between taps gives a new key.
                    if (!signed.equals(signature)) {
                        signature = signed;
                        key = UUID.randomUUID().toString();
                    }
                    body.put("request_key", key);
                } catch (Exception error) {
                    this.error.setText(error.getMessage());
                    return;
                }
                // Disabled while saving so a double tap cannot send twice; re-enabled only on
                // failure.
                save.setEnabled(false);
                this.error.setText("Сохраняем в CRM…");
                writes.execute(() -> {
                    try {
                        post(endpoint, body);
                        invalidateCache(cacheScope());
                        main.post(() -> {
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
        /**
         * Line chart of up to three daily series: the previous period dashed, revenue thicker and
         * net revenue thinner. Days that are null are skipped.
         */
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
            // Draws nothing when there are no days or the view has no width yet.
            if (daily.length() == 0 || getWidth() <= 0) {
                return;
            }
            // Inner plot area with 12dp sides, 14dp top and 16dp bottom; the Math.max calls keep
            // it at least one pixel wide and tall.
            float left = dp(12);
            float right = Math.max(left + 1, getWidth() - dp(12));
            float top = dp(14);
            float bottom = Math.max(top + 1, getHeight() - dp(16));

            // Bounds start at 0, so zero is always inside the scale and negative values stretch it
            // downward.
            double min = 0;
            double max = 0;
            for (int index = 0; index < daily.length(); index++) {
                JSONObject day = daily.optJSONObject(index);
                if (day == null) {
                    continue;
                }
                for (String key : keys) {
                    // A day without a series value counts it as 0, so one gap does not turn the
                    // bounds and every point into NaN.
                    double value = day.optDouble(key, 0);
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
            if (max <= min) {
                // Flat data gets a range of 1, so the y division never divides by zero.
                max = min + 1;
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF183A50);
            paint.setStrokeWidth(dp(1));
            // Four gridlines at the top, a third, two thirds and the bottom.
            for (int line = 0; line < 4; line++) {
                float y = top + (bottom - top) * line / 3f;
                canvas.drawLine(left, y, right, y, paint);
            }

            for (int series = 0; series < keys.length; series++) {
                // The previous-period series is drawn only when the first day carries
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
                    // Days are spread evenly across the width, and a single day sits in the
                    // middle. Example: with 7 days, index 3 lands halfway between left and right.
                    float x = daily.length() == 1
                            ? (left + right) / 2f
                            : left + (right - left) * index / (daily.length() - 1);
                    // Example: with min 0 and max 1000, a value of 250 sits a quarter of the way
                    // up from the bottom.
                    float y = bottom - (float) ((day.optDouble(keys[series], 0) - min) / (max - min)) * (bottom - top);
                    if (index == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                paint.setColor(colors[series]);
                // Revenue is 2dp and the other series 1.6dp; only the previous period is dashed,
                // with 5dp dashes and 4dp gaps.
                paint.setStrokeWidth(dp(series == 1 ? 2 : 1.6f));
                paint.setPathEffect(series == 0
                        ? new DashPathEffect(new float[]{dp(5), dp(4)}, 0) : null);
                canvas.drawPath(path, paint);
            }
            // Clears the dash and restores fill style, so the shared Paint starts clean on the
            // next draw.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
