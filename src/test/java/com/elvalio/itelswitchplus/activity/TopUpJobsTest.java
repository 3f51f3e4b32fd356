/*
 * Drives RequestMobileTopUpActivity under Robolectric through a mobile top-up in order: client id,
 * then the country, operator and service spinners, then an amount the switch prices, a mobile
 * number and submit, and finally the history screen. Each test logs in through screen(), so the
 * user's role decides which fields the screen offers. Checks the activity makes by itself are
 * asserted right after a click. Anything that depends on the switch, such as suggestions, spinner
 * contents, prices and result toasts, goes through waitUntil or waitForToast.
 */
package com.elvalio.itelswitchplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Request a mobile top-up. */
public class TopUpJobsTest extends SwitchTestBase {

    /**
     * Logging in before opening means the activity starts with that user's role: reseller1 gets a
     * client field and client1 does not.
     */
    private RequestMobileTopUpActivity screen(String user, String password) {
        login(user, password);
        return open(RequestMobileTopUpActivity.class, new Intent(app, RequestMobileTopUpActivity.class));
    }

    private static int count(Activity activity, int spinner) {
        Spinner view = activity.findViewById(spinner);
        // A spinner with no adapter yet counts as 0 rather than throwing, so a wait can poll it
        // before the screen fills it.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    /** Types the client id, waits for the suggestions and confirms it with the keyboard's action. */
    private void chooseClient(RequestMobileTopUpActivity screen, String id, int suggestions) {
        AutoCompleteTextView client = screen.findViewById(R.id.client_pin);
        client.setText(id);
        // The expected count pins the lookup's answer for the typed text, for example 1 suggestion
        // for "client1" and 6 for "client". This means the confirm below never runs on a
        // half-loaded list.
        waitUntil(() -> client.getAdapter() != null && client.getAdapter().getCount() == suggestions);
        client.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> true);
    }

