/*
 * Tests the report screens against the SwitchServer's data. These are ActiveCallActivity with its
 * top-client and all-call tables, the monitoring report by client or by region, and the profit
 * summary for a reseller and for a prepaid user. The payment list after a PIN recharge and the
 * top-up history are covered too. Each test logs in, opens the screen and sets its options. It
 * then waits for the expected row count before reading cells by table, row and column.
 */
package com.elvalio.itelswitchplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.util.List;

/** Active calls, the monitoring report, the profit summary, payments and the top-up history. */
public class ReportJobsTest extends SwitchTestBase {

    private <T extends Activity> T screen(String user, Class<T> cls) {
        login(user, "pass123");
        return open(cls, new Intent(app, cls));
    }

    /**
     * Makes the ActivityManager report a task with ActiveCallActivity on top, so any check of the
     * running tasks that the screen makes sees it in front. It then opens the screen and waits for
     * the four top-client rows.
     */
    private ActiveCallActivity activeCalls() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ActiveCallActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        ActiveCallActivity calls = screen("reseller1", ActiveCallActivity.class);
        waitForRows(calls, R.id.top_10_client_report, 4);
        return calls;
    }

    /** Closes the active calls screen, so that its timed refresh does not outlive the test. */
    @After
    public void closeActiveCalls() {
        // JUnit runs this before the base class's stopSwitch, so the screen is destroyed while the
        // server and the task thread are still up.
        if (current != null && current.get() instanceof ActiveCallActivity) {
            current.pause().stop().destroy();
        }
    }

    @Test
    public void activeCallsShowTheTotalAndTheTopClients() {
        ActiveCallActivity calls = activeCalls();
        // short_list row 1 holds the total count of active calls.
        assertEquals("7", cell(calls, R.id.short_list, 1, 0));
        assertEquals("client1", cell(calls, R.id.top_10_client_report, 1, 1));
        assertEquals("originating", cell(calls, R.id.top_10_client_report, 1, 2));
        // Column 3 is client1's call count; the client's own list in aClientsIdShowsItsCalls has
        // the same three rows.
        assertEquals("3", cell(calls, R.id.top_10_client_report, 1, 3));
        assertEquals("client3", cell(calls, R.id.top_10_client_report, 2, 1));
    }

    @Test
    public void allActiveCallsArePagedWithTheirSerialNumbers() {
        ActiveCallActivity calls = activeCalls();
        click(calls, R.id.get_all_button);
        // Pages hold five calls: page 1 has serials 1 to 5, so row 2 of page 2 is serial 7.
        waitForRows(calls, R.id.all_call_list, 5);
        assertEquals("PG: 1 of 2", text(calls, R.id.page_no));
        assertEquals("1", cell(calls, R.id.all_call_list, 1, 0));
        assertEquals("client1", cell(calls, R.id.all_call_list, 1, 1));
        assertEquals("reseller1", cell(calls, R.id.all_call_list, 1, 2));
        assertEquals("8801711000001", cell(calls, R.id.all_call_list, 1, 3));
        assertEquals("subres", cell(calls, R.id.all_call_list, 4, 2));
        click(calls, R.id.next);
        waitForRows(calls, R.id.all_call_list, 2);
        assertEquals("7", cell(calls, R.id.all_call_list, 2, 0));
        // The top button switches from the all-call list back to the top-ten report.
        click(calls, R.id.get_top_button);
        waitUntil(() -> calls.findViewById(R.id.report_top_ten).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aReplyWaitingAsTheTimedRefreshFiresLeavesTheScreenWorking() throws Exception {
        ActiveCallActivity calls = activeCalls();
        // The 27 s pause places the click so that its reply is pending when the screen's timed
        // refresh fires. Afterwards the top table must still fill again.
        Thread.sleep(27000);
        assertTrue(calls.findViewById(R.id.get_top_button).performClick());
        Thread.sleep(5000);
        waitForRows(calls, R.id.top_10_client_report, 4);
    }

    @Test
    public void aClientsIdShowsItsCalls() {
        ActiveCallActivity calls = activeCalls();
        // Clicking client1's id in the top table lists its three calls, under a heading that names
        // the client.
        click(((TableRow) ((TableLayout) calls.findViewById(R.id.top_10_client_report)).getChildAt(1)).getChildAt(1));
        waitForRows(calls, R.id.all_call_list, 3);
        assertEquals("Active Calls of client1", text(calls, R.id.client_call_text));
        assertEquals("3", cell(calls, R.id.all_call_list, 3, 0));
        assertEquals("919811000003", cell(calls, R.id.all_call_list, 3, 2));
        ((TableLayout) calls.findViewById(R.id.all_call_list)).removeAllViews();
        // The rows were removed first, so the wait passes only if the refresh fetched and drew
        // them again.
        click(calls, R.id.refresh_button);
        waitForRows(calls, R.id.all_call_list, 3);
    }

    @Test
    public void monitoringReportSummarisesByClientOrRegion() {
        MonitoringReportActivity report = screen("reseller1", MonitoringReportActivity.class);
        ((RadioButton) report.findViewById(R.id.days7)).setChecked(true);
        // Seven days with the default criteria reports per client: five rows on page 1 and one on
        // page 2.
        click(report, R.id.get_report_button);
        waitForRows(report, R.id.list, 5);
        // The totals come from a separate table, list_summary, with one row under its title.
        assertEquals("17.00", cell(report, R.id.list_summary, 1, 0));
        assertEquals("87.50", cell(report, R.id.list_summary, 1, 1));
        assertEquals("2.43", cell(report, R.id.list_summary, 1, 2));
        assertEquals("client1", cell(report, R.id.list, 1, 0));
        assertEquals("66.67", cell(report, R.id.list, 1, 1));
        assertEquals("3.50", cell(report, R.id.list, 1, 2));
        assertEquals("7.00", cell(report, R.id.list, 1, 3));
        assertEquals("PG: 1 of 2", text(report, R.id.page_no));
        click(report, R.id.next);
        waitForRows(report, R.id.list, 1);

        ((RadioButton) report.findViewById(R.id.hrs24)).setChecked(true);
        ((RadioButton) ((RadioGroup) report.findViewById(R.id.report_criteria)).getChildAt(1)).setChecked(true);
        // Twenty-four hours with the second criteria button switches the report to regions, which
        // changes the title row to Region.
        click(report, R.id.get_report_button);
        waitForRows(report, R.id.list, 3);
        assertEquals("Region", cell(report, R.id.list, 0, 0));
        assertEquals("Bangladesh", cell(report, R.id.list, 1, 0));
        assertEquals("14.00", cell(report, R.id.list_summary, 1, 0));
    }

    @Test
    public void profitSummaryShowsVoiceAndTopUpProfitOrThePrepaidSale() {
        ProfitSummaryActivity profit = screen("reseller1", ProfitSummaryActivity.class);
        ((RadioButton) profit.findViewById(R.id.hrs24)).setChecked(true);
        click(profit, R.id.get_report_button);
        // For a reseller the row holds two profit figures and their total: 0.85 plus 0.05 gives
        // 0.90.
        waitForRows(profit, R.id.list, 1);
        assertEquals("Voice Profit", cell(profit, R.id.list, 0, 0));
        assertEquals("0.85", cell(profit, R.id.list, 1, 0));
        assertEquals("0.05", cell(profit, R.id.list, 1, 1));
        assertEquals("0.90", cell(profit, R.id.list, 1, 2));

        // prepaid1 gets the sale view instead, with Total Sale as the first title, and the period
        // is left at its default.
        ProfitSummaryActivity prepaid = screen("prepaid1", ProfitSummaryActivity.class);
        click(prepaid, R.id.get_report_button);
        waitForRows(prepaid, R.id.list, 1);
        assertEquals("Total Sale", cell(prepaid, R.id.list, 0, 0));
        assertEquals("0.60", cell(prepaid, R.id.list, 1, 0));
        assertEquals("0.15", cell(prepaid, R.id.list, 1, 1));
    }

    @Test
    public void paymentsShowTheTotalsAndARechargeMadeInTheApp() {
        RechargePinActivity pins = screen("reseller1", RechargePinActivity.class);
        // Recharges PIN 1000001 by 5 with the note gift, so the payment list has a payment made in
        // the app.
        waitForRows(pins, R.id.list, 5);
        ((TextView) ((TableRow) ((TableLayout) pins.findViewById(R.id.list)).getChildAt(1)).getChildAt(4)).setText("5");
        ((TextView) ((TableRow) ((TableLayout) pins.findViewById(R.id.list)).getChildAt(1)).getChildAt(6)).setText("gift");
        click(pins, R.id.recharge_button);
        waitUntil(() -> cell(pins, R.id.list, 1, 2).equals("15.00"));

        // The payments screen is opened on top of the PIN screen, with no new login.
        ViewPaymentActivity payments = open(ViewPaymentActivity.class, new Intent(app, ViewPaymentActivity.class));
        waitForRows(payments, R.id.list, 4);
        assertEquals("65.00", cell(payments, R.id.list_summary, 1, 0));
        assertEquals("20.00", cell(payments, R.id.list_summary, 1, 1));
        // The new payment is listed first, with serial 1, its PIN, its type, the amount to two
        // decimals, the note and the reseller who made it.
        String[] made = {"1", "1000001", "Recharge", "5.00", "gift", "reseller1"};
        for (int column = 0; column < made.length; column++) {
            assertEquals(made[column], cell(payments, R.id.list, 1, column));
        }
        assertEquals("PG: 1 of 1", text(payments, R.id.page_no));
    }

    @Test
    public void topUpHistoryListsTheTopUps() {
        MobileTopUpHistoryActivity history = screen("reseller1", MobileTopUpHistoryActivity.class);
        waitForRows(history, R.id.list, 3);
        // The newest top-up comes first, with serial 1.
        String[] newest = {"1", "919811111111", "200.00", "client1", "Failed"};
        for (int column = 0; column < newest.length; column++) {
            assertEquals(newest[column], cell(history, R.id.list, 1, column));
        }
        assertEquals("PG: 1 of 1", text(history, R.id.page_no));
    }
}
