/*
 * Shows a monitoring report, scoped by time span and by client or region, one page at a time. A
 * click on the report button or on a paging arrow stores span, criteria and page in fields, then
 * calls loadReport. loadReport sends the request through the shared ServerClient on a background
 * task, behind the shared progress dialog. The reply comes back as a MONITORING_REPORT_ACTION
 * broadcast, which the receiver registered in onResume turns into a posted
 * MonitoringReportRefresher. The static row builders take the activity and read its clientWise
 * field and the ServerClient's report values. Paging bounds come from ServerClient.responseTag,
 * which is read as the page count.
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
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.messaging.ServerClient;
import app.model.PersonDetails;

public class MonitoringReportActivity extends Activity implements View.OnClickListener{

	/**
	 * Created in onCreate on the main thread; the receiver posts refreshes through it, so they run
	 * after onReceive returns.
	 */
	private Handler handler;
	TableLayout listTable;
	TableLayout summaryTable;
	TextView pageNoView;
	TextView prevView;
	TextView nextView;
	private RadioGroup reportSpanGroup;
	private RadioGroup reportCriteriaGroup;
	ServerClient dataManager;
	private Button getReportButton;

	private Button homeButton = null;
	private Button logoutButton = null;
	
	/**
	 * Span code sent with the request: "1" by default, "2" for the 24-hour choice and "3" for
	 * seven days, as set in onClick.
	 */
	private String reportSpan = "1";
	/**
	 * Criteria code: "1" groups by client and "2" by region; onClick keeps it in step with
	 * clientWise.
	 */
	private String reportCriteria = "1";
	/**
	 * Zero-based page sent with the request; onClick keeps it between 0 and the page count minus
	 * one.
	 */
	int pageIndex = 0;
	/**
	 * Picks the first column: the record's first name under a "Client" heading when true, its last
	 * name under "Region" when false.
	 */
	boolean clientWise = true;
	       
	/** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.monitoringreport);  
        
        // The ServerClient is shared by the screens; setContext points it at this one, and
        // onResume does so again each time the screen comes back.
        dataManager = ServerClient.getInstance(this);
        dataManager.setContext(MonitoringReportActivity.this);

        handler = new Handler();
        
        listTable = (TableLayout)findViewById(R.id.list);
        // Clears any rows the layout holds, so both tables stay empty until a report arrives.
        listTable.removeAllViews();
        
        summaryTable = (TableLayout)findViewById(R.id.list_summary);
        summaryTable.removeAllViews();
        
        pageNoView = (TextView)findViewById(R.id.page_no);	
        
        reportSpanGroup = (RadioGroup)findViewById(R.id.report_span);
        reportCriteriaGroup = (RadioGroup)findViewById(R.id.report_criteria);
        
        getReportButton = (Button)findViewById(R.id.get_report_button);
        getReportButton.setOnClickListener(this);
        
        homeButton = (Button)findViewById(R.id.home_button);
        homeButton.setOnClickListener(this);        
        
        logoutButton = (Button)findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
                      
        prevView = (TextView)findViewById(R.id.prev);
        prevView.setOnClickListener(this);
        
        nextView = (TextView)findViewById(R.id.next);
        nextView.setOnClickListener(this);
        
        // Restates the field defaults: span 1, client-wise criteria, first page.
        reportSpan = "1"; 
    	reportCriteria = "1";
    	pageIndex = 0;
    	clientWise = true;
    	
	
    }
    
    /** Fills the summary table with total minutes, ASR and ACD. */
    static void showSummary(MonitoringReportActivity activity){
    	// Old rows are removed first, so repeated calls replace the summary instead of stacking
    	// copies of it.
    	activity.summaryTable.removeAllViews();
    	
    	TableRow row = new TableRow(activity);
    	TextView textView;
    	
    	textView = new TextView(row.getContext());
    	textView.setText("Total Minutes");
    	textView.setMinWidth(150);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText("ASR");
    	textView.setMinWidth(150);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText("ACD");
    	textView.setMinWidth(150);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	row.setBackgroundResource(R.drawable.row_title);
    	activity.summaryTable.addView(row);
    	
    	// The value row fills the headings by position: monitorTotal, then monitorCount, then
    	// monitorAmount.
    	row = new TableRow(activity);
    	
    	textView = new TextView(row.getContext());
    	textView.setText(activity.dataManager.monitorTotal);
    	textView.setMinWidth(150);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText(activity.dataManager.monitorCount);
    	textView.setMinWidth(150);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText(activity.dataManager.monitorAmount);
    	textView.setMinWidth(150);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	activity.summaryTable.addView(row);
    }
    
    /** Builds the column header row of the report list. */
    static TableRow createHeaderRow(MonitoringReportActivity activity){
    	TableRow row = new TableRow(activity);
    	// Density is cast to int, so its fraction is dropped: at 1.5 the first column is capped at
    	// 200 pixels, and at 2.0 at 400.
    	int density = (int) activity.getResources().getDisplayMetrics().density;
    	TextView textView;
    	
    	textView = new TextView(row.getContext());
    	textView.setText(activity.clientWise ? "Client" : "Region");
    	textView.setMaxWidth(density * 200);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText("ASR");
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText("ACD");
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText("Total Minutes");
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	row.setBackgroundResource(R.drawable.row_title);
    	return row;
    }
    
    /** Builds one report row; the first column shows the client or the region, depending on the criteria. */
    static TableRow createDataRow(MonitoringReportActivity activity, PersonDetails record){
    	TableRow row = new TableRow(activity);
    	TextView textView;
    	
    	String name;
    	// An empty name is shown as "-----" so the first cell is never blank; whether the first
    	// name or the last name is used follows clientWise.
    	if(activity.clientWise){
    		if(record.getFirstName().compareTo("") != 0){
    			name = record.getFirstName();
    		}
    		else{
    			name = "-----";
    		}
    	}
    	else if(record.getLastName().compareTo("") != 0){
    		name = record.getLastName();
    	}
    	else{
    		name = "-----";
    	}
    	
    	textView = new TextView(row.getContext());
    	textView.setText(name);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	// The remaining three cells take email, phone and city in that order, lining up by
    	// position with the header's three columns after the name.
    	textView = new TextView(row.getContext());
    	textView.setText(record.getEmail());
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText(record.getPhone());
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	textView = new TextView(row.getContext());
    	textView.setText(record.getCity());
    	// This cap is in raw pixels, not scaled by density as the header's first column is.
    	textView.setMaxWidth(200);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextColor(Color.BLACK);
    	row.addView(textView);
    	
    	return row;
    }
    
    /**
     * Sends the request for the current span, criteria and page. The fields are read when the
     * background task runs, not when it is created. The progress dialog is closed by
     * monitoringReceiver, or by this task when the request fails.
     */
    public void loadReport(){
    	// As with any AsyncTask, onPreExecute below runs on the UI thread before doInBackground
    	// sends the request.
    	dataManager.executeTask(new AsyncTask() {

    	    @Override
    	    protected Object doInBackground(Object[] params) {

    	         String [] param=(String []) params;
    	         try{
    	        	// The last argument is always true from this screen.
    	        	dataManager.sendMonitorReportRequest(reportSpan, reportCriteria, pageIndex, true);
    	         
        	      }
        	      catch(Exception e){
        	         // A failed request is logged and its progress dialog closed.
        	         Log.v("LoadMonitoringReportData", e.toString());
        	         ServerClient.progressDialog.dismiss();
        	      }
    	         

    	         return null;
    	    }
    	    @Override
    	     protected void onPreExecute(){
    	    	
    	    	 try{
        	    	 // The dialog is static and shared by all screens, so one that is still open
        	    	 // is closed before a new one is shown; if none exists yet, the call throws
        	    	 // and the catch below absorbs it.
        	    	 ServerClient.progressDialog.dismiss();
                	 ServerClient.progressDialog = ProgressDialog.show(MonitoringReportActivity.this, "Getting Data","Please wait..");
                	 // Cancelable lets the user close the dialog with back; no listener is
                	 // attached, so the request is not stopped.
                	 ServerClient.progressDialog.setCancelable(true);
                    }catch(Exception e){
                    	e.printStackTrace();
                    }
    	    }
    	});

    }

	
	
	@Override
	public void onClick(View v) {

        switch (v.getId()) {
        
        
        case R.id.get_report_button:

        	// Radio choices map to span codes: seven days gives "3", 24 hours gives "2", and
        	// anything else, including no selection, gives "1".
        	if(reportSpanGroup.getCheckedRadioButtonId() == R.id.days7){
        		reportSpan = "3";
        	}
        	else if(reportSpanGroup.getCheckedRadioButtonId() == R.id.hrs24){
        		reportSpan = "2";
        	}
        	else{
        		reportSpan = "1";
        	}
        	
        	// Any choice other than client-wise, including none, counts as region.
        	if(reportCriteriaGroup.getCheckedRadioButtonId() == R.id.client_wise){
        		reportCriteria = "1";
        		clientWise = true;
        	}
        	else {
        		reportCriteria = "2";
        		clientWise = false;
        	}
        	
        	// A new query always starts again at the first page.
        	pageIndex = 0;
        	
        	loadReport();
        	
            break; 
        	
        
        case R.id.logout_button:
        	dataManager.startLogout(MonitoringReportActivity.this);

        	break;
        case R.id.home_button:
        	dataManager.openHomeActivity(MonitoringReportActivity.this);

            break;
        case R.id.prev:
        	// responseTag is parsed as the page count of the last reply and must hold a decimal
        	// number, since parseInt throws otherwise. With 3 pages, prev works from pages 1 and
        	// 2.
        	if(this.pageIndex > 0  && this.pageIndex < Integer.parseInt(dataManager.responseTag)  ){
        		pageIndex--;
        		loadReport();
        	}
        	break;
         
        case R.id.next:
        	// Next stops one short of the page count because pages are zero-based: with 3 pages it
        	// works from pages 0 and 1.
        	if(this.pageIndex >= 0  && this.pageIndex < Integer.parseInt(dataManager.responseTag)-1  ){
        		pageIndex++;
        		loadReport();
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
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	    	
        // Handle item selection
        switch (item.getItemId()) {

        case R.id.about:
        	Intent intent = new Intent(MonitoringReportActivity.this, AboutActivity.class);
    		startActivity(intent);
            return true;
            
        case R.id.exit:
                	
           	// CLEAR_TOP drops the activities above an existing LauncherActivity in the task, and
           	// the exit extra is handed to it.
           	Intent exitIntent = new Intent(this, LauncherActivity.class);
           	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	exitIntent.putExtra("exit", true);
           	startActivity(exitIntent);
           	
        	return true;
                
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	private BroadcastReceiver monitoringReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			// Only the monitoring action is handled; compareTo returning 0 means the two action
			// strings are equal.
			if(arg1.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.MONITORING_REPORT_ACTION") == 0){

				// Posting queues the refresh behind this call, so the dialog is dismissed first
				// and the tables are rebuilt afterwards.
				handler.post(new MonitoringReportRefresher(MonitoringReportActivity.this));
				ServerClient.progressDialog.dismiss();
			}
		}
	};


	@Override
	protected void onPause() {
		// Broadcasts that arrive while the screen is paused are missed by this screen.
		unregisterReceiver(monitoringReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.elvalio.itelswitchplus.intent.action.MONITORING_REPORT_ACTION");		
		// Registered on every resume and unregistered on every pause, which keeps the two calls
		// paired.
		registerReceiver(monitoringReceiver, intentfilter);
		
		// Points the shared ServerClient back at this screen after another screen has taken it
		// over.
		dataManager.setContext(MonitoringReportActivity.this);
		
		super.onResume();
	}

}
