/*
 * Drives the app's login flow end to end under Robolectric, against the SwitchServer that
 * SwitchTestBase starts for each test. It covers the launcher, the server settings screen,
 * password and OTP login, the home menu and balance, the ways back to login, and the about and
 * exit menu items. Each test moves between screens through the base class's open, next and resume,
 * so only one screen is resumed at a time. Tests wait with waitUntil or waitForToast, because
 * replies arrive on a background task or the client's reader thread.
 */
package com.elvalio.itelswitchplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Start, server settings, login, OTP, home, logout, login required, about and exit. */
public class LoginJobsTest extends SwitchTestBase {

    /**
     * The default preferences are the ones startServer writes the server address into, so tests
     * read and change the app's own settings through this.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void launcherOpensLoginWithSavedCredentials() {
        // commit rather than apply writes both values before the launcher is built, so the login
        // screen finds them when it is created.
        prefs().edit().putString("userid", "reseller1").putString("password", "pass123").commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        assertEquals("reseller1", text(login, R.id.userid));
        assertEquals("pass123", text(login, R.id.password));
        assertEquals("Login", text(login, R.id.submit_button));
    }

    @Test
    public void settingsScreenPointsTheLoginAtTheServer() {
        // The free port that startServer chose is kept before the address is removed, so it can be
        // typed back into the settings screen below.
        String port = prefs().getString("port", "");
        prefs().edit().remove("ip").remove("port").commit();
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The controller is kept so that the login screen can be brought back after the settings
        // screen, because open replaces current.
        ActivityController<LoginActivity> loginController = (ActivityController<LoginActivity>) current;
        type(login, R.id.userid, "reseller1");
        type(login, R.id.password, "pass123");
        click(login, R.id.submit_button);
        // With no address saved, submitting is refused at once with a toast, and no request
        // reaches the server.
        assertEquals("Please set Server IP-Port from Settings menu...", ShadowToast.getTextOfLatestToast());

        shadowOf(login).clickMenuItem(R.id.settings);
        SaveIPPortActivity settings = next(SaveIPPortActivity.class);
        EditText octet = settings.findViewById(R.id.ip_add1);
        // Appending 6 to 25 would make 256, and the field is expected to keep 25.
        octet.setText("25");
        octet.append("6");
        assertEquals("25", octet.getText().toString());
        type(settings, R.id.ip_add1, "127");
        type(settings, R.id.ip_add2, "0");
        type(settings, R.id.ip_add3, "0");
        type(settings, R.id.ip_add4, "1");
        type(settings, R.id.port, port);
        click(settings, R.id.save_button);
        assertEquals("127.0.0.1", prefs().getString("ip", ""));

        // The resumed login screen now reaches the saved address, and the same credentials open
        // home.
        click(resume(loginController), R.id.submit_button);
        next(HomeActivity.class);

        // The menu is clicked on the paused login screen, which is still enough to start the
        // settings screen again.
        shadowOf(login).clickMenuItem(R.id.settings);
        settings = next(SaveIPPortActivity.class);
        type(settings, R.id.ip_add3, "");
        click(settings, R.id.save_button);
        shadowOf(login).clickMenuItem(R.id.settings);
        settings = next(SaveIPPortActivity.class);
        // A blank third octet is expected to be saved as blank, while the fourth keeps its value.
        assertEquals("", text(settings, R.id.ip_add3));
        assertEquals("1", text(settings, R.id.ip_add4));
    }

    @Test
    public void loginOpensHomeWithBalanceAndCommission() {
        HomeActivity home = login("reseller1", "pass123");
        assertEquals("reseller1", text(home, R.id.reseller_name));
        // The balance arrives after home is shown, so the test waits for the text rather than
        // reading it once.
        waitUntil(() -> text(home, R.id.balance).equals("$1500.00 (5%)"));
        assertEquals("reseller1", prefs().getString("userid", ""));
        // Only the user id is kept for the next start; the password is not stored.
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnLogin() {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.userid, "reseller1");
        click(login, R.id.submit_button);
        assertEquals("Please fill all the required fields...", ShadowToast.getTextOfLatestToast());
        // Only the empty password field gets the error background; the filled user id does not.
        assertTrue(isRed(login, R.id.password));

        type(login, R.id.password, "wrong");
        click(login, R.id.submit_button);
        waitForToast("Login Unsuccessfull! Username and Password not found in Database.");
        // Null means no activity was started, neither by this attempt nor by the empty-field one
        // before it.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Logs in as a user whose server data asks for an OTP, then waits for the dialog in
     * LoginActivity's otpDialog field; the test shares the package, so it can read that field
     * directly.
     */
    private Dialog otpDialog(String user) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        type(login, R.id.userid, user);
        type(login, R.id.password, "pass123");
        click(login, R.id.submit_button);
        waitUntil(() -> login.otpDialog != null && login.otpDialog.isShowing());
        return login.otpDialog;
    }

    @Test
    public void rightOtpOpensHome() {
        Dialog dialog = otpDialog("otpuser");
        ((EditText) dialog.findViewById(R.id.otp)).setText("4321");
        // 4321 is accepted for otpuser, so submitting opens home for that user.
        click(dialog.findViewById(R.id.submit_button));
        HomeActivity home = next(HomeActivity.class);
        assertEquals("otpuser", text(home, R.id.reseller_name));
    }

    @Test
    public void emptyOrWrongOtpIsRefusedAndCancelCloses() {
        Dialog dialog = otpDialog("otpuser");
        // An empty OTP is refused on the device with a toast.
        click(dialog.findViewById(R.id.submit_button));
        assertEquals("OTP value cannot be empty", ShadowToast.getTextOfLatestToast());

        // Each case starts a fresh login, because cancel closes the dialog that was open.
        dialog = otpDialog("otpuser");
        click(dialog.findViewById(R.id.cancel_button));
        assertFalse(dialog.isShowing());

        dialog = otpDialog("otpuser");
        ((EditText) dialog.findViewById(R.id.otp)).setText("1111");
        click(dialog.findViewById(R.id.submit_button));
        waitForToast("You have entered wrong OTP.");
    }

    /**
     * The grid's adapter makes item views on demand, so each view is built here with no view to
     * reuse. The button is then looked up by the adapter's item id, which serves as its view id,
     * and the list keeps the grid's order.
     */
    private List<Button> menuButtons(HomeActivity home) {
        GridView grid = home.findViewById(R.id.menu_buttons);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            buttons.add(grid.getAdapter().getView(i, null, grid).findViewById((int) grid.getAdapter().getItemId(i)));
        }
        return buttons;
    }

    @Test
    public void homeShowsTheAllowedButtonsAndEachOpensItsScreen() {
        HomeActivity home = login("reseller1", "pass123");
        List<Button> buttons = menuButtons(home);
        assertEquals(9, buttons.size());
        // Buttons 1 to 8 open these screens in this order; button 0 is the one the server test
        // below clicks after the server has stopped.
        Class<?>[] screens = {RechargePinActivity.class, RechargeClientActivity.class, RequestMobileTopUpActivity.class,
                ActiveCallActivity.class, MonitoringReportActivity.class, ViewPaymentActivity.class,
                MobileTopUpHistoryActivity.class, ProfitSummaryActivity.class};
        for (int i = 0; i < screens.length; i++) {
            click(buttons.get(i + 1));
            // startedIntent consumes each matched intent, so every pass waits for a new start
            // rather than finding an old one.
            startedIntent(screens[i].getName());
        }

        // A second login replaces the home screen; prepaid1 is expected to see only two buttons.
        login("prepaid1", "pass123");
        List<String> labels = new ArrayList<>();
        for (Button button : menuButtons((HomeActivity) current.get())) {
            labels.add(button.getText().toString());
        }
        assertEquals(List.of("Add Agent", "Profit Summary"), labels);
    }

    @Test
    public void homeFetchesTheBalanceAgainWhenItComesBack() {
        HomeActivity home = login("reseller1", "pass123");
        ActivityController<HomeActivity> homeController = (ActivityController<HomeActivity>) current;
        // Button 2 opens RechargeClientActivity; row 0 of its table is the title, row 1 is subres
        // and row 2 is client1.
        click(menuButtons(home).get(2));
        RechargeClientActivity clients = next(RechargeClientActivity.class);
        waitUntil(() -> clients.listTable.getChildCount() > 1);
        TableRow client1 = (TableRow) clients.listTable.getChildAt(2);
        ((EditText) client1.getChildAt(4)).setText("100");
        click(clients, R.id.recharge_button);
        // Column 4 takes the amount and column 2 shows the balance: 75.50 plus 100 gives 175.50.
        waitUntil(() -> ((TextView) client1.getChildAt(2)).getText().toString().equals("175.50"));
        click(clients, R.id.home_button);
        resume(homeController);
        // Resuming home fetches the balance again, and 1500.00 less the 100 recharged gives
        // 1400.00.
        waitUntil(() -> text(home, R.id.balance).equals("$1400.00 (5%)"));
    }

    @Test
    public void logoutFromHomeBackAndOtherScreensOpensLogin() {
        HomeActivity home = login("reseller1", "pass123");
        click(home, R.id.logout_button);
        startedIntent(LoginActivity.class.getName());

        home = login("reseller1", "pass123");
        // Back asks for confirmation in an AlertDialog, and its positive button logs out.
        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        startedIntent(LoginActivity.class.getName());

        home = login("reseller1", "pass123");
        click(menuButtons(home).get(1));
        RechargePinActivity pins = next(RechargePinActivity.class);
        click(pins, R.id.logout_button);
        startedIntent(LoginActivity.class.getName());
    }

    @Test
    public void aServerThatGoesAwayEndsTheSessionAtTheLogin() throws Exception {
        HomeActivity home = login("reseller1", "pass123");
        // Stopping the server ends the app's reader, which reports this with a toast; the next
        // request, from button 0, cannot connect and leads back to login.
        server.stop();
        waitForToast("Could not read data.. ");
        click(menuButtons(home).get(0));
        waitForToast("Cannot Connect to server!! Connection Refused.");
        startedIntent(LoginActivity.class.getName());
    }

    @Test
    public void expiredSessionAsksToLoginAgain() throws Exception {
        startServer(dataWith("idle|600", "idle|1"));
        HomeActivity home = login("reseller1", "pass123");
        ActivityController<HomeActivity> homeController = (ActivityController<HomeActivity>) current;
        // With the replaced data line, the 1.5 s pause followed by leaving home for AboutActivity
        // and resuming it is expected to show the login-first toast and open login.
        Thread.sleep(1500);
        open(AboutActivity.class, new Intent(app, AboutActivity.class));
        resume(homeController);
        waitForToast("You need to login first!!");
        startedIntent(LoginActivity.class.getName());
    }

    @Test
    public void aboutShowsNameAndVersionAndExitGoesHome() {
        HomeActivity home = login("reseller1", "pass123");
        shadowOf(home).clickMenuItem(R.id.about);
        AboutActivity about = next(AboutActivity.class);
        assertEquals("Version 1.0", text(about, R.id.version));

        shadowOf(home).clickMenuItem(R.id.exit);
        // Exit starts LauncherActivity with the exit extra set. Building the launcher with that
        // intent then starts the system home screen instead of login.
        Intent exit = startedIntent(LauncherActivity.class.getName());
        assertTrue(exit.getBooleanExtra("exit", false));
        open(LauncherActivity.class, exit);
        Intent homeScreen = startedIntent(Intent.ACTION_MAIN);
        assertTrue(homeScreen.hasCategory(Intent.CATEGORY_HOME));
    }
}
