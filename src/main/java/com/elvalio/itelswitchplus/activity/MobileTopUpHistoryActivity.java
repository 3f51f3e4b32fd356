/*
 * Shows the mobile top-up history one page at a time. loadHistory runs an AsyncTask that shows the
 * shared progress dialog and asks the ServerClient for the page at pageIndex. The reply arrives as
 * TOPUP_HISTORY_ACTION, and the receiver posts a MobileTopUpHistoryRefresher to redraw the table.
 * Next and previous move pageIndex inside the page count held in responseTag, then reload.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import app.messaging.ServerClient;

public class MobileTopUpHistoryActivity extends Activity implements View.OnClickListener{
	
	ServerClient sessionManager ;
	private Handler handler;
	TextView pageNoView;
	
	private EditText pinNoField, nameField;
	
	private Button homeButton=null;
	private Button logoutButton=null;
	
	TextView prevView;
	TextView nextView;
	TableLayout historyTable;
	
	/**
	 * Zero-based index of the page shown; it changes only in onClick.
	 */
	int pageIndex=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.mobiletopuphistory);
		sessionManager = ServerClient.getInstance(this);
		sessionManager.setContext(this);
		handler = new Handler();
		historyTable = (TableLayout) findViewById(R.id.list);
		
		// Starts with an empty table until the first page arrives.
		historyTable.removeAllViews();
		
		pageNoView=(TextView)findViewById(R.id.page_no);
		
		homeButton=(Button)findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);
		logoutButton=(Button)findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);;
		pinNoField=(EditText)findViewById(R.id.pinno);
		nameField=(EditText) findViewById(R.id.name);
		
		prevView=(TextView)findViewById(R.id.prev);
		prevView.setOnClickListener(this);
		nextView=(TextView)findViewById(R.id.next);
		nextView.setOnClickListener(this);
		loadHistory();
		
	}
	
	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvalio.itelswitchplus.intent.action.TOPUP_HISTORY_ACTION");
		registerReceiver(historyReceiver, filter);
		sessionManager.setContext(this);
		super.onResume();
	}
	
	public void loadHistory(){
		sessionManager.executeTask(new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				try {
					// Closes any dialog left open by another screen before this one is shown;
					// failures are only printed.
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog=ProgressDialog.show(MobileTopUpHistoryActivity.this, "Getting Data", "Please wait..");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			protected String doInBackground(String... arg0) {
				sessionManager.sendMtuHistoryRequest(pageIndex, true);
				return null;
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.next: 
			// responseTag is read as the page count. With "3", next works at indexes 0 and 1, so
			// the last index is 2; at 2 the tap is ignored and nothing reloads.
			if(pageIndex>=0 && pageIndex<(Integer.parseInt(sessionManager.responseTag)-1)) {
				pageIndex++;
			}else {
				return;
			}
			loadHistory();
			break;
		case R.id.prev: 
			// Previous needs an index above 0 and below the count, so with "3" it works at 1 and 2
			// and stops at 0.
			if(pageIndex>0 && pageIndex<Integer.parseInt(sessionManager.responseTag)) {
				pageIndex--;
			}else {
				return;
			}
			loadHistory();
			break;
		case R.id.reset_button: pinNoField.setText("");nameField.setText("");break;
		// Home and logout go through the session manager and return without reloading.
		case R.id.home_button:sessionManager.openHomeActivity(this);return;
		case R.id.logout_button:sessionManager.startLogout(this);return;
		default: return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.other_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent=null;
		switch (item.getItemId()) {
		case R.id.exit:
			intent=new Intent(this,LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			break;

		case R.id.about:
			intent=new Intent(this, AboutActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}
	
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume.
		unregisterReceiver(historyReceiver);
		super.onPause();
	}
	
	private BroadcastReceiver historyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.TOPUP_HISTORY_ACTION")==0) {
				// The redraw is posted to the Handler and runs on the main thread after the
				// receiver returns; the dialog is closed at once.
				handler.post(new MobileTopUpHistoryRefresher(MobileTopUpHistoryActivity.this));
				ServerClient.progressDialog.dismiss();
			}
		}
	};
}
