/*
 * Tests the PIN and client recharge screens against the data the SwitchServer loads. It covers
 * paging and searching their lists, recharging rows from amounts typed into table cells, and
 * changing a PIN or a client id together with its password. Each test logs in and opens the screen
 * directly. It then waits until both the list table and the page label match before reading cells,
 * because a background request fills the rows. Row 0 of each table is the title row, so data rows
 * start at index 1.
 */
package com.elvalio.itelswitchplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Recharge PINs and clients, and change a PIN or a client with its password. */
public class RechargeJobsTest extends SwitchTestBase {

    /**
     * Logging in first gives the app a session; the screen is then opened directly rather than
     * through a home button.
     */
    private <T extends Activity> T screen(Class<T> cls) {
        login("reseller1", "pass123");
        return open(cls, new Intent(app, cls));
    }

    private static TableRow row(Activity activity, int index) {
        return (TableRow) ((TableLayout) activity.findViewById(R.id.list)).getChildAt(index);
    }

    private static void typeCell(Activity activity, int row, int column, String text) {
        ((TextView) row(activity, row).getChildAt(column)).setText(text);
    }

    /**
     * The page label is checked as well as the row count. This stops a table that still shows an
     * earlier page or search of the same size from passing, and the count adds one for the title
     * row.
     */
    private void waitForRows(Activity activity, int rows, String page) {
        waitUntil(() -> ((TableLayout) activity.findViewById(R.id.list)).getChildCount() == rows + 1
                && page.equals(text(activity, R.id.page_no)));
    }

    @Test
    public void pinListPagesSearchesAndResets() {
        RechargePinActivity pins = screen(RechargePinActivity.class);
        // The unfiltered list holds seven PINs: five on page 1 and two on page 2.
        waitForRows(pins, 5, "PG: 1 of 2");
        assertEquals("1000001", cell(pins, R.id.list, 1, 0));
        assertEquals("promo", cell(pins, R.id.list, 1, 1));
        click(pins, R.id.next);
        waitForRows(pins, 2, "PG: 2 of 2");
        click(pins, R.id.prev);
        waitForRows(pins, 5, "PG: 1 of 2");

        type(pins, R.id.name, "gold");
        click(pins, R.id.search_button);
        waitForRows(pins, 3, "PG: 1 of 1");
        // The name field still holds gold while the PIN number is added, and a single row is
        // expected.
        type(pins, R.id.pinno, "2000002");
        click(pins, R.id.search_button);
        waitForRows(pins, 1, "PG: 1 of 1");
        click(pins, R.id.reset_button);
        assertEquals("", text(pins, R.id.pinno) + text(pins, R.id.name));
    }

    @Test
    public void rechargePinsUpdatesTheRowsAndResetAllClearsTheCells() {
        RechargePinActivity pins = screen(RechargePinActivity.class);
        waitForRows(pins, 5, "PG: 1 of 2");
        // Column 4 takes the amount, column 5 a second amount that later shows in column 3, and
        // column 6 a note.
        typeCell(pins, 1, 4, "5");
        typeCell(pins, 1, 5, "2.5");
        typeCell(pins, 2, 4, "1");
        typeCell(pins, 2, 6, "bonus");
        click(pins, R.id.recharge_button);
        // Row 1 is expected to read 15.00 after adding 5, and row 2 11.00 after adding 1; row 1's
        // 2.5 in column 5 shows as 2.50 in column 3.
        waitUntil(() -> cell(pins, R.id.list, 1, 2).equals("15.00"));
        assertEquals("2.50", cell(pins, R.id.list, 1, 3));
        assertEquals("11.00", cell(pins, R.id.list, 2, 2));
        // After a recharge the typed cells go back to 0.0 and the note is cleared.
        assertEquals("0.0", cell(pins, R.id.list, 1, 4));
        assertEquals("", cell(pins, R.id.list, 2, 6));

        typeCell(pins, 3, 4, "9");
        // Reset all clears the typed amounts, and nothing is recharged.
        click(pins, R.id.reset_all_button);
        assertEquals("0.0", cell(pins, R.id.list, 3, 4));

        // A word in place of a number makes the recharge fail with a toast.
        typeCell(pins, 3, 4, "nine");
        click(pins, R.id.recharge_button);
        waitForToast("Recharege pin unsuccessful");
    }

