/*
 * Shows active-call reports fetched through the shared ServerClient in three modes held in
 * viewMode: top clients (0), a paged list of all calls (1) and a paged list for one client named
 * by clientName (2). Each load method sends its request from a background task after replacing the
 * shared progress dialog. The reply comes back as a broadcast, caught only while the activity is
 * resumed, which calls a render method that rebuilds the tables on the main thread from lists and
 * counters held on ServerClient. After an all-calls or top-clients reply, the receiver arms a
 * one-shot 30-second timer that reloads the current mode if this screen is still on top. pageIndex
 * and ServerClient.responseTag, the page count as a string, drive the pager and the prev/next
 * links.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;
import app.model.ExtendedPersonDetails;
import app.model.VersionInfo;
import app.common.util.helper.InputValidator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for every button and for the prev/next text links, dispatching on
 * the view id in onClick.
 */
public class ActiveCallActivity extends Activity implements
		OnClickListener {

	/**
	 * Shared client obtained in onCreate; its context is pointed back at this activity in onCreate
	 * and again in onResume.
	 */
	private ServerClient callManager;
	/**
	 * Created in onCreate on the main thread, so runnables posted by the render methods and the
	 * refresh task touch views on that thread.
	 */
	private Handler handler;

	/**
	 * Holds the call table for modes 1 and 2; topTenList holds the mode 0 table and shortList the
	 * one-cell total-calls summary.
	 */
	private TableLayout allCallList;
	private TableLayout topTenList;
	private TableLayout shortList;
	private TextView pageNoText;

	private TextView prevText;
	private TextView nextText;
	private Button getAllButton;
	private Button getTopButton;
	
	/**
	 * Layout blocks whose visibility each render method sets to show only the table for the
	 * current mode.
	 */
	private LinearLayout reportAllLayout = null;
	private LinearLayout reportTopTenLayout = null;
	private LinearLayout individualHeaderLayout = null;
	
	/**
	 * Set false by the refresh task before it reloads and true by the receiver after an all-calls
	 * or top-clients reply; the timer thread waits on the activity monitor while it is false.
	 */
	private volatile boolean dataReady = true;

	/**
	 * Rendering is driven by broadcasts; this receiver is registered in onResume and unregistered
	 * in onPause.
	 */
	private BroadcastReceiver activeCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// getRunningTasks(1) returns the frontmost task, and the reply is acted on only when
			// its top activity is this class, compared by exact class name.
			ActivityManager manager = (ActivityManager) ActiveCallActivity.this
					.getSystemService(Activity.ACTIVITY_SERVICE);
			ComponentName topActivity = manager.getRunningTasks(1).get(0).topActivity;

			if (topActivity.getClassName()
					.compareTo(
							"com.elvalio.itelswitchplus.activity.ActiveCallActivity") == 0) {

				// An all-calls reply and an individual reply both render through renderCallList,
				// which picks its table layout from viewMode rather than from the action.
				if (intent.getAction().compareTo(
						"com.elvalio.itelswitchplus.intent.action.ALLACTIVECALL") == 0) {
					
					renderCallList();

				} 
				else if (intent.getAction().compareTo(
						"com.elvalio.itelswitchplus.intent.action.ACTVECALL_IND_ACTION") == 0) {
					// Returns right after dismissing the dialog, so an individual reply neither
					// sets dataReady nor re-arms the refresh timer.
					renderCallList();
					ServerClient.progressDialog.dismiss();
					return;
				}
				else if (intent.getAction().compareTo(
						"com.elvalio.itelswitchplus.intent.action.TOPACTIVECALL") == 0) {

					renderTopTenReport();

				}
				else {
					// Any other action is ignored and leaves the dialog and timer untouched.
					return;
				}
				
				// Cancelling the old Timer before scheduleRefresh builds a new one keeps one
				// pending refresh at a time.
				ServerClient.progressDialog.dismiss();
				dataReady = true;
				
				refreshTimer.cancel();
				scheduleRefresh();
			}
		}

	};
	private Button homeButton = null;
	private Button logoutButton = null;
	private Button refreshButton = null;

	private TextView clientCallText;
	private Timer refreshTimer = null;

	/**
	 * viewMode is 0 for top clients, 1 for all calls and 2 for one client; pageIndex is
	 * zero-based; clientName is only read in mode 2.
	 */
	volatile int viewMode = 0;
	int pageIndex;
	String clientName;

	/**
	 * Wires up views and listeners, hides the all-calls and individual-header blocks, and starts
	 * in mode 0 on page 0 by requesting the top clients.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activecall);
		callManager = ServerClient.getInstance(this);
		callManager.setContext(this);
		handler = new Handler();
		// A Timer exists from the start so the cancel calls in the receiver and onDestroy have an
		// object before the first scheduleRefresh.
		refreshTimer = new Timer();
		
		allCallList = (TableLayout) findViewById(R.id.all_call_list);
		allCallList.removeAllViews();
		topTenList = (TableLayout) findViewById(R.id.top_10_client_report);
		topTenList.removeAllViews();
		shortList = (TableLayout) findViewById(R.id.short_list);
		shortList.removeAllViews();
		pageNoText = (TextView) findViewById(R.id.page_no);
		
		getAllButton = ((Button) findViewById(R.id.get_all_button));
		getAllButton.setOnClickListener(this);
		getTopButton = ((Button) findViewById(R.id.get_top_button));
		getTopButton.setOnClickListener(this);
		homeButton = (Button) findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);
		logoutButton = (Button) findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);
		refreshButton = ((Button) findViewById(R.id.refresh_button));
		refreshButton.setOnClickListener(this);
		prevText = (TextView) findViewById(R.id.prev);
		prevText.setOnClickListener(this);
		nextText = (TextView) findViewById(R.id.next);
		nextText.setOnClickListener(this);
		
		clientCallText = (TextView) findViewById(R.id.client_call_text);
		
		reportAllLayout = (LinearLayout) findViewById(R.id.report_all);
		reportTopTenLayout = (LinearLayout) findViewById(R.id.report_top_ten);
		individualHeaderLayout = (LinearLayout) findViewById(R.id.individual_header);
		
		reportAllLayout.setVisibility(View.INVISIBLE);
		individualHeaderLayout.setVisibility(View.INVISIBLE);
		
		viewMode = 0;
		pageIndex = 0;
		// No refresh is scheduled here; the first one is armed when the receiver handles this
		// request's reply.
		loadTopClients();
	}

	/**
	 * Synchronized on the activity, the same monitor the refresh task waits on. onPreExecute runs
	 * on the main thread before the request: it dismisses the previous dialog and stores a new
	 * cancelable one in the static ServerClient.progressDialog, which the receiver later
	 * dismisses. Exceptions there are printed and the request is still sent for the current
	 * pageIndex.
	 */
	public synchronized void loadAllCalls() {
		callManager.executeTask(new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String[] arg0) {
				callManager.sendActiveCallAllRequest(pageIndex, false);
				return null;
			}

			@Override
			protected void onPreExecute() {
				try {
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(
							ActiveCallActivity.this, "Getting Data",
							"Please wait..");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Same pattern as loadAllCalls, but requests the calls of clientName for pageIndex; the reply
	 * arrives as the individual-calls broadcast.
	 */
	public synchronized void loadClientCalls() {
		callManager.executeTask(new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String[] arg0) {
				callManager.sendIndividualCallRequest(clientName, pageIndex);
				return null;
			}

			@Override
			protected void onPreExecute() {
				try {
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(
							ActiveCallActivity.this, "Getting Data",
							"Please wait..");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Same pattern again; this request carries no page index.
	 */
	public synchronized void loadTopClients() {

		callManager.executeTask(new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String[] arg0) {
				callManager.sendActiveCallTopRequest(false);
				return null;
			}

			@Override
			protected void onPreExecute() {
				try {
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(
							ActiveCallActivity.this, "Getting Data",
							"Please wait..");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Posts the rebuild to the handler so it runs on the main thread. Mode 1 and mode 2 each clear
	 * and refill allCallList with a header row and one row per call; in any mode the pager text is
	 * then updated from pageIndex and responseTag.
	 */
	public void renderCallList() {

		handler.post(new Runnable() {

			@Override
			public void run() {
				
				if (viewMode == 1) {
					reportAllLayout.setVisibility(View.VISIBLE);
					reportTopTenLayout.setVisibility(View.INVISIBLE);
					individualHeaderLayout.setVisibility(View.INVISIBLE);					
					shortList.setVisibility(View.VISIBLE);
					
					// column widths scale with the whole-number part of the screen density
					final int density = (int) getResources().getDisplayMetrics().density;
					// Widths are in pixels: a density of 1.5 truncates to 1, giving 120 and 130; a
					// density of 2 gives 240 and 260.
					final int colSize120 = density * 120;
					final int colSize130 = density * 130;
					
					// The summary table is rebuilt as a header row plus one row holding
					// callManager.activeCallCount.
					shortList.removeAllViews();
					TableRow row = new TableRow(ActiveCallActivity.this);
					TextView text = new TextView(row.getContext());
					
					InputValidator.styleView(text, "Total Calls", Gravity.CENTER, Color.BLACK);
					row.addView(text);
					row.setBackgroundResource(R.drawable.row_title);
					shortList.addView(row);
					row = new TableRow(ActiveCallActivity.this);
					text = new TextView(row.getContext());
					InputValidator.styleView(text, callManager.activeCallCount, Gravity.CENTER, Color.BLACK);
					row.addView(text);
					shortList.addView(row);
								
					
					allCallList.removeAllViews();
					{
						TableRow tableRow = new TableRow(ActiveCallActivity.this);
						
						// add cells to the row
						TextView textView = new TextView(tableRow.getContext());
						// Header cells are sized either through the InputValidator helpers or
						// inline with the colSize values; both feed the same five columns.
						InputValidator.applyCellSize(textView, "SI No", density, 60, density, 75, Gravity.CENTER, Color.BLACK);
						
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText("Originating Client");
						textView.setWidth(colSize120);
						textView.setMaxWidth(colSize130);
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						InputValidator.applyCellStyle(textView, "Reseller ID", colSize120, colSize130, Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						InputValidator.applyCellStyle(textView, "Dialed No.", colSize120, colSize130, Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						
						tableRow.addView(textView);
						
						textView = new TextView(tableRow.getContext());
						InputValidator.applyCellSize(textView, "Duration", density, 80, density, 85, Gravity.CENTER, Color.BLACK);
						tableRow.addView(textView);
						
						// finally add the row to the table
						tableRow.setBackgroundResource(R.drawable.row_title);
						allCallList.addView(tableRow);

					}
					// addGray starts true and flips before each row, so row 0 gets LTGRAY, row 1
					// GRAY and so on, alternating.
					boolean addGray = true;
					for (int i = 0; i < callManager.activeCalls.size(); i++) {
						
						addGray = !addGray;
						// Each row takes five cells from getZip, getLastName, getPhone, getEmail
						// and getCity, in the same order as the header columns.
						ExtendedPersonDetails client = callManager.activeCalls.get(i);
						
						TableRow tableRow = new TableRow(ActiveCallActivity.this);

						// add cells to the row
						TextView textView = new TextView(tableRow.getContext());
						
						textView.setText(client.getZip());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText(client.getLastName());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText(client.getPhone());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText(client.getEmail());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);
						
						textView = new TextView(tableRow.getContext());
						textView.setText(client.getCity());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);
						
						if (addGray) {
							tableRow.setBackgroundColor(Color.GRAY);
						} else {
							tableRow.setBackgroundColor(Color.LTGRAY);
						}
						// finally add the row to the table

						allCallList.addView(tableRow);
					}
					
				}

				// Mode 2 shows the individual header with the client name, hides the summary table
				// and uses four columns with a wider Duration cell.
				if (viewMode == 2) {
					
					reportAllLayout.setVisibility(View.VISIBLE);
					reportTopTenLayout.setVisibility(View.INVISIBLE);
					individualHeaderLayout.setVisibility(View.VISIBLE);					
					shortList.setVisibility(View.INVISIBLE);
					
					clientCallText.setText("Active Calls of " + clientName);
					
					final int density = (int) getResources().getDisplayMetrics().density;
					final int colSize120 = density * 120;
					final int colSize130 = density * 130;
					final int colSize140 = density * 140;
					
					allCallList.removeAllViews();
					{
						TableRow tableRow = new TableRow(ActiveCallActivity.this);
						
						// add cells to the row
						TextView textView = new TextView(tableRow.getContext());
						InputValidator.applyCellSize(textView, "SI No", density, 60, density, 75, Gravity.CENTER, Color.BLACK);
						
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText("Originating Client");
						textView.setWidth(colSize120);
						textView.setMaxWidth(colSize130);
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText("Dialed Number");
						textView.setWidth(colSize130);
						textView.setMaxWidth(colSize140);
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						
						tableRow.addView(textView);
						
						textView = new TextView(tableRow.getContext());
						InputValidator.applyCellSize(textView, "Duration", density, 90, density, 100, Gravity.CENTER, Color.BLACK);
						tableRow.addView(textView);
						
						// finally add the row to the table
						tableRow.setBackgroundResource(R.drawable.row_title);
						allCallList.addView(tableRow);

					}
					boolean addGray = true;
					// Rows come from callManager.indActiveCalls with four cells each and the same
					// LTGRAY/GRAY alternation as mode 1.
					for (int i = 0; i < callManager.indActiveCalls.size(); i++) {
						
						addGray = !addGray;
						ExtendedPersonDetails client = callManager.indActiveCalls.get(i);
						
						TableRow tableRow = new TableRow(ActiveCallActivity.this);

						// add cells to the row
						TextView textView = new TextView(tableRow.getContext());
						
						textView.setText(client.getZip());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText(client.getLastName());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText(client.getPhone());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);

						textView = new TextView(tableRow.getContext());
						textView.setText(client.getEmail());
						textView.setGravity(Gravity.CENTER);
						textView.setTextColor(Color.BLACK);
						tableRow.addView(textView);
						
						if (addGray) {
							tableRow.setBackgroundColor(Color.GRAY);
						} else {
							tableRow.setBackgroundColor(Color.LTGRAY);
						}
						// finally add the row to the table

						allCallList.addView(tableRow);
					}
					
				}
				
				// A responseTag of "0" means no pages, so both links are grey plain text.
				// Otherwise it must parse as a decimal integer: with tag "3" and pageIndex 1 the
				// label reads "PG: 2 of 3", and both links turn blue and underlined; at pageIndex
				// 2 next goes grey.
				if (callManager.responseTag.compareTo("0") == 0) {
					pageNoText.setText("PG: 0 of 0");
					prevText.setText("prev");
					prevText.setTextColor(Color.DKGRAY);
					nextText.setText("next");
					nextText.setTextColor(Color.DKGRAY);
				} else {

					pageNoText.setText("PG: " + (pageIndex + 1) + " of "
							+ callManager.responseTag);

					if (pageIndex != (0)) {

						SpannableString str = new SpannableString("prev");
						str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
						prevText.setText(str);
						prevText.setTextColor(Color.BLUE);
					} else {
						prevText.setText("prev");
						prevText.setTextColor(Color.DKGRAY);
					}

					if (pageIndex != (Integer.parseInt(callManager.responseTag) - 1)) {
						SpannableString str = new SpannableString("next");
						str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
						nextText.setText(str);
						nextText.setTextColor(Color.BLUE);
					} else {
						nextText.setText("next");
						nextText.setTextColor(Color.DKGRAY);
					}
				}
				
			}

		});

	}

	/**
	 * Posts a rebuild of the mode 0 screen: the summary table, then a four-column table with a
	 * header and one row per entry in callManager.topActiveCalls. The pager labels are not changed
	 * here.
	 */
	public void renderTopTenReport() {

		handler.post(new Runnable() {

			@Override
			public void run() {

				reportAllLayout.setVisibility(View.INVISIBLE);
				reportTopTenLayout.setVisibility(View.VISIBLE);
				individualHeaderLayout.setVisibility(View.INVISIBLE);				
				shortList.setVisibility(View.VISIBLE);
				
				final int density = (int) getResources().getDisplayMetrics().density;
				final int colSize120 = density * 120;
				final int colSize130 = density * 130;
				
				shortList.removeAllViews();
				TableRow row = new TableRow(ActiveCallActivity.this);
				TextView text = new TextView(row.getContext());
				
				InputValidator.styleView(text, "Total Calls", Gravity.CENTER, Color.BLACK);
				row.addView(text);
				row.setBackgroundResource(R.drawable.row_title);
				shortList.addView(row);
				row = new TableRow(ActiveCallActivity.this);
				text = new TextView(row.getContext());
				InputValidator.styleView(text, callManager.activeCallCount, Gravity.CENTER, Color.BLACK);
				row.addView(text);
				shortList.addView(row);
				
				topTenList.removeAllViews();
				{
					TableRow tableRow = new TableRow(ActiveCallActivity.this);
					
					// add cells to the row
					TextView textView = new TextView(tableRow.getContext());
					InputValidator.applyCellSize(textView, "SI No", density, 60, density, 75, Gravity.CENTER, Color.BLACK);
					
					tableRow.addView(textView);

					textView = new TextView(tableRow.getContext());
					textView.setText("Client ID");
					textView.setWidth(colSize120);
					textView.setMaxWidth(colSize130);
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(Color.BLACK);
					
					tableRow.addView(textView);

					textView = new TextView(tableRow.getContext());
					InputValidator.applyCellStyle(textView, "Client Type", colSize120, colSize130, Gravity.CENTER);
					textView.setTextColor(Color.BLACK);
					
					tableRow.addView(textView);

					textView = new TextView(tableRow.getContext());
					InputValidator.applyCellSize(textView, "Total Call", density, 80, density, 85, Gravity.CENTER, Color.BLACK);
					tableRow.addView(textView);
					
					// finally add the row to the table
					tableRow.setBackgroundResource(R.drawable.row_title);
					topTenList.addView(tableRow);

				}
				boolean addGray = true;
				for (int i = 0; i < callManager.topActiveCalls.size(); i++) {
					
					addGray = !addGray;
					VersionInfo client = callManager.topActiveCalls.get(i);
					TableRow tableRow = new TableRow(ActiveCallActivity.this);

					// add cells to the row
					TextView textView = new TextView(tableRow.getContext());
					
					// The first cell is a 1-based rank from list position, so index 0 shows "1".
					textView.setText("" + (i + 1));
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(Color.BLACK);
					tableRow.addView(textView);

					textView = new TextView(tableRow.getContext());
					// This cell is filled from getCurrentVersion, underlined, shown in blue and
					// given its own ActiveCallClickListener bound to this activity.
					SpannableString str = new SpannableString(client.getCurrentVersion());
					str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
					textView.setText(str);
					
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(Color.BLUE);
					textView.setOnClickListener(new ActiveCallClickListener(ActiveCallActivity.this));
					tableRow.addView(textView);

					textView = new TextView(tableRow.getContext());
					// The two remaining cells take getLatestVersion and getMinimumVersion in
					// header column order.
					textView.setText(client.getLatestVersion());
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(Color.BLACK);
					tableRow.addView(textView);

					textView = new TextView(tableRow.getContext());
					textView.setText(client.getMinimumVersion());
					textView.setGravity(Gravity.CENTER);
					textView.setTextColor(Color.BLACK);
					tableRow.addView(textView);
					
					if (addGray) {
						tableRow.setBackgroundColor(Color.GRAY);
					} else {
						tableRow.setBackgroundColor(Color.LTGRAY);
					}
					// finally add the row to the table

					topTenList.addView(tableRow);
				}

			}

		});

	}

	// reloads the current view after 30 seconds while this activity is on top
	public void scheduleRefresh() {
		// A new Timer is needed each time because a cancelled Timer cannot schedule again.
		refreshTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {

				try {
					// The timer thread waits on the activity monitor while a previous reload is
					// still pending, then clears dataReady to mark a new reload in flight.
					synchronized (ActiveCallActivity.this) {
						if (dataReady == false)
							ActiveCallActivity.this.wait();
					}
					dataReady = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ActivityManager manager = (ActivityManager) ActiveCallActivity.this
						.getSystemService(Activity.ACTIVITY_SERVICE);
				// If another activity is on top, the timer is cancelled and no reload runs; the
				// chain restarts only when the receiver next handles an all-calls or top-clients
				// reply.
				ComponentName topActivity = manager.getRunningTasks(1).get(0).topActivity;

				if (topActivity.getClassName()
						.compareTo(
								"com.elvalio.itelswitchplus.activity.ActiveCallActivity") == 0) {

					// The reload is posted so the load method and its dialog setup run on the main
					// thread.
					handler.post(new Runnable() {

						@Override
						public void run() {

							// Only modes 0 and 1 reload here; mode 2 is never refreshed by the
							// timer.
							if (viewMode == 0) {
								loadTopClients();
							} else if (viewMode == 1) {
								loadAllCalls();
							}

							if (dataReady == true)
								synchronized (ActiveCallActivity.this) {
									ActiveCallActivity.this.notifyAll();
								}
						}

					});

				} else {
					refreshTimer.cancel();
				}
			}
		};

		// One-shot delay of 30000 ms, about 30 seconds; repetition comes only from the receiver
		// calling scheduleRefresh again after each reply.
		refreshTimer.schedule(task, 30000);
	}

	/**
	 * Mode buttons reset pageIndex to 0 before loading; prev and next move the index only within
	 * the page count and then reload mode 1 or 2, while in mode 0 the index moves without a load.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.get_all_button:
			pageIndex = 0;
			viewMode = 1;
			loadAllCalls();
			break;
		case R.id.logout_button:
			callManager.startLogout(ActiveCallActivity.this);
			break;
		case R.id.home_button:

			callManager.openHomeActivity(this);

			break;
		case R.id.get_top_button:
			pageIndex = 0;
			viewMode = 0;
			loadTopClients();
			break;

		case R.id.prev:
			// Goes back one page only when 0 < pageIndex < page count: with responseTag "3", index
			// 2 becomes 1 and index 0 returns without a request.
			if (pageIndex > 0
					&& pageIndex < Integer.parseInt(callManager.responseTag)) {
				pageIndex--;
			} else
				return;

			if (viewMode == 1) {
				loadAllCalls();
			} else if (viewMode == 2) {
				loadClientCalls();
			}
			break;
		case R.id.next:
			// Goes forward only while pageIndex < page count − 1: with "3", index 1 becomes 2 and
			// index 2 returns; with "0" the bound is −1, so nothing moves.
			if (pageIndex >= 0
					&& pageIndex < Integer.parseInt(callManager.responseTag) - 1) {
				pageIndex++;
			} else
				return;

			if (viewMode == 1) {
				loadAllCalls();
			} else if (viewMode == 2) {
				loadClientCalls();
			}
			break;

		case R.id.refresh_button:

			// Page 0 is set and the current mode is reloaded from it.
			pageIndex = 0;

			// Mode 2 reloads page 0 for the same clientName.
			if (viewMode == 0) {
				loadTopClients();
			} else if (viewMode == 1) {
				loadAllCalls();
			} else if (viewMode == 2) {
				loadClientCalls();
			}
			break;

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.other_menu, menu);
		return true;
	}

	/**
	 * About opens AboutActivity; Exit starts LauncherActivity with FLAG_ACTIVITY_CLEAR_TOP, which
	 * clears the activities above an existing instance in the task, and an "exit" extra set to
	 * true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.about:
			intent = new Intent(this, AboutActivity.class);
			break;
		case R.id.exit:
			intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/**
	 * Replies broadcast while paused are missed, so they neither render nor re-arm the refresh
	 * timer.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(activeCallReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// No refresh is left scheduled for a screen that is gone.
		refreshTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Registers for the three reply actions; this pairs with the unregister in onPause, so each
	 * resume adds exactly one registration.
	 */
	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelswitchplus.intent.action.ALLACTIVECALL");
		intentFilter.addAction("com.elvalio.itelswitchplus.intent.action.ACTVECALL_IND_ACTION");
		intentFilter.addAction("com.elvalio.itelswitchplus.intent.action.TOPACTIVECALL");

		registerReceiver(activeCallReceiver, intentFilter);
		// Points the shared client back at this activity after another screen may have set its own
		// context.
		callManager.setContext(this);

		super.onResume();
	}
}
