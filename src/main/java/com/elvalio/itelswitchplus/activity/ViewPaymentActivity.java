/*
 * Screen showing the user's payments a page at a time, with a summary of total recharge and total
 * credit. loadPayments sends the page request on a background task behind the shared progress
 * dialog. The reply comes back as a broadcast that queues ViewPaymentRefresher on the UI thread.
 * Paging reads the page count from the shared client's responseTag, and the receiver listens only
 * between onResume and onPause.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;

public class ViewPaymentActivity extends Activity implements OnClickListener {
	/**
	 * Created in onCreate on the UI thread; the receiver posts the refresh through it.
	 */
	private Handler handler = null;
	ServerClient session = null;
	private Button homeButton = null,
			logoutButton = null;

	TableLayout list = null, listSummary = null;

	TextView prevView = null, nextView = null, pageNoView = null;

	/**
	 * Zero-based page index sent with each request; prev and next keep it between 0 and the page
	 * count minus 1.
	 */
	int pageIndex = 0;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.prev:
			// With responseTag "4", prev steps back from pages 1 to 3 and does nothing on page 0;
			// a non-numeric tag makes parseInt throw.
			if (pageIndex > 0
					&& pageIndex < Integer.parseInt(session.responseTag)) {
				pageIndex--;
				loadPayments();
			}
			break;
		case R.id.next:
			// Next advances only below the last page: with "4", only from pages 0, 1 or 2.
			if (pageIndex >= 0
					&& pageIndex < Integer.parseInt(session.responseTag) - 1) {
				pageIndex++;
				loadPayments();
			}
			break;

		case R.id.home_button:
			session.openHomeActivity(this);
			break;
		case R.id.logout_button:
			session.startLogout(this);
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewpayment);
		session = ServerClient.getInstance(this);
		session.setContext(this);
		handler = new Handler();
		list = (TableLayout) findViewById(R.id.list);
		// Both tables start empty, so nothing shows until the first reply is drawn.
		list.removeAllViews();
		listSummary = (TableLayout) findViewById(R.id.list_summary);
		listSummary.removeAllViews();
		pageNoView = (TextView) findViewById(R.id.page_no);

		

		homeButton = (Button) findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);
		logoutButton = (Button) findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);

		prevView = (TextView) findViewById(R.id.prev);
		prevView.setOnClickListener(this);
		nextView = (TextView) findViewById(R.id.next);
		nextView.setOnClickListener(this);
		// Data is requested only here and by the prev and next clicks; onResume does not reload.
		loadPayments();
	}

	public void loadPayments() {
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... values) {
				// The page index is read when the task runs, not when it is created.
				session.sendPaymentRequest(pageIndex, true);
				return null;
			}

			@Override
			protected void onPreExecute() {
				try {
					// Any previous dialog is dismissed first; an exception here is printed and the
					// request still runs.
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(
							ViewPaymentActivity.this, "Getting data",
							"Please wait...");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		session.executeTask(task);
	}

	// Rebuilds the summary table with the total recharge and total credit.
	void showSummary() {
		// Clearing first stops repeated calls from stacking rows.
		listSummary.removeAllViews();
		TableRow titleRow = new TableRow(this);
		TextView totalRechargeTitle = new TextView(titleRow.getContext());
		totalRechargeTitle.setText("Total Recharge");
		totalRechargeTitle.setGravity(Gravity.CENTER);
		totalRechargeTitle.setTextColor(Color.BLACK);
		titleRow.addView(totalRechargeTitle);
		TextView totalCreditTitle = new TextView(titleRow.getContext());
		totalCreditTitle.setText("Total Credit");
		totalCreditTitle.setGravity(Gravity.CENTER);
		totalCreditTitle.setTextColor(Color.BLACK);
		titleRow.addView(totalCreditTitle);
		titleRow.setBackgroundResource(R.drawable.row_title);
		listSummary.addView(titleRow);

		TableRow totalsRow = new TableRow(this);
		TextView totalRechargeView = new TextView(totalsRow.getContext());
		// The totals are the shared client's currentBalance and creditLimit strings as last set,
		// shown under Total Recharge and Total Credit.
		totalRechargeView.setText(session.currentBalance);
		totalRechargeView.setGravity(Gravity.CENTER);
		totalRechargeView.setTextColor(Color.BLACK);
		totalsRow.addView(totalRechargeView);
		TextView totalCreditView = new TextView(totalsRow.getContext());
		totalCreditView.setText(session.creditLimit);
		totalCreditView.setGravity(Gravity.CENTER);
		totalCreditView.setTextColor(Color.BLACK);
		totalsRow.addView(totalCreditView);
		listSummary.addView(totalsRow);
	}

	/**
	 * Runs on the main thread. The refresh is queued on the handler, while the dialog is dismissed
	 * at once, before the table is redrawn.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.compareTo(
							"com.elvalio.itelswitchplus.intent.action.VIEW_PAYMENT_ACTION") == 0) {
				handler.post(new ViewPaymentRefresher(
						ViewPaymentActivity.this));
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
			// CLEAR_TOP returns to the launcher, removing the screens above it, and passes the
			// exit extra.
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
		// Balances the register in onResume; a reply arriving while paused is not received, so
		// this screen does not dismiss its dialog.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter
				.addAction("com.elvalio.itelswitchplus.intent.action.VIEW_PAYMENT_ACTION");
		registerReceiver(receiver, filter);
		// Takes back the shared client's context from any screen that set it in the meantime.
		session.setContext(this);
		super.onResume();
	}
}