    @Test
    public void changePinFetchesThePasswordAndChangesBoth() {
        RechargePinActivity pins = screen(RechargePinActivity.class);
        ActivityController<RechargePinActivity> list = (ActivityController<RechargePinActivity>) current;
        waitForRows(pins, 5, "PG: 1 of 2");
        // Column 7 of a row opens the change screen for that row's PIN, here 1000001.
        click(row(pins, 1).getChildAt(7));
        ChangePinPasswordActivity change = next(ChangePinPasswordActivity.class);
        assertEquals("1000001", text(change, R.id.pin));
        // The current password is fetched after the screen opens and fills both password fields.
        waitUntil(() -> text(change, R.id.pword).equals("1111") && text(change, R.id.conf_pword).equals("1111"));

        click(change, R.id.submit_button);
        // Comparing with the app's own string resources keeps this check independent of their
        // wording.
        assertEquals(change.getString(R.string.pin_required), ShadowToast.getTextOfLatestToast());
        assertTrue(isRed(change, R.id.n_pin));
        type(change, R.id.n_pin, "1000002");
        type(change, R.id.conf_pword, "other");
        click(change, R.id.submit_button);
        assertEquals(change.getString(R.string.passwod_doesnot_match), ShadowToast.getTextOfLatestToast());
        assertTrue(isRed(change, R.id.pword) && isRed(change, R.id.conf_pword));
        type(change, R.id.conf_pword, "1111");
        click(change, R.id.submit_button);
        // A PIN that another row already has is refused.
        waitForToast("PIN 1000002 is already taken");

        click(change, R.id.reset_button);
        assertEquals("", text(change, R.id.n_pin));
        type(change, R.id.n_pin, "1000009");
        // The confirmation field is expected to read 1111 again after the reset, before the test
        // overwrites it.
        waitUntil(() -> text(change, R.id.conf_pword).equals("1111"));
        type(change, R.id.pword, "abcd");
        type(change, R.id.conf_pword, "abcd");
        click(change, R.id.submit_button);
        waitForToast("PIN is successfully changed.");

        // Back on the list, searching 100000 is expected to give four PINs, with the new one,
        // 1000009, last.
        resume(list);
        type(pins, R.id.pinno, "100000");
        click(pins, R.id.search_button);
        waitForRows(pins, 4, "PG: 1 of 1");
        assertEquals("1000009", cell(pins, R.id.list, 4, 0));
    }

    @Test
    public void clientListPagesSearchesAndResets() {
        RechargeClientActivity clients = screen(RechargeClientActivity.class);
        waitForRows(clients, 5, "PG: 1 of 2");
        // Column 1 joins the client type with its percentage, and column 2 holds the balance.
        assertEquals("subres", cell(clients, R.id.list, 1, 0));
        assertEquals("reseller (4%)", cell(clients, R.id.list, 1, 1));
        assertEquals("75.50", cell(clients, R.id.list, 2, 2));
        click(clients, R.id.next);
        // The list holds six clients: five on page 1 and one on page 2.
        waitForRows(clients, 1, "PG: 2 of 2");
        assertEquals("client6", cell(clients, R.id.list, 1, 0));

        type(clients, R.id.customer_id, "client3");
        click(clients, R.id.search_button);
        waitForRows(clients, 1, "PG: 1 of 1");
        type(clients, R.id.customer_id, "");
        ((Spinner) clients.findViewById(R.id.client_type)).setSelection(1);
        click(clients, R.id.search_button);
        waitForRows(clients, 1, "PG: 1 of 1");
        assertEquals("subres", cell(clients, R.id.list, 1, 0));
        type(clients, R.id.customer_id, "x");
        click(clients, R.id.reset_button);
        assertEquals("", text(clients, R.id.customer_id));
        assertEquals(0, ((Spinner) clients.findViewById(R.id.client_type)).getSelectedItemPosition());
    }

