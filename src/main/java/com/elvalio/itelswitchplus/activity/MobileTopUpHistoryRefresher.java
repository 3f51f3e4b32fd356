package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.model.PersonDetails;

class MobileTopUpHistoryRefresher implements Runnable {
    /**
     * Rebuilds the table on the UI thread: a header row, one row per topUpHistory entry, then page
     * labels.
     */
    public void run()
    {
        activity.historyTable.removeAllViews();
        
        TableLayout tablelayout = activity.historyTable;
        TableRow buffer;
        Activity buffer0;
        int i;
        TextView textbuffer;
        TextView numberText;
        TextView amountText;
        TextView textview3;
        TextView statusText;
        int k;
        
        buffer0 = activity;
        buffer = new TableRow(buffer0);
        // column widths are multiples of the whole-number screen density
        i = (int)buffer0.getResources().getDisplayMetrics().density;
        
        textbuffer = new TextView(buffer.getContext());
        textbuffer.setText("SI No");
        // Density 1.5 truncates to 1, so this column is 50 px, not 75; k is reused as Amount's
        // width.
        textbuffer.setWidth(i * 50);
        k = i * 75;
        textbuffer.setMaxWidth(k);
        textbuffer.setGravity(Gravity.CENTER);
        textbuffer.setTextColor(Color.BLACK);
        buffer.addView(textbuffer);
        
        numberText = new TextView(buffer.getContext());
        numberText.setText("Mobile No");
        int textViewWidth1 = i * 120;
        numberText.setWidth(textViewWidth1);
        numberText.setMaxWidth(i * 130);
        numberText.setGravity(Gravity.CENTER);
        numberText.setTextColor(Color.BLACK);
        buffer.addView(numberText);
        
        amountText = new TextView(buffer.getContext());
        amountText.setText("Amount");
        amountText.setWidth(k);
        amountText.setGravity(Gravity.CENTER);
        amountText.setTextColor(Color.BLACK);
        buffer.addView(amountText);
        
        textview3 = new TextView(buffer.getContext());
        textview3.setText("Originator");
        int textViewWidth3 = i * 100;
        textview3.setWidth(textViewWidth3);
        textview3.setMaxWidth(textViewWidth1);
        textview3.setGravity(Gravity.CENTER);
        textview3.setTextColor(Color.BLACK);
        buffer.addView(textview3);
        
    	statusText = new TextView(buffer.getContext());
    	statusText.setText("Status");
        statusText.setWidth(textViewWidth3);
        statusText.setMaxWidth(textViewWidth1);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(Color.BLACK);
        buffer.addView(statusText);
        
        buffer.setBackgroundResource(R.drawable.row_title);
        tablelayout.addView(buffer);
        
        TextView designationText;
        TextView telephoneText;
        TextView firstNameText;
    	TextView lastNameText;
        TextView emailText;
        int boolCheck = 1;
        
        // Each entry adds five cells, matched to the five header columns by position only.
        for(int rowIndex = 0; rowIndex < activity.sessionManager.topUpHistory.size(); rowIndex++)
        {
        	PersonDetails persondetails = activity.sessionManager.topUpHistory.get(rowIndex);
        	TableRow historyRow = new TableRow(activity);
            firstNameText = new TextView(historyRow.getContext());
            firstNameText.setText(persondetails.getFirstName());
            firstNameText.setGravity(Gravity.CENTER);
            firstNameText.setTextColor(Color.BLACK);
            historyRow.addView(firstNameText);
            lastNameText = new TextView(historyRow.getContext());
            lastNameText.setText(persondetails.getLastName());
            lastNameText.setGravity(Gravity.CENTER);
            lastNameText.setTextColor(Color.BLACK);
            historyRow.addView(lastNameText);

            telephoneText = new TextView(historyRow.getContext());
            telephoneText.setText(persondetails.getPhone());
            telephoneText.setGravity(Gravity.CENTER);
            telephoneText.setTextColor(Color.BLACK);
            historyRow.addView(telephoneText);
            
            emailText = new TextView(historyRow.getContext());
            emailText.setText(persondetails.getEmail());
            emailText.setGravity(Gravity.CENTER);
            emailText.setTextColor(Color.BLACK);
            historyRow.addView(emailText);
            
            designationText = new TextView(historyRow.getContext());
            designationText.setText(persondetails.getCity());
            designationText.setGravity(Gravity.CENTER);
            designationText.setTextColor(Color.BLACK);
            historyRow.addView(designationText);

            // rows alternate between two shades of grey
            boolCheck ^= 1;
            // boolCheck starts at 1 and flips before use, so row one is light grey, row two darker
            // grey.
            historyRow.setBackgroundColor(boolCheck == 1 ? Color.GRAY : Color.LTGRAY);
            activity.historyTable.addView(historyRow);
        }

        // responseTag holds the page count as text; "0" shows no pages and greys prev.
        if(activity.sessionManager.responseTag.compareTo("0") == 0)
        {
        	activity.pageNoView.setText("PG: 0 of 0");
        	activity.prevView.setText("prev");
        	activity.prevView.setTextColor(Color.DKGRAY);
        } else
        {
        	// pageIndex is zero-based, so index 2 with tag "5" shows "PG: 3 of 5".
        	activity.pageNoView.setText(new StringBuilder("PG: ").append(activity.pageIndex + 1).append(" of ").append(activity.sessionManager.responseTag).toString());
            // prev is underlined blue only past the first page, plain dark grey on the first.
            if(activity.pageIndex != 0)
            {
                SpannableString spannablestring = new SpannableString("prev");
                spannablestring.setSpan(new UnderlineSpan(), 0, spannablestring.length(), 0);
                activity.prevView.setText(spannablestring);
                activity.prevView.setTextColor(Color.BLUE);
            } else
            {
            	activity.prevView.setText("prev");
            	activity.prevView.setTextColor(Color.DKGRAY);
            }
            // A non-zero tag must parse as an int or this throws; next stays active until index
            // equals the tag minus one.
            if(activity.pageIndex != -1 + Integer.parseInt(activity.sessionManager.responseTag))
            {
                SpannableString buffer1 = new SpannableString("next");
                buffer1.setSpan(new UnderlineSpan(), 0, buffer1.length(), 0);
                activity.nextView.setText(buffer1);
                activity.nextView.setTextColor(Color.BLUE);
                // Returning skips the grey next below, which covers both the empty and last-page
                // cases.
                return;
            }
        }
    	activity.nextView.setText("next");
    	activity.nextView.setTextColor(Color.DKGRAY);
    }
    
    MobileTopUpHistoryRefresher(MobileTopUpHistoryActivity mobiletopuphistoryactivity)
    {
    	super();
        activity = mobiletopuphistoryactivity;
    }
    final MobileTopUpHistoryActivity activity;
}
