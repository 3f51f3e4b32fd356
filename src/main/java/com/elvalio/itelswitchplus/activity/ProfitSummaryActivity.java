/*
 * Shows a profit summary table whose columns depend on whether the account is prepaid. The report,
 * home and logout buttons are wired to ProfitSummaryClickListener, ProfitSummaryRefreshListener
 * and ProfitSummaryExportListener, each of which receives this activity. When a
 * PROFIT_SUMMARY_ACTION broadcast arrives while the screen is resumed, renderSummary redraws the
 * table from the ServerClient's profitSummary and the shared progress dialog is closed.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;

public class ProfitSummaryActivity extends Activity{

	RadioGroup reportSpanGroup =null;
	private Button getReportButton = null;
	private TableLayout listTable = null;

	private Button homeButton = null;
	private Button logoutButton = null;
	
	ServerClient dataManager;
	/** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profitsummary);  
        
        dataManager = ServerClient.getInstance(this);
        // The ServerClient is shared; setContext points it at this screen, and onResume repeats
        // the call when the screen returns.
        dataManager.setContext(ProfitSummaryActivity.this);

        new Handler();  
        listTable = (TableLayout)findViewById(R.id.list);
        // Starts empty; rows appear only once renderSummary runs.
        listTable.removeAllViews();

        reportSpanGroup = (RadioGroup)findViewById(R.id.report_span);
        
        getReportButton = (Button)findViewById(R.id.get_report_button);
        getReportButton.setOnClickListener(new ProfitSummaryClickListener(this));
        
        homeButton = (Button)findViewById(R.id.home_button);
        homeButton.setOnClickListener(new ProfitSummaryRefreshListener(this));        
        
        logoutButton = (Button)findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new ProfitSummaryExportListener(this));
    }
    
	/**
	 * Rebuilds the table from scratch: a heading row, then at most one value row. Prepaid accounts
	 * get two columns, Total Sale and Total Profit; all others get three, Voice Profit, MTU Profit
	 * and Total Profit.
	 */
	public void renderSummary(){
		listTable.removeAllViews();
		
		TableRow row = new TableRow(listTable.getContext());
		TextView textView;						

		if(!dataManager.isPrepaid){
			textView = new TextView(row.getContext());
			textView.setText("Voice Profit");
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.BLACK);
			row.addView(textView);
		}		

		textView = new TextView(row.getContext());
		textView.setText(dataManager.isPrepaid ? "Total Sale" : "MTU Profit");
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.BLACK);
		row.addView(textView);
		
		textView = new TextView(row.getContext());
		textView.setText("Total Profit");
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.BLACK);
		row.addView(textView);
		
		row.setBackgroundResource(R.drawable.row_title);		
		
		listTable.addView(row);		
		
		// Without a profitSummary, or when its getCurrentVersion value is null, only the heading
		// is shown. The check needs that value even for prepaid accounts, where it is not
		// displayed.
		if(dataManager.profitSummary != null && dataManager.profitSummary.getCurrentVersion() != null){
			row = new TableRow(listTable.getContext());
			
			// getCurrentVersion is added only for non-prepaid accounts, so the value row has the
			// same number of cells as the heading: three or two.
			if(!dataManager.isPrepaid){
				textView = new TextView(row.getContext());
				textView.setText(dataManager.profitSummary.getCurrentVersion());
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.BLACK);
				row.addView(textView);
			}			
			
			textView = new TextView(row.getContext());
			textView.setText(dataManager.profitSummary.getLatestVersion());
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.BLACK);
			row.addView(textView);
			
			textView = new TextView(row.getContext());
			textView.setText(dataManager.profitSummary.getMinimumVersion());			
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.BLACK);
			row.addView(textView);
			
			listTable.addView(row);		
		}
	}

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.other_menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	    	
        // Handle item selection
        switch (item.getItemId()) {

        case R.id.about:
        	Intent intent = new Intent(ProfitSummaryActivity.this, AboutActivity.class);
    		startActivity(intent);
            return true;
            
        case R.id.exit:
                	
           	Intent exitIntent = new Intent(this, LauncherActivity.class);
           	// CLEAR_TOP drops the activities above an existing LauncherActivity in the task, and
           	// the exit extra is handed to it.
           	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	exitIntent.putExtra("exit", true);
           	startActivity(exitIntent);
        	
        	return true;
                
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    

	private BroadcastReceiver profitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			// renderSummary runs directly here: a receiver registered without a handler is called
			// on the main thread, so it may touch views.
			if(arg1.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.PROFIT_SUMMARY_ACTION") == 0){

				renderSummary();
				// The table is drawn before the shared dialog is closed.
				ServerClient.progressDialog.dismiss();
			}
		}
	};


	@Override
	protected void onPause() {
		// Broadcasts that arrive while paused are missed, so a summary that lands then is not
		// drawn.
		unregisterReceiver(profitReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.elvalio.itelswitchplus.intent.action.PROFIT_SUMMARY_ACTION");		
		// Registered on every resume and unregistered on every pause, which keeps the two calls
		// paired.
		registerReceiver(profitReceiver, intentfilter);
		
		dataManager.setContext(ProfitSummaryActivity.this);

		super.onResume();
	}

}