    @Test
    public void resellerIdOpensItsClientsAndUpReturns() {
        RechargeClientActivity clients = screen(RechargeClientActivity.class);
        waitForRows(clients, 5, "PG: 1 of 2");
        // Clicking the id of subres lists that reseller's own clients, and cur_client_id names
        // whose list is shown; level_up returns to the logged-in reseller.
        click(row(clients, 1).getChildAt(0));
        waitForRows(clients, 1, "PG: 1 of 1");
        assertEquals("client3", cell(clients, R.id.list, 1, 0));
        assertEquals("subres", text(clients, R.id.cur_client_id));
        click(clients, R.id.level_up);
        waitForRows(clients, 5, "PG: 1 of 2");
        assertEquals("reseller1", text(clients, R.id.cur_client_id));
    }

    @Test
    public void rechargeClientsUpdatesTheRowsAndResetAllClearsTheCells() {
        RechargeClientActivity clients = screen(RechargeClientActivity.class);
        waitForRows(clients, 5, "PG: 1 of 2");
        // Row 1 gets an amount in column 4 and row 2 a second amount in column 5. The test then
        // expects 260.00 in row 1's balance and 15.00 in row 2's column 3.
        typeCell(clients, 1, 4, "10");
        typeCell(clients, 2, 5, "5");
        click(clients, R.id.recharge_button);
        waitUntil(() -> cell(clients, R.id.list, 1, 2).equals("260.00"));
        assertEquals("15.00", cell(clients, R.id.list, 2, 3));
        assertEquals("0.0", cell(clients, R.id.list, 1, 4));

        typeCell(clients, 3, 4, "3");
        click(clients, R.id.reset_all_button);
        assertEquals("0.0", cell(clients, R.id.list, 3, 4));

        typeCell(clients, 3, 4, "three");
        click(clients, R.id.recharge_button);
        waitForToast("Recharege Reseller unsuccessful");
    }

    @Test
    public void changeClientFetchesThePasswordAndChangesTheId() {
        RechargeClientActivity clients = screen(RechargeClientActivity.class);
        waitForRows(clients, 5, "PG: 1 of 2");
        // Row 2 is client1, as the list test above shows.
        click(row(clients, 2).getChildAt(7));
        ChangeClientPasswordActivity change = next(ChangeClientPasswordActivity.class);
        assertEquals("client1", text(change, R.id.cur_clientID));
        waitUntil(() -> text(change, R.id.pword).equals("c1pass"));

        click(change, R.id.submit_button);
        assertTrue(isRed(change, R.id.n_clientID));
        // The id client2 is refused even though the passwords match.
        type(change, R.id.n_clientID, "client2");
        type(change, R.id.conf_pword, "c1");
        click(change, R.id.submit_button);
        assertEquals(change.getString(R.string.passwod_doesnot_match), ShadowToast.getTextOfLatestToast());
        type(change, R.id.conf_pword, "c1pass");
        click(change, R.id.submit_button);
        waitForToast("Client ID change attempt was unsuccessful.");

        type(change, R.id.n_clientID, "client1b");
        type(change, R.id.pword, "newpass");
        type(change, R.id.conf_pword, "newpass");
        click(change, R.id.submit_button);
        waitForToast("Client ID successfully changed.");
        // After reset the current id is expected to read client1b, and the fetched password
        // newpass.
        click(change, R.id.reset_button);
        assertEquals("client1b", text(change, R.id.cur_clientID));
        waitUntil(() -> text(change, R.id.pword).equals("newpass"));
    }
}
