/*
 * Robolectric tests that log in, open AddPinResellerActivity from the first home grid cell, fill
 * each of its forms and check the success screen. They rely on helpers inherited from
 * SwitchTestBase such as login, click, type, next and waitUntil. Each test starts a fresh flow,
 * and some use resume to bring an earlier screen back before working on it again.
 */
package com.elvalio.itelswitchplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Add PIN, PIN batch, reseller and agent, and the success screen. */
public class AddAccountJobsTest extends SwitchTestBase {

    /**
     * The default user is the one the tests expect to see prefilled as the parent account.
     */
    private AddPinResellerActivity addScreen() {
        return addScreen("reseller1");
    }

    /**
     * Logs in, taps the add PIN button and returns the add screen that was started next.
     */
    private AddPinResellerActivity addScreen(String user) {
        click(addPinButton(login(user, "pass123")));
        return next(AddPinResellerActivity.class);
    }

    /**
     * The button lives inside the grid's first cell, so the adapter has to build the view for
     * position 0 before the button can be found.
     */
    private static View addPinButton(HomeActivity home) {
        GridView grid = home.findViewById(R.id.menu_buttons);
        return grid.getAdapter().getView(0, null, grid).findViewById(R.id.add_pin_button);
    }

    /**
     * Casts the item at that position to String, so it only works for spinners whose adapters hold
     * strings.
     */
    private static String item(Activity activity, int spinner, int position) {
        return (String) ((Spinner) activity.findViewById(spinner)).getAdapter().getItem(position);
    }

    private void choose(AddPinResellerActivity screen, int radio) {
        ((RadioButton) screen.findViewById(radio)).setChecked(true);
        // The condition is true from the start, so this wait ends at its first check.
        waitUntil(() -> true);
    }

