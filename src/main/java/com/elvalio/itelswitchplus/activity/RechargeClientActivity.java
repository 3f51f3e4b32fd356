/*
 * Lists clients under the logged-in account a page at a time for recharging, with search by id and
 * client type, a move up the hierarchy, and paging. Each action sets the query fields
 * searchClientId, searchType, pageIndex and searchMode, then calls loadClients. loadClients sends
 * those fields through the shared ServerClient on a background task behind the shared progress
 * dialog. Replies arrive as broadcasts: RECHARGE_PREP_ACTION posts RechargeClientTableUpdater, and
 * RECHARGE_ACTION posts a refresh followed by a reset. The receiver is registered only between
 * onResume and onPause.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.messaging.ServerClient;
import app.model.KeyValueTable;

public class RechargeClientActivity extends Activity implements View.OnClickListener{

	private Handler handler = null;
	ServerClient dataManager = null;
	private Button resetAllButton = null;
	private Button rechargeButton = null;

	private Button homeButton = null;
	private Button logoutButton = null;
	private Button resetButton = null;
	private Button searchButton = null;
	
	TableLayout listTable = null;
	
	TextView prevView = null;
	TextView nextView = null;
	TextView pageNoView = null;
	TextView levelUpView = null;
	TextView curClientIdView = null;
	
	private EditText customerIdField = null;
	private Spinner clientTypeSpinner = null;
	
	int pageIndex = 0;
	int searchMode = 3; //1 means search, 2 means level up, 3 means normal
	
	/**
	 * Client id sent with the next request; it starts as the login user's id.
	 */
	String searchClientId = "";
	/**
	 * Type code sent with the request; "-1" is the All entry of typeFilter.
	 */
	String searchType = "-1";
	/**
	 * Passed with every list request.
	 */
	private boolean includeChildren = true;
	
	/**
	 * Parallel arrays: keys fill the spinner, and values hold the type code for the same position.
	 */
	private KeyValueTable typeFilter = null;
	
	/**
	 * Id shown as the current client; level up compares it with the login user's id and does
	 * nothing when they match.
	 */
	String currentClientId = "";
	/**
	 * Id typed in the last search; while it is non-empty, paging repeats that search, and level up
	 * clears it.
	 */
	private String pendingClientId = "";
	
	boolean ready;
	
	/** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rechargeclient);  
        
        dataManager = ServerClient.getInstance(this);
        dataManager.setContext(RechargeClientActivity.this);

        handler = new Handler();

        // Spinner position i maps to typeValues[i], so the two arrays must keep the same length
        // and order; for example "Terminating" at position 3 sends "2".
        String[] typeKeys = new String[5]; 
        typeKeys[0] = "All";
        typeKeys[1] = "Reseller";
		typeKeys[2] = "Originating";
		typeKeys[3] = "Terminating";
		typeKeys[4] = "both";
		
		String[] typeValues = new String[5];
		typeValues[0] = "-1";
		typeValues[1] = "4";
		typeValues[2] = "1";
		typeValues[3] = "2";
		typeValues[4] = "3";

		this.typeFilter = new KeyValueTable(5);
		
		typeFilter.keys = typeKeys;
		typeFilter.values = typeValues;
        
        listTable = (TableLayout)findViewById(R.id.list);     
        
		pageNoView = (TextView)findViewById(R.id.page_no);	
		customerIdField = (EditText)findViewById(R.id.customer_id);
		clientTypeSpinner = (Spinner)findViewById(R.id.client_type);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeFilter.keys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		clientTypeSpinner.setAdapter(adapter);
        
        prevView = (TextView)findViewById(R.id.prev);
        prevView.setOnClickListener(this);
        
        nextView = (TextView)findViewById(R.id.next);
        nextView.setOnClickListener(this);
        
        levelUpView = (TextView)findViewById(R.id.level_up);
        levelUpView.setOnClickListener(this);
        
        curClientIdView = (TextView)findViewById(R.id.cur_client_id);
        
        resetAllButton = (Button)findViewById(R.id.reset_all_button);
        resetAllButton.setOnClickListener(this);
        
        rechargeButton = (Button)findViewById(R.id.recharge_button);
        rechargeButton.setOnClickListener(this);
        
        homeButton = (Button)findViewById(R.id.home_button);
        homeButton.setOnClickListener(this);        
        
        logoutButton = (Button)findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
        
        resetButton = (Button)findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
        
        searchButton = (Button)findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
        
    	// The screen opens on the logged-in user: its id is shown and used as the search id, with
    	// all types, normal mode and page 0, and the first list is requested at once.
    	currentClientId = dataManager.getLoginUserId();
    	curClientIdView.setText(currentClientId);
    	
        searchClientId = currentClientId;
	 	searchType = "-1";
	 	pageIndex = 0;
	 	searchMode = 3;
	 	pendingClientId = "";
    	loadClients();
    }
    
    public void loadClients(){
    	 dataManager.executeTask(new AsyncTask() {

    		 @Override
    		 protected Object doInBackground(Object[] params) {

    			 String [] param=(String []) params;
    			 // The fields are read when this background line runs, so a click that changes
    			 // them before then changes what is sent.
    			 dataManager.sendRechargeResellerPrepRequest(searchClientId, searchType, pageIndex, includeChildren, searchMode);


    			 return null;
    		 }
    		 @Override
    		 protected  void onPreExecute() {

    			 try{
    				 // The dialog is static and shared by all screens, so one that is still open
    				 // is closed first; if none exists yet, the call throws and the catch absorbs
    				 // it.
    				 ServerClient.progressDialog.dismiss();
    				 ServerClient.progressDialog = ProgressDialog.show(RechargeClientActivity.this, "Getting Data","Please wait...");
    				 ServerClient.progressDialog.setCancelable(true);
    			 }catch(Exception e){
    				 e.printStackTrace();
    			 }
    		 }

    		 @Override
    		 protected  void onPostExecute(Object result) {
    			 super.onPostExecute((String) result);
    			 // Closes the dialog once the request call returns; the receiver closes it again
    			 // when the reply broadcast arrives.
    			 ServerClient.progressDialog.dismiss();
    		 }
    	 });

    }

	
	
	@Override
	public void onClick(View v) {

        switch (v.getId()) {
        
        
        case R.id.search_button:
        	// The typed id is kept in pendingClientId so that later paging repeats this search;
        	// the spinner position picks the type code.
        	pendingClientId = customerIdField.getText().toString();
        	this.searchClientId = pendingClientId;        	
        	this.searchType = typeFilter.values[clientTypeSpinner.getSelectedItemPosition()];
        	
        	// A search always starts at page 0 in mode 1.
        	pageIndex = 0;
        	searchMode = 1;
        	loadClients();
        	
            break; 
        	
        
        case R.id.recharge_button:

        	// The recharge runs as RechargeClientSendTask through the shared ServerClient's
        	// executeTask.
        	dataManager.executeTask(new RechargeClientSendTask(this));
        	
            
            break;  
        
            
        case R.id.reset_all_button:

        	// Posted to the handler instead of run inline, so the reset happens after this click
        	// handler returns.
        	handler.post(new RechargeClientResetRunnable(this));

        	break;            
        
        
        case R.id.logout_button:
        	// Logging out here starts LoginActivity; no ServerClient call is made.
        	Intent intent=new Intent(this,LoginActivity.class);
        	startActivity(intent);
        	break;
        case R.id.home_button:
        	// Home finishes this screen, returning to whatever lies below it in the back stack.
        	this.finish();
        	
        	break;
        case R.id.level_up:
        	Log.d("UserID", dataManager.getLoginUserId()+" "+currentClientId);
        	// Nothing happens when the current client is already the logged-in user. Otherwise the
        	// current client id is requested in mode 2 from page 0 with all types, and the pending
        	// search is dropped.
        	if(dataManager.getLoginUserId().equals(currentClientId) ) {
        		break;
			}
        	searchClientId = currentClientId;
	       	searchType = "-1";
	       	pageIndex = 0;
	       	searchMode = 2;
	       	pendingClientId = "";
        	loadClients();
        	break;
        case R.id.reset_button:

        	customerIdField.setText("");
        	// Reset only clears the search inputs; the list and the query fields stay as they are.
        	clientTypeSpinner.setSelection(0);
        	break;
        	
        case R.id.prev:
        	// responseTag is parsed as the page count and must hold a decimal number; with 4
        	// pages, prev works from pages 1 to 3.
        	if(this.pageIndex > 0 && this.pageIndex < Integer.parseInt(dataManager.responseTag) ){
        		pageIndex--;

        		// The query is chosen by one of three cases. A pending search id is searched again
        		// in mode 1; when the shown client is the login user, an empty id is sent in mode
        		// 1; otherwise the shown client's id is listed in mode 3. Each case reads the type
        		// from the spinner as it is now.
        		if(!pendingClientId.equals("")){
        			searchClientId = pendingClientId;
        			customerIdField.setText(searchClientId);
        			searchType = typeFilter.values[clientTypeSpinner.getSelectedItemPosition()];
        			searchMode = 1;
        			Log.v("next_search", "next option-1");
        		}else if(curClientIdView.getText().equals(dataManager.getLoginUserId())){
        			searchClientId = "";
        			searchMode = 1;
        			searchType = typeFilter.values[clientTypeSpinner.getSelectedItemPosition()];
        			Log.v("next_search", "next option-2");
        		}
        		else{
        			searchClientId = curClientIdView.getText().toString();
        			searchType = typeFilter.values[clientTypeSpinner.getSelectedItemPosition()];
        			searchMode = 3;
        			Log.v("next_search", "next option-3");
        		}
        		
        		loadClients();
        	}
        	break;
         
        case R.id.next:
        	// With 4 pages, next works from pages 0 to 2; the same three cases as prev then choose
        	// the query.
        	if(this.pageIndex >= 0 && this.pageIndex < Integer.parseInt(dataManager.responseTag) -1   ){
        		pageIndex++;
        	
        		if(!pendingClientId.equals("")){
        			searchClientId = pendingClientId;
        			customerIdField.setText(searchClientId);
        			searchType = typeFilter.values[clientTypeSpinner.getSelectedItemPosition()];
        			searchMode = 1;
        			Log.v("next_search", "next option-1");
        		}else if(curClientIdView.getText().equals(dataManager.getLoginUserId())){
        			searchClientId = "";
        			searchMode = 1;
        			searchType = typeFilter.values[clientTypeSpinner.getSelectedItemPosition()];
        			Log.v("next_search", "next option-2");
        		}
        		else{
        			searchClientId = curClientIdView.getText().toString();
        			searchType = typeFilter.values[clientTypeSpinner.getSelectedItemPosition()];
        			searchMode = 3;
        			Log.v("next_search", "next option-3");
        		}
        		
				loadClients();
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
        	Intent intent = new Intent(RechargeClientActivity.this, AboutActivity.class);
    		startActivity(intent);
            return true;
            
        case R.id.exit:
                	
           	Intent exitIntent = new Intent(this, LauncherActivity.class);
           	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	exitIntent.putExtra("exit", true);
           	startActivity(exitIntent);
        	
        	return true;
                
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	private BroadcastReceiver rechargeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			
			Log.d("receiver-switch","receiver");
			// The recharge reply posts a refresh and then a reset; the handler runs them in that
			// order after onReceive returns.
			if(arg1.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.RECHARGE_ACTION") == 0){ 
				handler.post(new RechargeClientRefreshRunnable(RechargeClientActivity.this));
				handler.post(new RechargeClientResetRunnable(RechargeClientActivity.this));

				ServerClient.progressDialog.dismiss();
				Log.d("receiver-switch","if");
			}
			else if(arg1.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.RECHARGE_PREP_ACTION") == 0){
				Log.d("receiver-switch","else");
				// The list reply posts the table update; loadClients' onPostExecute also dismisses
				// the dialog.
				handler.post(new RechargeClientTableUpdater(RechargeClientActivity.this));
				ServerClient.progressDialog.dismiss();
			}
		}
	};


	@Override
	protected void onPause() {
		unregisterReceiver(rechargeReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.elvalio.itelswitchplus.intent.action.RECHARGE_ACTION");		
        // Both actions go through one receiver, which tells them apart by the action string.
        intentfilter.addAction("com.elvalio.itelswitchplus.intent.action.RECHARGE_PREP_ACTION");
        
		registerReceiver(rechargeReceiver, intentfilter);
		
		// Points the shared ServerClient back at this screen after another screen has taken it
		// over.
		dataManager.setContext(RechargeClientActivity.this);
		
		super.onResume();
	}


}
