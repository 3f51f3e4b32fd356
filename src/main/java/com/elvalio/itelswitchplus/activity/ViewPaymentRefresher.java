/*
 * Rebuilds the payment list screen. After drawing the activity's summary it clears the table, adds
 * a six-column header, then adds one row per entry of session.payments. It then sets the page
 * label and the prev/next links from responseTag, the total page count as text, and the zero-based
 * pageIndex. It changes views, so it must run on the UI thread.
 */
package com.elvalio.itelswitchplus.activity;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import app.model.ExtendedPersonDetails;

class ViewPaymentRefresher implements Runnable {
    public void run()
    {
        // The summary is drawn first, then the table is cleared and rebuilt from session.payments.
        activity.showSummary();
        activity.list.removeAllViews();

        TableRow headerRow = new TableRow(activity);
        // column widths are multiples of the whole-number screen density
        int density = (int)activity.getResources().getDisplayMetrics().density;

        TextView serialText = new TextView(headerRow.getContext());
        serialText.setText("SI No");
        // The width and cap use the truncated density: at 1.5 this column is 50 px wide with a 75
        // px cap, and at 2 it is 100 px with a 150 px cap.
        serialText.setWidth(density * 50);
        int width75 = density * 75;
        serialText.setMaxWidth(width75);
        serialText.setGravity(Gravity.CENTER);
        serialText.setTextColor(Color.BLACK);
        headerRow.addView(serialText);

        TextView clientIdText = new TextView(headerRow.getContext());
        clientIdText.setText("Client ID");
        // width120 and width130 are reused below: width120 caps Payment Type and sizes Added By,
        // and width130 caps Added By.
        int width120 = density * 120;
        clientIdText.setWidth(width120);
        int width130 = density * 130;
        clientIdText.setMaxWidth(width130);
        clientIdText.setGravity(Gravity.CENTER);
        clientIdText.setTextColor(Color.BLACK);
        headerRow.addView(clientIdText);

        TextView paymentTypeText = new TextView(headerRow.getContext());
        paymentTypeText.setText("Payment Type");
        paymentTypeText.setWidth(density * 100);
        paymentTypeText.setMaxWidth(width120);
        paymentTypeText.setGravity(Gravity.CENTER);
        paymentTypeText.setTextColor(Color.BLACK);
        headerRow.addView(paymentTypeText);

        TextView amountText = new TextView(headerRow.getContext());
        amountText.setText("Amount");
        amountText.setWidth(width75);
        // Amount spans 75 to 80 density units, for example 150 to 160 px at density 2.
        amountText.setMaxWidth(density * 80);
        amountText.setGravity(Gravity.CENTER);
        amountText.setTextColor(Color.BLACK);
        headerRow.addView(amountText);

        TextView descriptionText = new TextView(headerRow.getContext());
        descriptionText.setText("Description");
        // Description gets the widest column, from 150 to 175 units.
        descriptionText.setWidth(density * 150);
        descriptionText.setMaxWidth(density * 175);
        descriptionText.setGravity(Gravity.CENTER);
        descriptionText.setTextColor(Color.BLACK);
        headerRow.addView(descriptionText);

        TextView addedByText = new TextView(headerRow.getContext());
        addedByText.setText("Added By");
        addedByText.setWidth(width120);
        addedByText.setMaxWidth(width130);
        addedByText.setGravity(Gravity.CENTER);
        addedByText.setTextColor(Color.BLACK);
        headerRow.addView(addedByText);

        headerRow.setBackgroundResource(R.drawable.row_title);
        activity.list.addView(headerRow);

        // Starts at 1 so the first toggle gives 0, which makes the first payment row light grey
        // and the second grey.
        int x = 1;
        for(int i=0; i<activity.session.payments.size(); i++){
            ExtendedPersonDetails payment = activity.session.payments.get(i);
            TableRow paymentRow = new TableRow(activity);

            // Each row's six cells are, in order, zip, last name, phone, email, city and first
            // name. They sit under the header columns by position only.
            TextView cell = new TextView(paymentRow.getContext());
            cell.setText(payment.getZip());
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            paymentRow.addView(cell);

            cell = new TextView(paymentRow.getContext());
            cell.setText(payment.getLastName());
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            paymentRow.addView(cell);

            cell = new TextView(paymentRow.getContext());
            cell.setText(payment.getPhone());
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            paymentRow.addView(cell);

            cell = new TextView(paymentRow.getContext());
            cell.setText(payment.getEmail());
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            paymentRow.addView(cell);

            cell = new TextView(paymentRow.getContext());
            // An empty city shows as "-----" so the cell is never blank. This cell alone has a
            // fixed 200 px cap that is not scaled by density.
            cell.setText(payment.getCity().compareTo("") == 0 ? "-----" : payment.getCity());
            cell.setMaxWidth(200);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            paymentRow.addView(cell);

            cell = new TextView(paymentRow.getContext());
            cell.setText(payment.getFirstName());
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            paymentRow.addView(cell);

            // rows alternate between two shades of grey
            x ^= 1;
            paymentRow.setBackgroundColor(x == 1 ? Color.GRAY : Color.LTGRAY);
            activity.list.addView(paymentRow);
        }

    // A tag of "0" gives the label "PG: 0 of 0" with prev grey, and control then falls through so
    // next is greyed too.
    if(activity.session.responseTag.compareTo("0") == 0)
    {
    	activity.pageNoView.setText("PG: 0 of 0");
    	activity.prevView.setText("prev");
    	activity.prevView.setTextColor(Color.DKGRAY);
    } else
    {
    	// Example: pageIndex 1 with tag "4" shows "PG: 2 of 4", and prev is a blue underlined link
    	// because this is not the first page.
    	activity.pageNoView.setText("PG: " + (activity.pageIndex + 1) + " of " + activity.session.responseTag);
        if(activity.pageIndex != 0)
        {
            SpannableString prevString = new SpannableString("prev");
            prevString.setSpan(new UnderlineSpan(), 0, prevString.length(), 0);
            activity.prevView.setText(prevString);
            activity.prevView.setTextColor(Color.BLUE);
        } else
        {
        	activity.prevView.setText("prev");
        	activity.prevView.setTextColor(Color.DKGRAY);
        }
        // Next stays a link until pageIndex reaches the page count minus one, which is 3 for tag
        // "4". The return skips the grey reset below.
        if(activity.pageIndex != Integer.parseInt(activity.session.responseTag) - 1)
        {
            SpannableString nextString = new SpannableString("next");
            nextString.setSpan(new UnderlineSpan(), 0, nextString.length(), 0);
            activity.nextView.setText(nextString);
            activity.nextView.setTextColor(Color.BLUE);
            return;
        }
    }
    // Reached when there are no pages or on the last page.
    activity.nextView.setText("next");
    activity.nextView.setTextColor(Color.DKGRAY);
    }
    
    ViewPaymentRefresher(ViewPaymentActivity viewpaymentactivity)
    {
    	super();
        activity = viewpaymentactivity;
    }
    final ViewPaymentActivity activity;
}
