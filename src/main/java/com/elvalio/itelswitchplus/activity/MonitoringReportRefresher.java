/*
 * Refills the monitoring report table from the data manager's monitoringReport list and updates
 * the paging label and the prev/next links. The header and data rows are built by static helpers
 * on MonitoringReportActivity. responseTag is the page count as text, and pageIndex is zero-based.
 */
package com.elvalio.itelswitchplus.activity;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TableRow;

class MonitoringReportRefresher implements Runnable {
    public void run()
    {
        // The summary is drawn first, then the table is cleared and refilled from monitoringReport.
        MonitoringReportActivity.showSummary(activity);
        activity.listTable.removeAllViews();
        activity.listTable.addView(MonitoringReportActivity.createHeaderRow(activity));
        // Starts true so the first toggle gives false, which makes the first data row light grey,
        // the second grey, and so on.
        boolean orig = true;
        for(int k = 0; k < activity.dataManager.monitoringReport.size(); k ++)
        {
            TableRow dataRow = MonitoringReportActivity.createDataRow(activity, activity.dataManager.monitoringReport.get(k));
            // rows alternate between two shades of grey, starting with the lighter one
            orig = !orig;
            int color;
            if(orig)
                color = Color.GRAY;
            else
                color = Color.LTGRAY;
            dataRow.setBackgroundColor(color);
            activity.listTable.addView(dataRow);
        }

        // A tag of "0" shows "PG: 0 of 0" with both links grey. Otherwise, for example, pageIndex
        // 0 with tag "3" reads "PG: 1 of 3", with prev grey and next a blue underlined link.
        if(activity.dataManager.responseTag.compareTo("0") == 0)
        {
            activity.pageNoView.setText("PG: 0 of 0");
            activity.prevView.setText("prev");
            activity.prevView.setTextColor(Color.DKGRAY);
        } else
        {
            activity.pageNoView.setText("PG: " + (activity.pageIndex + 1) + " of " + activity.dataManager.responseTag);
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
            // The last page is the page count minus one; parseInt throws if responseTag is not a
            // number.
            if(activity.pageIndex != Integer.parseInt(activity.dataManager.responseTag) - 1)
            {
                SpannableString nextText = new SpannableString("next");
                nextText.setSpan(new UnderlineSpan(), 0, nextText.length(), 0);
                activity.nextView.setText(nextText);
                activity.nextView.setTextColor(Color.BLUE);
                // Returning here keeps the next link blue; every other path ends by greying it.
                return;
            }
        }
        activity.nextView.setText("next");
        activity.nextView.setTextColor(Color.DKGRAY);
    }

    MonitoringReportRefresher(MonitoringReportActivity monitoringreportactivity)
    {
        super();
        activity = monitoringreportactivity;
    }

    final MonitoringReportActivity activity;
}