    /** Opens the amount chooser and confirms it; the switch's cost then shows. */
    private void chooseAmount(RequestMobileTopUpActivity screen, String amount, String cost) {
        click(screen, R.id.top_up_amount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View entry = dialog.findViewById(R.id.get_topup_amount);
        // The entry is a Spinner when the service has denominations and an EditText when the
        // amount must be typed, as for Robi in robiForClient3.
        if (entry instanceof Spinner) {
            Spinner denominations = (Spinner) entry;
            for (int i = 0; i < denominations.getCount(); i++) {
                // The match uses equals, so an amount that is not in the list leaves the current
                // selection as it is, and the wait below is then never met.
                if (amount.equals(denominations.getItemAtPosition(i))) {
                    denominations.setSelection(i);
                }
            }
        } else {
            ((EditText) entry).setText(amount);
        }
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Both views must update before the caller goes on, for example amount "100" with cost
        // "0.95" for client1.
        waitUntil(() -> cost.equals(text(screen, R.id.account_cost)) && amount.equals(text(screen, R.id.top_up_amount)));
    }

    @Test
    public void topUpGoesThroughClientCountryOperatorServiceAndAmount() {
        RequestMobileTopUpActivity screen = screen("reseller1", "pass123");
        chooseClient(screen, "client1", 1);
        // A non-null denomValues shows the chosen service has denominations, so chooseAmount will
        // find a Spinner.
        waitUntil(() -> count(screen, R.id.top_up_country) == 3 && count(screen, R.id.mobile_operator) == 2
                && count(screen, R.id.service_type) == 2 && screen.controller.denomValues != null);
        // The amount is in the destination currency and the cost in the account's: 100 BDT is
        // charged 0.95 USD.
        assertEquals("BDT", text(screen, R.id.top_currency_type));
        assertEquals("USD", text(screen, R.id.cost_currency_type));
        chooseAmount(screen, "100", "0.95");
        type(screen, R.id.mobile_number, "8801712345678");
        click(screen, R.id.submit_button);
        // The amount comes back with two decimals, "100.00" for the "100" chosen.
        waitForToast("Top-up request accepted: 100.00 BDT to 8801712345678");

        MobileTopUpHistoryActivity history = open(MobileTopUpHistoryActivity.class, new Intent(app, MobileTopUpHistoryActivity.class));
        waitForRows(history, R.id.list, 4);
        assertEquals("8801712345678", cell(history, R.id.list, 1, 1));
    }

    @Test
    public void refusesAMissingOrUnknownClientId() {
        RequestMobileTopUpActivity screen = screen("reseller1", "pass123");
        click(screen, R.id.submit_button);
        // This check happens on the screen itself, so the toast is there without waiting.
        assertEquals("Please enter a Client ID", ShadowToast.getTextOfLatestToast());
        // "client" yields six suggestions but is not itself a client, so the lookup fails. After
        // that, submit asks for a valid id instead of any id.
        chooseClient(screen, "client", 6);
        waitForToast("Client id not found!!");
        click(screen, R.id.submit_button);
        assertEquals("Please enter a valid Client ID", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAMissingMobileNumberOrCost() {
        RequestMobileTopUpActivity screen = screen("reseller1", "pass123");
        chooseClient(screen, "client1", 1);
        waitUntil(() -> count(screen, R.id.service_type) == 2);
        // With neither a number nor an amount, the number is checked first. The amount-and-cost
        // refusal shows only once a number is typed.
        click(screen, R.id.submit_button);
        assertEquals("Please Enter a valid mobile number.", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.mobile_number, "8801712345678");
        click(screen, R.id.submit_button);
        assertEquals("Please Enter a valid top up amount and validate Account cost.", ShadowToast.getTextOfLatestToast());
    }

    /** client3 (balance 5.00) and Robi, whose one service has no denominations: the amount is typed. */
    private RequestMobileTopUpActivity robiForClient3() {
        RequestMobileTopUpActivity screen = screen("reseller1", "pass123");
        chooseClient(screen, "client3", 1);
        waitUntil(() -> count(screen, R.id.mobile_operator) == 2);
        ((Spinner) screen.findViewById(R.id.mobile_operator)).setSelection(1);
        waitUntil(() -> count(screen, R.id.service_type) == 1);
        return screen;
    }

    @Test
    public void switchRefusesATopUpOverTheClientsBalance() {
        RequestMobileTopUpActivity screen = robiForClient3();
        // 1000 BDT costs 9.40, which is over client3's 5.00 USD balance. The refusal comes from
        // the switch, so it is awaited rather than asserted at once.
        chooseAmount(screen, "1000", "9.40");
        type(screen, R.id.mobile_number, "8801812345678");
        click(screen, R.id.submit_button);
        waitForToast("Top-up refused: insufficient balance (5.00 USD, cost 9.40)");
    }

    @Test
    public void anAmountTheSwitchRefusesLeavesNoStaleCost() {
        RequestMobileTopUpActivity screen = robiForClient3();
        chooseAmount(screen, "100", "0.94");
        click(screen, R.id.top_up_amount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.get_topup_amount)).setText("ten");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        waitForToast("Invalid amount or operator");
        // After "ten" is refused, the label returns to its placeholder instead of keeping the
        // earlier "100" and its 0.94 cost.
        assertEquals("Click to edit", text(screen, R.id.top_up_amount));
    }

    /** Chooses the United Kingdom, which has no operators: the operator and service spinners empty. */
    private void chooseCountryWithoutOperators(RequestMobileTopUpActivity screen) {
        ((Spinner) screen.findViewById(R.id.top_up_country)).setSelection(2);
        waitUntil(() -> count(screen, R.id.mobile_operator) == 0);
    }

    /** Confirms the amount dialog as it stands and returns its amount entry. */
    private View confirmAmount(RequestMobileTopUpActivity screen) {
        click(screen, R.id.top_up_amount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The entry is read after confirming, to tell which kind of dialog the screen built.
        return dialog.findViewById(R.id.get_topup_amount);
    }

    @Test
    public void withoutAnOperatorNothingIsPricedOrSubmitted() {
        RequestMobileTopUpActivity screen = screen("reseller1", "pass123");
        chooseClient(screen, "client1", 1);
        waitUntil(() -> count(screen, R.id.service_type) == 2 && screen.controller.denomValues != null);
        chooseAmount(screen, "100", "0.95");
        type(screen, R.id.mobile_number, "8801712345678");
        chooseCountryWithoutOperators(screen);
        click(screen, R.id.submit_button);
        // The cost priced before the country change no longer counts, so submit refuses even
        // though an amount and a number were given.
        assertEquals("Please Enter a valid top up amount and validate Account cost.", ShadowToast.getTextOfLatestToast());
        // The dialog still offers the denominations of the last loaded service, but confirming it
        // with no operator only raises the toast.
        assertTrue(confirmAmount(screen) instanceof Spinner);
        assertEquals("Please select cleint id and mobile operator first.", ShadowToast.getTextOfLatestToast());

        ((Spinner) screen.findViewById(R.id.top_up_country)).setSelection(0);
        waitUntil(() -> count(screen, R.id.mobile_operator) == 2 && count(screen, R.id.service_type) == 2);
        // Choosing Robi makes the last loaded service one without denominations, so leaving for
        // the United Kingdom afterwards yields a typed-amount dialog.
        answersWhileBusy(() -> ((Spinner) screen.findViewById(R.id.mobile_operator)).setSelection(1),
                () -> count(screen, R.id.service_type) == 1);
        chooseCountryWithoutOperators(screen);
        // This clears the identical earlier toast, so the assert below holds only if this confirm
        // raises its own.
        ShadowToast.reset();
        assertTrue(confirmAmount(screen) instanceof EditText);
        assertEquals("Please select cleint id and mobile operator first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endUserHasNoClientFieldAndGetsCountriesAtOnce() {
        RequestMobileTopUpActivity screen = screen("client1", "c1pass");
        // INVISIBLE, not GONE: the hidden field keeps its place in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.client_pin).getVisibility());
        waitUntil(() -> count(screen, R.id.top_up_country) == 3);
    }

    @Test
    public void phonebookFillsTheNumberAndResetClearsTheScreen() {
        RequestMobileTopUpActivity screen = screen("reseller1", "pass123");
        chooseClient(screen, "client1", 1);
        waitUntil(() -> count(screen, R.id.service_type) == 2);
        Intent picker = openPhonebook(screen);
        pickContact(screen, picker, "8");
        // The number is kept as the contact holds it, including the leading "+".
        assertEquals("+8801711000009", text(screen, R.id.mobile_number));
        pickContact(screen, picker, "7");
        pickContact(screen, picker, "6");
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        // After these picks the screen asks which of three numbers to use, and item 2 (zero-based)
        // is the third.
        assertEquals(3, numbers.getListView().getAdapter().getCount());
        shadowOf(numbers).clickOnItem(2);
        assertEquals("+8801911000006", text(screen, R.id.mobile_number));

        click(screen, R.id.reset_button);
        // Joining the three texts checks in one step that all of them are empty.
        assertEquals("", text(screen, R.id.client_pin) + text(screen, R.id.mobile_number) + text(screen, R.id.account_cost));
        // Counts are never negative, so a zero sum means both spinners are empty.
        assertEquals(0, count(screen, R.id.top_up_country) + count(screen, R.id.mobile_operator));
    }
}
