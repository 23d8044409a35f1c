package ru.jalneza.remote;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrmActivity extends Activity implements SitePurchaseProgress.Bridge {
    private LinearLayout list;
    private String section = "warehouse";
    private String category = "Все";
    private String stage = "recipes";
    private int page = 1;
    private int outgoingPage = 1;
    private int outgoingPages = 1;

    private void renderOutgoings(JSONObject response) throws Exception {
        JSONArray items = items(response);
        list.removeAllViews();
        // The server's page numbers replace the local ones, so the counter and the pager buttons
        // follow what the response reports rather than what was requested. A missing field falls
        // back to page 1 of 1.
        outgoingPage = response.optInt("page", 1);
        outgoingPages = response.optInt("page_count", 1);
        JSONObject summary = response.optJSONObject("summary");
        if (summary != null) {
            LinearLayout total = card(list);
            total.addView(text("РАСХОДЫ  /  ОБЗОР ДНЯ", 10, -12201985, true), lp(-1, 24));
            total.addView(text(money(summary.optDouble("total")), 23, -12201985, true), gap(lp(-1, -2), 8));
            note(total, "Расходы " + money(summary.optDouble("expenses")) + " · закупки " + money(summary.optDouble("purchases")));
            note(total, "Все расходы и закупки за выбранную дату; фильтр меняет список ниже.");
        }
        note(list, "Расходов: " + response.optInt("expense_count") + " · закупок: " + response.optInt("purchase_count") + " · в выбранном списке: " + response.optInt("total_count"));
        if (items.length() == 0) note(list, "За эту дату операций выбранного типа нет.");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            // Any type other than "purchase", including a missing one, is shown as an expense here
            // and in outgoingDetails.
            boolean purchase = "purchase".equals(item.optString("type"));
            LinearLayout row = siteListRow(list);
            TextView type = text(purchase ? "ЗАКУПКА" : "РАСХОД", 10, -12201985, true);
            type.setLetterSpacing(0f); row.addView(type, lp(-1, 22));
            row.addView(text(firstNonEmpty(item.optString("title"), item.optString("category"), "Без описания"), 16, -3413505, true), gap(lp(-1, -2), 4));
            row.addView(text(money(item.optDouble("amount")), 16, -3413505, false), gap(lp(-1, -2), 8));
            note(row, purchase
                    ? firstNonEmpty(item.optString("supplier"), "Поставщик не указан")
                    : firstNonEmpty(item.optString("payment"), "Способ оплаты не указан"));
            // Each button keeps the item from its own iteration, so a row always opens the details
            // for that row.
            row.addView(button("Подробнее  ›", a -> outgoingDetails(item)), gap(lp(-1, 40), 12));
        }
        LinearLayout pager = row();
        // The pager buttons change outgoingPage and then reload. A button is disabled at either
        // end, so a click can't step below 1 or past page_count.
        Button previous = button("‹", a -> { outgoingPage--; load(); }); previous.setEnabled(outgoingPage > 1);
        pager.addView(previous, lp(48, 44));
        TextView counter = text(outgoingPage+" / "+outgoingPages, 12, -9332814, false); counter.setGravity(Gravity.CENTER);
        pager.addView(counter, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button next = button("›", a -> { outgoingPage++; load(); }); next.setEnabled(outgoingPage < outgoingPages);
        pager.addView(next, lp(48, 44));
        list.addView(pager, gap(lp(-1, 48), 16));
    }

    private void showCustomerDetail(JSONObject response, long customerId) throws Exception {
        JSONObject customer = response.optJSONObject("customer");
        // Without a customer object there is nothing to render, so the caller receives this
        // message as an exception.
        if (customer == null) throw new Exception("CRM вернула пустую карточку клиента.");
        Dialog dialog = new Dialog(this);
        LinearLayout form = col();
        form.setBackgroundColor(-16446445); pad(form, 16);
        LinearLayout header = row();
        header.addView(text(customer.optString("name", "Клиент"), 23, -3413505, true), new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(icon(R.drawable.ic_nav_close, "Закрыть карточку", a -> dialog.dismiss()), lp(32, 32));
        form.addView(header, lp(-1,48));
        // The scroll view has zero height and weight 1, so it fills the space under the fixed
        // header and only the content scrolls.
        ScrollView scroll = new ScrollView(this); LinearLayout content = col(); content.setPadding(0,0,0,dp(16)); scroll.addView(content); form.addView(scroll,new LinearLayout.LayoutParams(-1, 0, 1));
        siteCustomerDetailMetrics(content, customer);
        LinearLayout contactSection = siteListRow(content);
        contactSection.addView(text("Контакты и баланс", 14, -3413505, true), lp(-1,26));
        note(contactSection, "Телефон · " + firstNonEmpty(customer.optString("phone", ""), "не указан"));
        note(contactSection, "Код клиента · " + firstNonEmpty(customer.optString("customer_code", ""), "не указан"));
        money(customer.optDouble("bonus_balance"));
        String.valueOf(customer.optInt("orders"));
        money(customer.optDouble("spent"));
        if (!customer.optString("created_at").isEmpty()) note(contactSection, "В базе с " + customer.optString("created_at"));
        String note = customer.optString("note", "").trim();
        if (!note.isEmpty()) { LinearLayout noteSection=siteListRow(content); noteSection.addView(text("Заметка", 14, -3413505, true), lp(-1,26)); note(noteSection, note); }
        JSONArray addresses = response.optJSONArray("addresses");
        if (addresses != null && addresses.length() > 0) {
            LinearLayout addressSection=siteListRow(content); addressSection.addView(text("Сохранённые адреса", 14, -3413505, true), lp(-1,26));
            for (int index = 0; index < addresses.length(); index++) {
                JSONObject address = addresses.optJSONObject(index); if (address == null) continue;
                // Without a full address, street and house are joined and trimmed. For example,
                // street "Lenina" with an empty house gives "Lenina".
                String main = firstNonEmpty(address.optString("address", ""), (address.optString("street", "") + " " + address.optString("house", "")).trim());
                // Only the non-empty parts are added. For example, entrance "2", floor "5" and an
                // empty apartment give "подъезд 2 · этаж 5".
                String detail = firstNonEmpty((address.optString("entrance", "").isEmpty() ? "" : "подъезд " + address.optString("entrance")) + (address.optString("floor", "").isEmpty() ? "" : " · этаж " + address.optString("floor")) + (address.optString("apartment", "").isEmpty() ? "" : " · кв. " + address.optString("apartment")), "");
                note(addressSection, main + (detail.isEmpty() ? "" : "\n" + detail));
            }
        }
        // With no orders, the message depends on history_available. It defaults to true, so a
        // missing flag reads as "no saved receipts" and not as "history unavailable".
        JSONArray historyItems = response.optJSONArray("orders"); LinearLayout historySection=siteListRow(content); historySection.addView(text("История чеков", 14, -3413505, true), lp(-1,26)); if (historyItems!=null && historyItems.length()>0) for (int index=0; index<historyItems.length(); index++) { JSONObject item=historyItems.optJSONObject(index); if(item==null) continue; inventoryValue(historySection,firstNonEmpty(item.optString("order_no",""),"Чек №"+item.optLong("id")),money(item.optDouble("total")),-3413505); String line=firstNonEmpty(item.optString("created_at",""),""); String mode=firstNonEmpty(item.optString("order_mode",""),item.optString("order_source","")); String status=item.optString("order_status",""); if(!mode.isEmpty()) line+=(line.isEmpty()?"":" · ")+mode; if(!status.isEmpty()) line+=(line.isEmpty()?"":" · ")+status; if(!item.optString("payment","").isEmpty()) line+=(line.isEmpty()?"":" · ")+item.optString("payment"); if (!line.isEmpty()) note(historySection,line); } else note(historySection, customer.optBoolean("history_available", true)?"Сохранённых чеков нет.":"История чеков недоступна в текущей базе.");
        int currentPage=response.optInt("orders_page",1), pageCount=response.optInt("orders_pages",1);
        // The pager is shown only when the orders span more than one page.
        if(pageCount>1) {
            // Paging closes this dialog and opens the card again for the neighbouring page.
            // Math.max and Math.min keep the request within 1..pageCount, for example page 3 of 3
            // stays at 3.
            LinearLayout pager=row(); Button previous=button("‹",a->{dialog.dismiss();openCustomerDetail(customerId,Math.max(1,currentPage-1));}); previous.setEnabled(currentPage>1); pager.addView(previous,lp(48,42)); TextView count=text("Чеки · "+currentPage+" / "+pageCount,11,-3413505,true); count.setGravity(Gravity.CENTER); pager.addView(count,new LinearLayout.LayoutParams(0,dp(42),1)); Button next=button("›",a->{dialog.dismiss();openCustomerDetail(customerId,Math.min(pageCount,currentPage+1));}); next.setEnabled(currentPage<pageCount); pager.addView(next,lp(48,42)); historySection.addView(pager,gap(lp(-1,44),8));
        }
        JSONArray bonusItems = response.optJSONArray("bonuses"); if(bonusItems!=null && bonusItems.length()>0){LinearLayout bonusSection=siteListRow(content); bonusSection.addView(text("Бонусные операции", 14, -3413505, true), lp(-1,26)); for(int index=0; index<bonusItems.length(); index++){JSONObject item=bonusItems.optJSONObject(index); if(item==null)continue; note(bonusSection,item.optString("created_at")); inventoryValue(bonusSection,item.optString("operation"),money(item.optDouble("amount")),-3413505); note(bonusSection,"Баланс после операции · "+money(item.optDouble("balance_after"))+(item.optString("note","").isEmpty()?"":"\n"+item.optString("note")));}}
        // The window is stretched to MATCH_PARENT in both directions, and it resizes when the soft
        // keyboard opens.
        dialog.setContentView(form); dialog.setCancelable(true); dialog.show(); if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawable(shape(-16446445,true)); dialog.getWindow().setLayout(-1,-1); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
    }

    private void outgoingDetails(JSONObject item) {
        boolean purchase = "purchase".equals(item.optString("type"));
        Form form = new Form(purchase ? "Закупка из CRM" : "Расход из CRM");
        // This form is read-only, so its save button is hidden.
        form.save.setVisibility(View.GONE);
        String[] rows = {"id","date","category","title"}; String[] labels={"Номер","Дата","Категория","Описание / товар"};
        for(int index=0; index<rows.length; index++){note(form.fields,labels[index]);form.fields.addView(text(firstNonEmpty(item.optString(rows[index]),"—"),15,-3413505,false),gap(lp(-1,-2),4));}
        note(form.fields, "Сумма"); form.fields.addView(text(money(item.optDouble("amount")), 22, -3413505,false),gap(lp(-1,-2),6));
        // isNull is true for a missing key as well as a JSON null. An absent quantity or price
        // therefore shows the placeholder instead of formatting optDouble's NaN.
        if(purchase){note(form.fields,"Поставщик");form.fields.addView(text(firstNonEmpty(item.optString("supplier"),"Не указан"),15,-3413505,false),lp(-1,-2));note(form.fields,"Количество: "+(item.isNull("quantity")?"Не указано":n(item.optDouble("quantity"))+(item.optString("unit").isEmpty()?"":" "+item.optString("unit"))));note(form.fields,"Цена за единицу: "+(item.isNull("unit_price")?"Не определена":money(item.optDouble("unit_price"))));}else{note(form.fields,"Способ оплаты: "+firstNonEmpty(item.optString("payment"),"Не указан"));}
        note(form.fields,"Примечание");form.fields.addView(text(firstNonEmpty(item.optString("note"),"—"),14,-3413505,false),gap(lp(-1,-2),4));
    }

    void onCategorySelected(String value, View view) {
        // The same picker sets category in the warehouse section and stage everywhere else.
        if ("warehouse".equals(section)) category = value; else stage = value;
        // The page resets to 1 so a new filter never opens on a page number left over from the old
        // list.
        page = 1; build();
    }
}