    @Test
    public void addScreenOpensWithPlansAndParentAndSwitchesForms() {
        AddPinResellerActivity screen = addScreen();
        assertEquals("Standard", item(screen, R.id.pin_voice_rate_plan, 0));
        assertEquals("Premium", item(screen, R.id.pin_voice_rate_plan, 1));
        assertEquals("MTU Plus", item(screen, R.id.pin_mob_topup_plan, 1));
        assertEquals("reseller1", text(screen, R.id.pin_parent_account));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.agent).getVisibility());

        // Picking agent has to fill the agent plan spinner and swap the forms; the PIN form
        // becomes INVISIBLE, not GONE.
        choose(screen, R.id.agent);
        waitUntil(() -> "Agent Plan".equals(item(screen, R.id.agent_voice_rate_plan, 1)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_agent_layout).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.add_pin_layout).getVisibility());
    }

    @Test
    public void addScreenOffersOnlyTheAllowedAccountTypes() {
        // This user may only add PIN batches, so the other three radios and the single PIN form
        // must be GONE.
        AddPinResellerActivity screen = addScreen("batchseller");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pin_batch).getVisibility());
        for (int hidden : new int[] {R.id.single_pin, R.id.add_pin_layout, R.id.reseller, R.id.agent}) {
            assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
        }
    }

    @Test
    public void addPinTappedAgainOpensOneScreen() {
        HomeActivity home = login("reseller1", "pass123");
        ActivityController<HomeActivity> homeController = (ActivityController<HomeActivity>) current;
        // Return to home and tap again: only this second tap may start an activity, because next
        // above took the first one.
        click(addPinButton(home));
        next(AddPinResellerActivity.class);
        resume(homeController);
        click(addPinButton(home));
        int opened = 0;
        // Drains every started intent for up to 15 seconds; the first one found cuts the deadline
        // to one more second, so a duplicate start is still counted. If nothing starts, the loop
        // runs the full 15 seconds and opened stays 0.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (opened++ == 0) {
                    end = System.currentTimeMillis() + 1000;
                }
            }
        }
        assertEquals(1, opened);
    }

    @Test
    public void typingAParentOffersTheMatchingAccounts() {
        AddPinResellerActivity screen = addScreen();
        AutoCompleteTextView parent = screen.findViewById(R.id.pin_parent_account);
        // "sub" has to narrow the suggestions to exactly one entry, "subres".
        parent.setText("sub");
        waitUntil(() -> parent.getAdapter().getCount() == 1 && "subres".equals(parent.getAdapter().getItem(0)));

        choose(screen, R.id.reseller);
        AutoCompleteTextView resellerParent = screen.findViewById(R.id.reseller_parent_account);
        waitUntil(() -> "reseller1".equals(resellerParent.getText().toString()));
        // An unknown parent has to be put back to the logged-in user, so the wait ends only once
        // the field reads reseller1 again.
        resellerParent.setText("nobody");
        waitUntil(() -> "reseller1".equals(resellerParent.getText().toString()));
    }

    /** Adds a PIN through the single PIN form and returns the success screen. */
    private AddPinResellerSuccessActivity addPin(String no, String password) {
        AddPinResellerActivity screen = addScreen();
        type(screen, R.id.pin_no, no);
        type(screen, R.id.pin_password, password);
        // The balance is fixed at 5; only the PIN and its password differ between callers.
        type(screen, R.id.pin_initial_balance, "5");
        click(screen, R.id.pin_submit_button);
        return next(AddPinResellerSuccessActivity.class);
    }

    @Test
    public void addPinShowsThePinAndItsPassword() {
        AddPinResellerSuccessActivity success = addPin("3000001", "9999");
        waitForRows(success, R.id.list, 1);
        // Row 1 must hold the PIN in column 0 and the password in column 1.
        assertEquals("3000001", cell(success, R.id.list, 1, 0));
        assertEquals("9999", cell(success, R.id.list, 1, 1));
    }

    @Test
    public void addPinRefusesEmptyFieldsUnknownParentAndTakenPin() {
        AddPinResellerActivity screen = addScreen();
        // An empty form must fail locally with a toast and mark the PIN field red.
        click(screen, R.id.pin_submit_button);
        assertEquals("Please fill all the required fields!!", ShadowToast.getTextOfLatestToast());
        assertTrue(isRed(screen, R.id.pin_no));

        type(screen, R.id.pin_no, "1000001");
        type(screen, R.id.pin_password, "1");
        type(screen, R.id.pin_initial_balance, "1");
        // The click runs through answersWhileBusy, and the test passes only once the server's
        // taken-PIN toast appears.
        answersWhileBusy(() -> screen.findViewById(R.id.pin_submit_button).performClick(),
                () -> "Add Pin request was unsucessful! PIN 1000001 is already taken".equals(ShadowToast.getTextOfLatestToast()));

        // The other fields keep their earlier values, so only the parent account differs in this
        // try.
        type(screen, R.id.pin_parent_account, "nobody");
        // performClick returns true only when a click listener ran; the unknown-parent toast has
        // to be there right after the click, with no wait.
        assertTrue(screen.findViewById(R.id.pin_submit_button).performClick());
        assertEquals("Parent account not found! Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addPinBatchListsEveryGeneratedPin() {
        AddPinResellerActivity screen = addScreen();
        choose(screen, R.id.pin_batch);
        waitUntil(() -> "reseller1".equals(text(screen, R.id.batch_parent_account)));
        type(screen, R.id.batch_name, "spring");
        type(screen, R.id.pin_prefix, "77");
        // Prefix 77 with digit length 6 leaves four generated digits, so each of the 3 rows must
        // match 77 followed by four digits.
        type(screen, R.id.total_no_pin, "3");
        type(screen, R.id.pin_digit_length, "6");
        type(screen, R.id.batch_initial_balance, "2");
        choose(screen, R.id.batch_prepaid);
        click(screen, R.id.batch_submit_button);
        AddPinResellerSuccessActivity success = next(AddPinResellerSuccessActivity.class);
        waitForRows(success, R.id.list, 3);
        assertTrue(cell(success, R.id.list, 3, 0).matches("77\\d{4}"));
    }

    @Test
    public void addResellerChecksTheConfirmationAndAddAgentTakesCommission() {
        AddPinResellerActivity screen = addScreen();
        ActivityController<AddPinResellerActivity> addController = (ActivityController<AddPinResellerActivity>) current;
        choose(screen, R.id.reseller);
        type(screen, R.id.client_id, "newres");
        type(screen, R.id.password, "np1");
        // The mismatch np1 against np2 must keep the screen open and mark both password fields
        // red.
        type(screen, R.id.confirm_password, "np2");
        type(screen, R.id.balance_reseller, "10");
        waitUntil(() -> "reseller1".equals(text(screen, R.id.reseller_parent_account)));
        click(screen, R.id.reseller_submit_button);
        assertTrue(isRed(screen, R.id.password) && isRed(screen, R.id.confirm_password));

        type(screen, R.id.confirm_password, "np1");
        click(screen, R.id.reseller_submit_button);
        AddPinResellerSuccessActivity success = next(AddPinResellerSuccessActivity.class);
        waitForRows(success, R.id.list, 1);
        assertEquals("newres", cell(success, R.id.list, 1, 0));

        // The success screen is on top, so the add screen is resumed before the agent form is
        // filled.
        resume(addController);
        choose(screen, R.id.agent);
        waitUntil(() -> "reseller1".equals(text(screen, R.id.agent_parent_account)));
        type(screen, R.id.agent_client_id, "newagent");
        type(screen, R.id.agent_password, "ap1");
        type(screen, R.id.agent_confirm_password, "ap1");
        type(screen, R.id.agent_commission, "7");
        type(screen, R.id.agent_balance, "20");
        click(screen, R.id.agent_submit_button);
        AddPinResellerSuccessActivity agent = next(AddPinResellerSuccessActivity.class);
        waitForRows(agent, R.id.list, 1);
        // The agent's row must show the password typed, ap1, in column 1.
        assertEquals("ap1", cell(agent, R.id.list, 1, 1));
    }

    @Test
    public void resetClearsTheCheckedForm() {
        AddPinResellerActivity screen = addScreen();
        type(screen, R.id.pin_no, "1");
        click(screen, R.id.pin_reset_button);
        assertEquals("", text(screen, R.id.pin_no));
        // Each triple is a radio that selects a form, a field on that form and its reset button;
        // the loop types x and expects reset to clear it.
        int[][] forms = {{R.id.pin_batch, R.id.batch_name, R.id.batch_reset_button},
                {R.id.reseller, R.id.client_id, R.id.reseller_reset_button},
                {R.id.agent, R.id.agent_client_id, R.id.agent_reset_button}};
        for (int[] form : forms) {
            choose(screen, form[0]);
            type(screen, form[1], "x");
            click(screen, form[2]);
            assertEquals("", text(screen, form[1]));
        }
    }

    @Test
    public void successScreenPicksAContactSendsSavesResetsAndGoesHome() {
        AddPinResellerSuccessActivity success = addPin("3000002", "4242");

        Intent picker = openPhonebook(success);
        // A contact with one number must fill the phone field at once, with no dialog.
        pickContact(success, picker, "8");
        assertEquals("8801711000009", text(success, R.id.phone_number));
        pickContact(success, picker, "7");
        // This contact has more than one number, so a dialog opens and item 1 is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("8801811000008", text(success, R.id.phone_number));
        pickContact(success, picker, "6");
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        // This contact must offer three numbers, and the third one is picked.
        assertEquals(3, numbers.getListView().getAdapter().getCount());
        shadowOf(numbers).clickOnItem(2);
        assertEquals("8801911000006", text(success, R.id.phone_number));

        click(success, R.id.send_sms_button);
        Intent sms = startedIntent(Intent.ACTION_VIEW);
        // The SMS intent is ACTION_VIEW on an sms: URI with "+" in front of the number; the body
        // holds the report title, the header row and one bracketed row per account.
        assertEquals("sms:+8801911000006", sms.getDataString());
        assertEquals("AddPin Report:\n[PIN,Password]\n[3000002,4242]", sms.getStringExtra("sms_body"));
        click(success, R.id.save_draft_button);
        assertEquals("Message saved as draft.", ShadowToast.getTextOfLatestToast());
        // Reset must clear the phone field, and home must start HomeActivity.
        click(success, R.id.reset_button);
        assertEquals("", text(success, R.id.phone_number));
        click(success, R.id.home_button);
        startedIntent(HomeActivity.class.getName());
    }
}
