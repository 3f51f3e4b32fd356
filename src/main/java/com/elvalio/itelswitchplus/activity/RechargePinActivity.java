/*
 * Screen that lists PINs page by page from the server, filters them by PIN number and name, and
 * lets the user enter recharge, credit and description values per row before submitting them.
 * loadPins sends the page request on a background task. The server's reply arrives as a broadcast,
 * which the receiver turns into handler posts that rebuild or update the table on the UI thread.
 * The shared ServerClient singleton holds the connection checks, the shared progress dialog and
 * the page count in responseTag, so paging depends on the last reply having set it. The receiver
 * is registered only between onResume and onPause.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;
import app.model.UserProfile;

public class RechargePinActivity extends Activity implements OnClickListener {
    /**
     * Created in onCreate on the UI thread, so runnables posted to it from clicks and the receiver
     * run there in the order they were posted.
     */
    private Handler handler = null;
    ServerClient session = null;
    private Button resetAllButton = null, rechargeButton = null, homeButton = null, logoutButton = null;
    private Button resetButton = null, searchButton = null;
    TableLayout list = null;
    TextView prevView = null, nextView = null, pageNoView = null;
    private EditText pinNoInput = null, nameInput = null;
    /**
     * Zero-based page sent with each request; the prev and next checks keep it between 0 and the
     * page count minus 1.
     */
    int pageIndex = 0;
    /**
     * Filter values of the last search, empty until one is run. Typing in the inputs changes
     * nothing until Search is pressed, and Reset clears only the inputs, not these.
     */
    private String searchPinNo = "", searchName = "";

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // responseTag is parsed as the page count. With "3", prev works from pages 1 and 2 and
        // does nothing on page 0. A non-numeric tag makes parseInt throw here.
        case R.id.prev:
            if (pageIndex > 0
                    && pageIndex < Integer.parseInt(session.responseTag)) {
                pageIndex--;
                loadPins();
            }
            break;
        case R.id.next:
            // Next stops one short of the count: with "3", page 2 is the last, so only pages 0 and
            // 1 can advance.
            if (pageIndex >= 0
                    && pageIndex < Integer.parseInt(session.responseTag) - 1) {
                pageIndex++;
                loadPins();
            }
            break;
        case R.id.recharge_button:
            // When offline or disconnected, submission is skipped without any dialog or message.
            if (session.isNetworkAvailable() && session.isConnected()) {
                session.executeTask(new PinDataSubmitTask(this));
            }
            break;
        case R.id.reset_all_button:
            // Clearing is posted rather than run inline, so it queues behind any table update the
            // receiver has already posted.
            handler.post(new PinTableClearer(this));
            break;
        case R.id.home_button:
            session.openHomeActivity(this);
            break;
        case R.id.logout_button:
            session.startLogout(this);
            break;
        case R.id.reset_button:
            pinNoInput.setText("");
            nameInput.setText("");
            break;
        case R.id.search_button:
            // Search snapshots both inputs and restarts at page 0, since the old page index may
            // lie past the filtered result's page count.
            searchPinNo = pinNoInput.getText().toString();
            searchName = nameInput.getText().toString();
            pageIndex = 0;
            loadPins();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rechargepin);
        // Points the shared client at this screen as its context; onResume repeats this after
        // other screens may have changed it.
        session = ServerClient.getInstance(this);
        session.setContext(this);
        handler = new Handler();
        list = (TableLayout) findViewById(R.id.list);
        pageNoView = (TextView) findViewById(R.id.page_no);
        pinNoInput = (EditText) findViewById(R.id.pinno);
        nameInput = (EditText) findViewById(R.id.name);
        
        prevView = (TextView) findViewById(R.id.prev);
        prevView.setOnClickListener(this);
        nextView = (TextView) findViewById(R.id.next);
        nextView.setOnClickListener(this);

        resetAllButton = (Button) findViewById(R.id.reset_all_button);
        resetAllButton.setOnClickListener(this);
        rechargeButton = (Button) findViewById(R.id.recharge_button);
        rechargeButton.setOnClickListener(this);
        homeButton = (Button) findViewById(R.id.home_button);
        homeButton.setOnClickListener(this);
        logoutButton = (Button) findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
        resetButton = (Button) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
        loadPins();
    }

    public void loadPins() {
        // When the network or connection check fails, nothing is sent and no dialog is shown.
        if (session.isNetworkAvailable() && session.isConnected()) {
            @SuppressWarnings("rawtypes")
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object... values) {
                    // The filters and page index are read when the task runs, not when it is
                    // created, so a click in between changes what is sent.
                    session.sendRechargePinPrepRequest(searchPinNo, searchName,
                            pageIndex, true);
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    try {
                        // Whatever dialog another screen left open is dismissed before this one is
                        // shown; any exception here is printed and the request still goes out.
                        ServerClient.progressDialog.dismiss();
                        ServerClient.progressDialog = ProgressDialog.show(
                                RechargePinActivity.this, "Getting Data",
                                "Please wait...");
                        ServerClient.progressDialog.setCancelable(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            };
            session.executeTask(task);
        }
    }

    // Title row of the PIN table; column widths scale with the screen density.
    TableRow createHeaderRow() {
        TableRow row = new TableRow(this);
        // Density is truncated to an int. At 1.5 it becomes 1, so the PIN column is 100 px wide;
        // at 2.0 it is 200.
        int density = (int) getResources().getDisplayMetrics().density;

        TextView pinNoTitle = new TextView(row.getContext());
        pinNoTitle.setText("PIN No");
        pinNoTitle.setWidth(density * 100);
        pinNoTitle.setMaxWidth(density * 120);
        pinNoTitle.setGravity(Gravity.CENTER);
        pinNoTitle.setTextColor(Color.WHITE);
        row.addView(pinNoTitle);

        TextView batchNameTitle = new TextView(row.getContext());
        batchNameTitle.setText("Batch Name");
        batchNameTitle.setWidth(density * 100);
        batchNameTitle.setMaxWidth(density * 120);
        batchNameTitle.setGravity(Gravity.CENTER);
        batchNameTitle.setTextColor(Color.WHITE);
        row.addView(batchNameTitle);

        TextView balanceTitle = new TextView(row.getContext());
        balanceTitle.setText("Current Balance");
        balanceTitle.setWidth(density * 80);
        balanceTitle.setMaxWidth(density * 100);
        balanceTitle.setGravity(Gravity.CENTER);
        balanceTitle.setTextColor(Color.WHITE);
        row.addView(balanceTitle);

        TextView currentCreditTitle = new TextView(row.getContext());
        currentCreditTitle.setText("Current Credit");
        currentCreditTitle.setWidth(density * 80);
        currentCreditTitle.setMaxWidth(density * 100);
        currentCreditTitle.setGravity(Gravity.CENTER);
        currentCreditTitle.setTextColor(Color.WHITE);
        row.addView(currentCreditTitle);

        TextView rechargeTitle = new TextView(row.getContext());
        rechargeTitle.setText("Recharge");
        rechargeTitle.setWidth(density * 100);
        rechargeTitle.setMaxWidth(density * 100);
        rechargeTitle.setGravity(Gravity.CENTER);
        rechargeTitle.setTextColor(Color.WHITE);
        row.addView(rechargeTitle);

        TextView creditTitle = new TextView(row.getContext());
        creditTitle.setText("Credit");
        creditTitle.setWidth(density * 100);
        creditTitle.setMaxWidth(density * 100);
        creditTitle.setGravity(Gravity.CENTER);
        creditTitle.setTextColor(Color.WHITE);
        row.addView(creditTitle);

        TextView descriptionTitle = new TextView(row.getContext());
        descriptionTitle.setText("Description");
        descriptionTitle.setWidth(density * 150);
        descriptionTitle.setMaxWidth(density * 150);
        descriptionTitle.setGravity(Gravity.CENTER);
        descriptionTitle.setTextColor(Color.WHITE);
        row.addView(descriptionTitle);

        TextView editTitle = new TextView(row.getContext());
        editTitle.setText("Edit");
        editTitle.setWidth(density * 80);
        editTitle.setGravity(Gravity.CENTER);
        editTitle.setTextColor(Color.WHITE);
        row.addView(editTitle);
        // With edits disabled, the Edit title is hidden with GONE so it takes no space;
        // createPinRow hides its link under the same flag, keeping the columns aligned.
        if (session.editDisabled) {
            editTitle.setVisibility(View.GONE);
        }
        row.setBackgroundResource(R.drawable.row_title);
        return row;
    }

    // One PIN line: read-only details, editable recharge/credit/description and an edit link.
    TableRow createPinRow(UserProfile pin) {
        TableRow row = new TableRow(this);

        TextView pinNoView = new TextView(row.getContext());
        // Columns follow createHeaderRow's order, filled from UserProfile getters: name as PIN
        // number, mobile as batch name, address as balance and email as current credit.
        pinNoView.setText(pin.getName());
        pinNoView.setGravity(Gravity.CENTER);
        pinNoView.setTextColor(Color.BLACK);
        row.addView(pinNoView);

        TextView batchNameView = new TextView(row.getContext());
        batchNameView.setText(pin.getMobile());
        batchNameView.setGravity(Gravity.CENTER);
        batchNameView.setTextColor(Color.BLACK);
        row.addView(batchNameView);

        TextView balanceView = new TextView(row.getContext());
        balanceView.setText(pin.getAddress());
        balanceView.setGravity(Gravity.CENTER);
        balanceView.setTextColor(Color.BLACK);
        row.addView(balanceView);

        TextView currentCreditView = new TextView(row.getContext());
        currentCreditView.setText(pin.getEmail());
        currentCreditView.setGravity(Gravity.CENTER);
        currentCreditView.setTextColor(Color.BLACK);
        row.addView(currentCreditView);

        // Recharge and credit start at 0.0 and accept signed decimals, so negative amounts can be
        // typed.
        EditText rechargeInput = new EditText(row.getContext());
        rechargeInput.setText("0.0");
        rechargeInput.setGravity(Gravity.CENTER);
        rechargeInput.setTextColor(Color.BLACK);
        rechargeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.addView(rechargeInput);

        EditText creditInput = new EditText(row.getContext());
        creditInput.setText("0.0");
        creditInput.setGravity(Gravity.CENTER);
        creditInput.setTextColor(Color.BLACK);
        creditInput.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.addView(creditInput);

        // Description starts empty and takes free text.
        EditText descriptionInput = new EditText(row.getContext());
        descriptionInput.setGravity(Gravity.CENTER);
        descriptionInput.setTextColor(Color.BLACK);
        descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT);
        row.addView(descriptionInput);

        TextView editLink = new TextView(row.getContext());
        // The underline span spans the whole word so the plain TextView reads as a link.
        SpannableString editText = new SpannableString("Edit");
        editText.setSpan(new UnderlineSpan(), 0, editText.length(), 0);
        editLink.setText(editText);
        editLink.setGravity(Gravity.CENTER);
        editLink.setTextColor(Color.BLUE);
        row.addView(editLink);
        // Each row gets its own listener bound to this activity.
        editLink.setOnClickListener(new ChangePinPasswordListener(this));
        if (session.editDisabled) {
            editLink.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Runs on the main thread, and compareTo returning 0 means the action equals the given string.
     * A prep reply queues a table rebuild. A recharge reply queues a text update and then a clear,
     * which the handler runs in that order. In both cases the dialog is dismissed at once, before
     * the posted work runs.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent
                    .getAction()
                    .compareTo(
                            "com.elvalio.itelswitchplus.intent.action.RECHARGE_PREP_ACTION") == 0) {
                handler.post(new PinTableRefresher(RechargePinActivity.this));
                ServerClient.progressDialog.dismiss();
            } else if (intent
                    .getAction()
                    .compareTo(
                            "com.elvalio.itelswitchplus.intent.action.RECHARGE_ACTION") == 0) {
                handler.post(new PinTableTextUpdater(RechargePinActivity.this));
                handler.post(new PinTableClearer(RechargePinActivity.this));
                ServerClient.progressDialog.dismiss();
            }
        }
    };
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.other_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.about:
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        case R.id.exit:
            // CLEAR_TOP returns to the launcher, removing the screens stacked above it, and hands
            // it the exit extra.
            intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit", true);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the register in onResume. Broadcasts sent while paused are not received here,
        // so a reply arriving then neither updates the table nor dismisses the dialog.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter
                .addAction("com.elvalio.itelswitchplus.intent.action.RECHARGE_ACTION");
        filter
                .addAction("com.elvalio.itelswitchplus.intent.action.RECHARGE_PREP_ACTION");
        registerReceiver(receiver, filter);
        // Takes back the shared client's context in case another screen set it while this one was
        // paused.
        session.setContext(this);
        super.onResume();
        // Reloads the current page with the current filters each time the screen returns, after
        // the receiver is registered so the reply is not missed.
        loadPins();
    }
}
