/*
 * Opens a popup menu of procurement statuses when the clicked view is tapped and passes the chosen
 * one to the activity through selectProcurementStatus.
 */
package ru.jalneza.remote;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public final class SiteProcurementFilter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private final NativeCrmActivity activity;

    public SiteProcurementFilter(NativeCrmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        Menu menu = popupMenu.getMenu();
        menu.add("Все");
        menu.add("Сохранена");
        menu.add("В работе");
        menu.add("Выполнена");
        menu.add("Отменена");
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String title = item.getTitle().toString();
        // The "all" title becomes an empty status; every other title is passed on as its own
        // display text, so the status values are the menu titles.
        String status = "Все".equals(title) ? "" : title;
        activity.selectProcurementStatus(status, null);
        // Returning true marks the click as handled.
        return true;
    }
}
