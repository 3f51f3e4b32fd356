/*
 * Rebuilds the top-up history table on the activity from the session manager's topUpHistory list
 * and updates the paging controls. run() clears the table, adds a styled five-column header, then
 * adds one grey-banded row per record. Finally it sets the page label and the prev/next links from
 * responseTag, the total page count as text, and the activity's zero-based pageIndex. It reads and
 * writes views, so it must be posted to the UI thread.
 */
package com.elvalio.itelswitchplus.activity;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import app.model.PersonDetails;

class MobileTopUpHistoryRefresher implements Runnable {
    public void run()
    {
        // Clearing first lets run() be posted again for each new page without stacking old headers
        // or rows.
        activity.historyTable.removeAllViews();
        
        TableRow headerRow;
        int density;
        TextView serialText;
        TextView numberText;
        TextView amountText;
        TextView originatorText;
        TextView statusText;
        int amountWidth;
        
        headerRow = new TableRow(activity);
        // column widths are multiples of the whole-number screen density
        density = (int)activity.getResources().getDisplayMetrics().density;
        
        serialText = new TextView(headerRow.getContext());
        serialText.setText("SI No");
        // Density 1.5 truncates to 1, so this column is 50 px, not 75; its maximum is Amount's
        // width.
        serialText.setWidth(density * 50);
        amountWidth = density * 75;
        serialText.setMaxWidth(amountWidth);
        serialText.setGravity(Gravity.CENTER);
        serialText.setTextColor(Color.BLACK);
        headerRow.addView(serialText);
        
        numberText = new TextView(headerRow.getContext());
        numberText.setText("Mobile No");
        // At density 2 this column is 240 px wide with a 260 px cap. The same 240 is reused below
        // as the cap for Originator and Status.
        int mobileWidth = density * 120;
        numberText.setWidth(mobileWidth);
        numberText.setMaxWidth(density * 130);
        numberText.setGravity(Gravity.CENTER);
        numberText.setTextColor(Color.BLACK);
        headerRow.addView(numberText);
        
        amountText = new TextView(headerRow.getContext());
        amountText.setText("Amount");
        amountText.setWidth(amountWidth);
        amountText.setGravity(Gravity.CENTER);
        amountText.setTextColor(Color.BLACK);
        headerRow.addView(amountText);
        
        originatorText = new TextView(headerRow.getContext());
        originatorText.setText("Originator");
        // Originator and Status share this width, for example 200 px at density 2.
        int originatorWidth = density * 100;
        originatorText.setWidth(originatorWidth);
        originatorText.setMaxWidth(mobileWidth);
        originatorText.setGravity(Gravity.CENTER);
        originatorText.setTextColor(Color.BLACK);
        headerRow.addView(originatorText);
        
    	statusText = new TextView(headerRow.getContext());
    	statusText.setText("Status");
        statusText.setWidth(originatorWidth);
        statusText.setMaxWidth(mobileWidth);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(Color.BLACK);
        headerRow.addView(statusText);
        
        // Only the header gets the row_title drawable; the data rows get flat colours below.
        headerRow.setBackgroundResource(R.drawable.row_title);
        activity.historyTable.addView(headerRow);
        
        TextView designationText;
        TextView telephoneText;
        TextView firstNameText;
    	TextView lastNameText;
        TextView emailText;
        // Starts at 1 so the first toggle gives 0: row 0 is light grey, row 1 grey, and so on.
        int boolCheck = 1;
        
        for(int rowIndex = 0; rowIndex < activity.sessionManager.topUpHistory.size(); rowIndex++)
        {
        	// Each record fills five cells in order: first name, last name, phone, email and city.
        	// They sit under the header columns by position only.
        	PersonDetails record = activity.sessionManager.topUpHistory.get(rowIndex);
        	TableRow historyRow = new TableRow(activity);
            firstNameText = new TextView(historyRow.getContext());
            firstNameText.setText(record.getFirstName());
            firstNameText.setGravity(Gravity.CENTER);
            firstNameText.setTextColor(Color.BLACK);
            historyRow.addView(firstNameText);
            lastNameText = new TextView(historyRow.getContext());
            lastNameText.setText(record.getLastName());
            lastNameText.setGravity(Gravity.CENTER);
            lastNameText.setTextColor(Color.BLACK);
            historyRow.addView(lastNameText);

            telephoneText = new TextView(historyRow.getContext());
            telephoneText.setText(record.getPhone());
            telephoneText.setGravity(Gravity.CENTER);
            telephoneText.setTextColor(Color.BLACK);
            historyRow.addView(telephoneText);
            
            emailText = new TextView(historyRow.getContext());
            emailText.setText(record.getEmail());
            emailText.setGravity(Gravity.CENTER);
            emailText.setTextColor(Color.BLACK);
            historyRow.addView(emailText);
            
            designationText = new TextView(historyRow.getContext());
            designationText.setText(record.getCity());
            designationText.setGravity(Gravity.CENTER);
            designationText.setTextColor(Color.BLACK);
            historyRow.addView(designationText);

            // rows alternate between two shades of grey
            boolCheck ^= 1;
            historyRow.setBackgroundColor(boolCheck == 1 ? Color.GRAY : Color.LTGRAY);
            activity.historyTable.addView(historyRow);
        }

        // responseTag is the page count as text. For "0" the label reads "PG: 0 of 0" and prev is
        // greyed, and control then falls through so next is greyed as well.
        if(activity.sessionManager.responseTag.compareTo("0") == 0)
        {
        	activity.pageNoView.setText("PG: 0 of 0");
        	activity.prevView.setText("prev");
        	activity.prevView.setTextColor(Color.DKGRAY);
        } else
        {
        	// pageIndex is zero-based, so index 2 with tag "5" shows "PG: 3 of 5". Prev becomes an
        	// underlined blue link on every page except the first.
        	activity.pageNoView.setText("PG: " + (activity.pageIndex + 1) + " of " + activity.sessionManager.responseTag);
            if(activity.pageIndex != 0)
            {
                SpannableString prevText = new SpannableString("prev");
                prevText.setSpan(new UnderlineSpan(), 0, prevText.length(), 0);
                activity.prevView.setText(prevText);
                activity.prevView.setTextColor(Color.BLUE);
            } else
            {
            	activity.prevView.setText("prev");
            	activity.prevView.setTextColor(Color.DKGRAY);
            }
            // Next stays a link until the last page, which is pageIndex 4 for tag "5". The early
            // return skips the greying below. Integer.parseInt throws if the tag is not a number.
            if(activity.pageIndex != Integer.parseInt(activity.sessionManager.responseTag) - 1)
            {
                SpannableString nextText = new SpannableString("next");
                nextText.setSpan(new UnderlineSpan(), 0, nextText.length(), 0);
                activity.nextView.setText(nextText);
                activity.nextView.setTextColor(Color.BLUE);
                return;
            }
        }
    	// Reached when there are no pages or on the last page, so next is shown plain and grey.
    	activity.nextView.setText("next");
    	activity.nextView.setTextColor(Color.DKGRAY);
    }
    
    /**
     * Keeps the activity whose table, paging views, session manager and pageIndex run() reads.
     */
    MobileTopUpHistoryRefresher(MobileTopUpHistoryActivity mobiletopuphistoryactivity)
    {
    	super();
        activity = mobiletopuphistoryactivity;
    }
    final MobileTopUpHistoryActivity activity;
}
