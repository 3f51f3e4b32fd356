/*
 * Rebuilds the pin table from session.rechargePrepList and updates the paging controls. It clears
 * the table, adds the header from createHeaderRow, then adds one row per list entry from
 * createPinRow with alternating backgrounds. session.responseTag is read as the total page count
 * and pageIndex as the zero-based current page; prev and next turn into underlined blue links only
 * when a neighbouring page exists.
 */
package com.elvalio.itelswitchplus.activity;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TableRow;

import app.common.util.helper.InputValidator;

class PinTableRefresher implements Runnable {
    private final RechargePinActivity activity;

    PinTableRefresher(RechargePinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.list.removeAllViews();
        TableRow row_header = activity.createHeaderRow();

        activity.list.addView(row_header);

        int j;
        boolean rowColor = true;

        for (int i = 0; i < activity.session.rechargePrepList.size(); i++) {
            TableRow row = activity.createPinRow(activity.session.rechargePrepList.get(i));
            // The first data row gets LTGRAY, the second GRAY, and so on alternately.
            j = Color.GRAY;
            if (rowColor) {
                j = Color.LTGRAY;
            }
            rowColor = !rowColor;
            row.setBackgroundColor(j);

            activity.list.addView(row);
        }

        // A page count of "0" means no results: the label reads "PG: 0 of 0" and both links are
        // grey.
        if (activity.session.responseTag.compareTo("0") == 0) {
            activity.pageNoView.setText("PG: 0 of 0");

            activity.prevView.setText("prev");
            activity.prevView.setTextColor(Color.DKGRAY);
            activity.nextView.setText("next");
            activity.nextView.setTextColor(Color.DKGRAY);

        } else {
            // The zero-based index is shown one-based, e.g. pageIndex 1 with responseTag "3" gives
            // "PG: 2 of 3".
            activity.pageNoView.setText(InputValidator.newBuilder("PG: ").append(activity.pageIndex + 1).append(" of ")
                    .append(activity.session.responseTag).toString());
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

            // With responseTag "3", next is active for pageIndex 0 and 1 and grey at 2. A
            // non-numeric tag makes parseInt throw NumberFormatException.
            if (activity.pageIndex != Integer.parseInt(activity.session.responseTag) - 1) {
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
