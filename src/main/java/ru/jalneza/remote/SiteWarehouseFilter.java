/*
 * Shows a popup of fixed category titles anchored to the clicked view and passes the chosen title
 * to the activity.
 */
package ru.jalneza.remote;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/** Type filter popup for the warehouse list. */
public final class SiteWarehouseFilter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private final NativeCrmActivity activity;

    public SiteWarehouseFilter(NativeCrmActivity activity) { this.activity = activity; }

    @Override public void onClick(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        Menu m = menu.getMenu();
        m.add("Все"); m.add("Товар"); m.add("Материал"); m.add("Ингредиенты");
        m.add("Полуфабрикаты");
        menu.setOnMenuItemClickListener(this); menu.show();
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        String value = item.getTitle().toString();
        // The raw menu title is passed on, so "Все" and the category names must match what
        // onCategorySelected expects. The second argument is always null here.
        activity.onCategorySelected(value, null);
        return true;
    }
}
