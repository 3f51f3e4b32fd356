/*
 * Redraws the client recharge table from dataManager.rechargeResellerList, then refreshes the
 * current-client label, the Up link and the paging controls. It clears listTable, adds a header
 * row, then adds one row per UserProfile with eight cells in the same order: name, type, balance,
 * credit, three editable inputs and an Edit link. Reseller names get a drill-down listener and
 * each Edit link a password-change listener, and both depend on this cell order.
 * dataManager.responseTag is read as the total page count and pageIndex as the zero-based current
 * page.
 */
package com.elvalio.itelswitchplus.activity;

import android.graphics.Color;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.model.UserProfile;
import app.common.util.helper.InputValidator;

class RechargeClientTableUpdater implements Runnable {
    private final RechargeClientActivity activity;

    RechargeClientTableUpdater(RechargeClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.listTable.removeAllViews();
        TableLayout table_layout = activity.listTable;

        // Density is cut to an int, so 1.5 gives scale 1 and 2.75 gives 2; the widths below are
        // multiplied by it.
        int rowBackground, scale = (int) activity.getResources().getDisplayMetrics()
                .density;

        // Creating a new row for all the attributes
        TableRow rowAll = new TableRow(activity);

        // Creating CLient Name Views
        TextView clientName = new TextView(rowAll.getContext());
        // applyCellSize takes scale and the raw sizes separately, while the applyCellStyle calls
        // below get widths already multiplied by scale.
        InputValidator.applyCellSize(clientName, "Customer ID", scale, 120, scale, 130, Gravity.CENTER, Color.WHITE);
        rowAll.addView(clientName);
        // Creating Client Type Views
        TextView clientType = new TextView(rowAll.getContext());
        clientType.setText("Customer Type");
        clientType.setWidth(100 * scale);
        clientType.setMaxWidth(110 * scale);
        clientType.setGravity(Gravity.CENTER);
        clientType.setTextColor(Color.WHITE);
        rowAll.addView(clientType);

        // Creating  Client Balance Views
        TextView clientBalance = new TextView(rowAll.getContext());
        clientBalance.setText("Current Balance");
        clientBalance.setWidth(80 * scale);
        clientBalance.setMaxWidth(100 * scale);
        clientBalance.setGravity(Gravity.CENTER);
        clientBalance.setTextColor(Color.WHITE);
        rowAll.addView(clientBalance);

        // Creating  Client Credit View
        TextView clientCredit = new TextView(rowAll.getContext());
        InputValidator.applyCellStyle(clientCredit, "Current Credit", 80 * scale, 100 * scale, Gravity.CENTER);
        clientCredit.setTextColor(Color.WHITE);
        rowAll.addView(clientCredit);
        // Creating Client Recharge Views
        TextView recharge = new TextView(rowAll.getContext());
        InputValidator.applyCellStyle(recharge, "Recharge", 100 * scale, 100 * scale, Gravity.CENTER);
        recharge.setTextColor(Color.WHITE);
        rowAll.addView(recharge);
        // Creating Client Credit Views
        TextView credit = new TextView(rowAll.getContext());
        InputValidator.applyCellStyle(credit, "Credit", 100 * scale, 100 * scale, Gravity.CENTER);
        credit.setTextColor(Color.WHITE);
        rowAll.addView(credit);
        // Creating Client Description Views
        TextView description = new TextView(rowAll.getContext());
        description.setText("Description");
        description.setWidth(150 * scale);
        description.setMaxWidth(150 * scale);
        description.setGravity(Gravity.CENTER);
        description.setTextColor(Color.WHITE);
        rowAll.addView(description);
        // Creating  Client Edit Password Views
        TextView clientEdit = new TextView(rowAll.getContext());
        clientEdit.setText("Edit");
        clientEdit.setWidth(80 * scale);
        clientEdit.setGravity(Gravity.CENTER);
        clientEdit.setTextColor(Color.WHITE);
        rowAll.addView(clientEdit);

        // The header uses the row_title drawable rather than a colour and becomes child 0 of the
        // table.
        rowAll.setBackgroundResource(R.drawable.row_title);
        table_layout.addView(rowAll);

        boolean rowColor = true;
        // Now add the rows to the table
        for (int i = 0; i < activity.dataManager.rechargeResellerList.size(); i++) {
            UserProfile user = activity.dataManager.rechargeResellerList
                    .get(i);
            rowAll = new TableRow(activity);

            // creating view for client name
            clientName = new TextView(rowAll.getContext());
            // A mobile field equal to "reseller" in any letter case marks an entry whose name
            // becomes an underlined blue link that reloads the table for that name; other names
            // are plain black. getMobile must not return null here.
            if (user.getMobile().equalsIgnoreCase("reseller")) {
                String selectedValue = user.getName();
                SpannableString content2 = new SpannableString(selectedValue);
                content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
                clientName.setText(content2);
                clientName.setTextColor(Color.BLUE);
                clientName.setOnClickListener(new ResellerClickListener(activity, selectedValue));
            } else {
                clientName.setText(user.getName());
                clientName.setTextColor(Color.BLACK);
            }
            clientName.setGravity(Gravity.CENTER);

            rowAll.addView(clientName);

            // creating view for client type
            clientType = new TextView(rowAll.getContext());
            // The type cell shows the mobile field, plus the username field as a percentage when
            // present, e.g. mobile "reseller" and username "5" give "reseller (5%)".
            String typeText = user.getUsername() != null
                    ? user.getMobile() + " (" + user.getUsername() + "%)"
                    : user.getMobile();
            InputValidator.styleView(clientType, typeText, Gravity.CENTER, Color.BLACK);
            rowAll.addView(clientType);

            // creating view for client balance
            clientBalance = new TextView(rowAll.getContext());
            // The balance and credit cells take the address and email fields of the profile, under
            // the Current Balance and Current Credit headers.
            clientBalance.setText(user.getAddress());
            clientBalance.setGravity(Gravity.CENTER);
            clientBalance.setTextColor(Color.BLACK);
            rowAll.addView(clientBalance);

            // creating view for current credit
            clientCredit = new TextView(rowAll.getContext());
            clientCredit.setText(user.getEmail());
            clientCredit.setGravity(Gravity.CENTER);
            clientCredit.setTextColor(Color.BLACK);
            rowAll.addView(clientCredit);

            // creating view for recharge
            recharge = new EditText(rowAll.getContext());
            recharge.setText("0.0");
            recharge.setGravity(Gravity.CENTER);
            recharge.setTextColor(Color.BLACK);
            // The signed and decimal flags allow amounts such as -12.5 to be typed.
            recharge.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);

            rowAll.addView(recharge);

            // creating view for credit
            credit = new EditText(rowAll.getContext());
            credit.setText("0.0");
            credit.setGravity(Gravity.CENTER);
            credit.setTextColor(Color.BLACK);
            credit.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);

