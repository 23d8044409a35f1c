/*
 * Opens a popup menu of three customer scopes when the clicked view is tapped and reports the
 * chosen one to the activity through selectCustomerStatus.
 */
package ru.jalneza.remote;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public final class SiteCustomerFilter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private final NativeCrmActivity activity;

    public SiteCustomerFilter(NativeCrmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        Menu menu = popupMenu.getMenu();
        menu.add("Активные");
        menu.add("Все");
        menu.add("Архив");
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String title = item.getTitle().toString();
        // Matches by title text: the first title maps to active, the archive title to inactive,
        // and any other title to all.
        String scope = "Активные".equals(title) ? "active" : "Архив".equals(title) ? "inactive" : "all";
        activity.selectCustomerStatus(scope, null);
        // Returning true marks the click as handled.
        return true;
    }
}
