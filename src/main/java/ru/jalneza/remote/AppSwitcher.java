/*
 * Builds and shows a modal switcher listing the workspaces the current account may open, based on
 * boolean flags in the state's "capabilities" object. The helpers dp, text and surface convert
 * sizes, make styled labels and make rounded fills. show uses them to build a vertical panel: a
 * header, a heading, one clickable row per allowed workspace, and a footer. The panel sits in a
 * ScrollView, and only after the dialog is shown is its window sized to the measured content and
 * centred with a dim. Picking a row dismisses the dialog and then runs that workspace's action.
 */
package ru.jalneza.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class AppSwitcher {
  private AppSwitcher() {}

  /**
   * Converts dp to pixels with the screen density, rounding to the nearest pixel; for example 22
   * dp at density 2.75 gives 60.5, which rounds to 61.
   */
  private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
  private static TextView text(Activity activity, String value, int size, int color) { var view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); return view; }
  /**
   * The radius is given in dp and converted here, so callers pass values like 16 or 22, not
   * pixels.
   */
  private static GradientDrawable surface(Activity activity, int color, int radius) { var drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(activity, radius)); return drawable; }

  static void show(Activity activity, JSONObject state, Runnable openCodex, Runnable openRestaurant) {
    var dialog = new Dialog(activity);
    var panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); var padding = dp(activity, 22); panel.setPadding(padding, padding, padding, dp(activity, 22));
    var panelBackground = surface(activity, 0xFF0D1824, 16); panelBackground.setStroke(dp(activity, 1), 0xFF2D4353); panel.setBackground(panelBackground);

    var header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
    var brand = new ImageView(activity); brand.setImageResource(R.drawable.ic_onix_triangle); header.addView(brand, new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 34)));
    var title = text(activity, "ONIX", 20, 0xFFF0F6FC); title.setLetterSpacing(0.22f); var titleLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); titleLayout.leftMargin = dp(activity, 12); header.addView(title, titleLayout);
    // The ripple's content is a transparent rounded shape, so the button shows only the touch
    // highlight and no fill of its own.
    var close = new ImageButton(activity); close.setImageResource(R.drawable.ic_nav_close); close.setImageTintList(ColorStateList.valueOf(0xFF9AAFC0)); close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2585D8F6), surface(activity, Color.TRANSPARENT, 22), null));
    // Closing only dismisses the dialog; no workspace action runs.
    close.setContentDescription("Закрыть выбор приложений"); close.setOnClickListener(view -> dialog.dismiss()); header.addView(close, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
    panel.addView(header);

    var sectionTitle = text(activity, "Рабочее пространство", 26, 0xFFF0F6FC); sectionTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    var sectionLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sectionLayout.topMargin = dp(activity, 20); sectionLayout.bottomMargin = dp(activity, 18); panel.addView(sectionTitle, sectionLayout);

    // A missing capabilities object makes every workspace disallowed, so the dialog then holds
    // only the header, the heading and the footer.
    var capabilities = state.optJSONObject("capabilities");
    var codexAllowed = capabilities != null && capabilities.optBoolean("codexView");
    var appFeatures = new String[] {"warehouseView", "operationsView", "analyticsView", "customersView", "scheduleView"};
    // The restaurant entry is offered when any one of these five flags is true; the loop stops at
    // the first one found.
    var restaurantAllowed = false; for (var feature : appFeatures) if (capabilities != null && capabilities.optBoolean(feature)) { restaurantAllowed = true; break; }
    // These five arrays are parallel: index 0 is Codex, 1 is the restaurant, 2 is the PC screen,
    // and the active index below uses the same numbering.
    var names = new String[] {"Codex", "ONIX Ресторан", "Экран ПК"};
    var descriptions = new String[] {"Диалоги и разработка", "Управление рестораном", "Удалённый рабочий стол"};
    var icons = new String[] {"⌘", "△", "▣"};
    var allowed = new boolean[] {codexAllowed, restaurantAllowed, capabilities != null && capabilities.optBoolean("desktopAccess")};
    // The first two actions come from the caller; the third opens DesktopActivity directly from
    // this activity.
    var actions = new Runnable[] {openCodex, openRestaurant, () -> activity.startActivity(new Intent(activity, DesktopActivity.class))};
    // Any activity other than the two checked counts as Codex, so the Codex row is marked current
    // there whenever it is allowed.
    var active = activity instanceof NativeCrmActivity ? 1 : activity instanceof DesktopActivity ? 2 : 0;
    for (var index = 0; index < names.length; index += 1) {
      // Disallowed entries are skipped without leaving a gap, so the dialog shows between zero and
      // three rows.
      if (!allowed[index]) continue;
      var isCurrent = active == index;
      var row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 14), dp(activity, 16));
      var rowBackground = surface(activity, isCurrent ? 0xFF16374B : 0xFF101C29, 12); rowBackground.setStroke(dp(activity, 1), isCurrent ? 0xFF547E96 : 0xFF2D4454);
      // The spoken description adds a suffix for the current entry, because the dot indicator is
      // only visual.
      row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2585D8F6), rowBackground, null)); row.setFocusable(true); row.setClickable(true); row.setContentDescription(names[index] + (isCurrent ? ", текущее приложение" : ""));
      // The glyph is hidden from accessibility because the row's description already names the
      // entry.
      var figure = text(activity, icons[index], 26, isCurrent ? 0xFF85D8F6 : 0xFFB4C6DA); figure.setGravity(Gravity.CENTER); figure.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(figure, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 44)));
      var texts = new LinearLayout(activity); texts.setOrientation(LinearLayout.VERTICAL); var rowTitle = text(activity, names[index], 17, 0xFFE1E8F2); rowTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); texts.addView(rowTitle); var rowSubtitle = text(activity, descriptions[index], 12, 0xFF9AAFC0); var subtitleLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); subtitleLayout.topMargin = dp(activity, 5); texts.addView(rowSubtitle, subtitleLayout);
      var textLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); textLayout.leftMargin = dp(activity, 12); row.addView(texts, textLayout);
      var indicator = text(activity, isCurrent ? "●" : "›", isCurrent ? 10 : 26, isCurrent ? 0xFF85D8F6 : 0xFF9AAFC0); indicator.setGravity(Gravity.CENTER); row.addView(indicator, new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 32)));
      // The loop index is copied into an effectively final local so the lambda can capture it. The
      // dialog is dismissed before the action runs, so the action starts with the switcher already
      // gone.
      var selectedIndex = index; row.setOnClickListener(view -> { dialog.dismiss(); actions[selectedIndex].run(); });
      var rowLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowLayout.topMargin = dp(activity, 8); panel.addView(row, rowLayout);
    }

    var footer = text(activity, "ONIX / ЕДИНАЯ СРЕДА", 11, 0xFF9AAFC0); footer.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); footer.setLetterSpacing(0.12f); var footerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); footerLayout.topMargin = dp(activity, 22); panel.addView(footer, footerLayout);

    // Scrolling lets a tall panel fit short screens; the window height set below caps how much of
    // it is visible at once.
    var scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false); scroll.addView(panel);
    dialog.setContentView(scroll); dialog.setCanceledOnTouchOutside(true); dialog.show();
    var window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets the panel's own rounded, stroked background form the
      // visible edge.
      window.setBackgroundDrawableResource(android.R.color.transparent);
      // The width is the screen width minus 24 dp, capped at 440 dp; on a 1080 px screen at
      // density 2.75 that is min(1080 - 66, 1210) = 1014 px.
      var width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24), dp(activity, 440));
      var maxHeight = activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 100);
      // Measuring with an exact width and an AT_MOST height gives the content's natural height, so
      // a short list gets a short window instead of one filling maxHeight.
      scroll.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
      window.setLayout(width, Math.min(maxHeight, scroll.getMeasuredHeight()));
      var parameters = window.getAttributes(); parameters.gravity = Gravity.CENTER; parameters.dimAmount = 0.6f; parameters.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND; window.setAttributes(parameters);
    }
    UiMotion.reveal(panel, 0, 180);
  }
}