            rowAll.addView(credit);

            // creating  view for description
            description = new EditText(rowAll.getContext());
            description.setGravity(Gravity.CENTER);
            description.setTextColor(Color.BLACK);
            description.setInputType(InputType.TYPE_CLASS_TEXT);

            rowAll.addView(description);

            // creating view for client edit
            clientEdit = new TextView(rowAll.getContext());
            SpannableString editText = new SpannableString("Edit");
            editText.setSpan(new UnderlineSpan(), 0, editText.length(), 0);
            clientEdit.setText(editText);
            clientEdit.setGravity(Gravity.CENTER);

            clientEdit.setTextColor(Color.BLUE);
            rowAll.addView(clientEdit);
            // The listener reads child 0 of this row, the name cell, and passes its text as the
            // client id.
            clientEdit.setOnClickListener(new ChangeClientPasswordListener(activity));
            // Rows alternate starting with LTGRAY, as in the pin table.
            rowBackground = Color.GRAY;
            if (rowColor) {
                rowBackground = Color.LTGRAY;
            }
            rowColor = !rowColor;

            rowAll.setBackgroundColor(rowBackground);

            activity.listTable.addView(rowAll);
        }

        // currentClientId is taken from dataManager.clientType and shown in the label in the same
        // step.
        activity.curClientIdView.setText(activity.currentClientId = activity.dataManager.clientType);
        // Up is underlined blue only when the current client id differs from the login user id;
        // when they are equal it is plain black.
        if (activity
                .dataManager
                .getLoginUserId()
                .compareTo(activity.currentClientId) != 0) {
            SpannableString content = new SpannableString("Up");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            activity.levelUpView.setText(content);
            activity.levelUpView.setTextColor(Color.BLUE);

        } else {
            activity.levelUpView.setText("Up");
            activity.levelUpView.setTextColor(Color.BLACK);
        }


        // Paging follows the same rules as the pin table: a tag of "0" greys out both links and
        // shows "PG: 0 of 0".
        if (activity.dataManager.responseTag.compareTo("0") == 0) {
            activity.pageNoView.setText("PG: 0 of 0");

            activity.prevView.setText("prev");
            activity.prevView.setTextColor(Color.DKGRAY);
            activity.nextView.setText("next");
            activity.nextView.setTextColor(Color.DKGRAY);

        } else {
            // For example, pageIndex 0 with responseTag "1" shows "PG: 1 of 1", and both prev and
            // next stay grey.
            activity.pageNoView.setText(InputValidator.newBuilder("PG: ").append(activity.pageIndex + 1).append(" of ")
                    .append(activity.dataManager.responseTag).toString());
            if (activity.pageIndex != 0) {
                SpannableString content = new SpannableString("prev");
                content.setSpan(new UnderlineSpan(), 0, content.length(),
                        0);
                activity.prevView.setText(content);
                activity.prevView.setTextColor(Color.BLUE);
            } else {
                activity.prevView.setText("prev");
                activity.prevView.setTextColor(Color.DKGRAY);
            }

            // next is active until the last page, index responseTag - 1. A non-numeric tag makes
            // parseInt throw NumberFormatException.
            if (activity.pageIndex != Integer.parseInt(activity.dataManager.responseTag) - 1) {
                SpannableString content = new SpannableString("next");
                content.setSpan(new UnderlineSpan(), 0, content.length(),
                        0);
                activity.nextView.setText(content);
                activity.nextView.setTextColor(Color.BLUE);
            } else {
                activity.nextView.setText("next");
                activity.nextView.setTextColor(Color.DKGRAY);
            }


        }

    }
}
