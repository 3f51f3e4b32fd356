/*
 * Runs a screen that creates one of four account kinds through the shared ServerClient: a single
 * pin, a pin batch, a reseller or an agent. Permission flags on the client hide the matching radio
 * and form, and choosing a form posts a layout switch plus a background rate-plan request. Replies
 * arrive as broadcasts to resultReceiver: rate-plan lists refill the spinners through
 * refreshAdapters, parent lists refill the autocomplete fields, and add results open
 * AddPinResellerSuccessActivity or show a toast. Submits are checked on the UI thread, then a
 * background task sends them while a static progress dialog shows. The receiver is registered only
 * between onResume and onPause.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.messaging.ServerClient;
import app.model.KeyValueTable;
import app.model.LabeledTable;
import app.model.StringPairTable;
import app.common.util.helper.InputValidator;

/**
 * Listens for its own buttons and radio groups. Every request goes through the ServerClient
 * singleton, and every reply comes back as a broadcast rather than a return value.
 */
public class AddPinResellerActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, View.OnKeyListener {

	/**
	 * Set in onCreate. It holds the permission flags, the rate-plan tables, the parent list and
	 * the last result status and message, all of which this class reads back after each broadcast.
	 */
	private ServerClient service = null;
	
	private LinearLayout agentLayout = null;
	private EditText agentClientId = null;
	private EditText agentPassword = null;
	private EditText agentConfirmPassword = null;
	private EditText agentCommission = null;
	private EditText agentBalance = null;
	private AutoCompleteTextView agentParentAccount = null;
	private Spinner agentVoiceRatePlan = null;
	private Spinner agentMobTopupPlan = null;
	private Button agentResetButton = null;
	private Button agentSubmitButton = null;
	
	/**
	 * One form per account kind. Only the layout for the checked account_type radio is VISIBLE,
	 * and the failure toast for reseller results is chosen by which layout is visible.
	 */
	private LinearLayout pinLayout = null, batchLayout = null, resellerLayout = null;
	/**
	 * accountTypeGroup selects the form. The two service-type groups only feed pinType, where
	 * prepaid gives "1" and anything else gives "2".
	 */
	private RadioGroup accountTypeGroup = null, pinServiceTypeGroup = null, batchServiceTypeGroup = null;

	private Button homeButton = null, logoutButton = null;
	private Button pinResetButton = null, pinSubmitButton = null, batchResetButton = null, 
			batchSubmitButton = null, resellerResetButton = null, resellerSubmitButton = null;
	private RadioButton singlePinRadio, pinBatchRadio, agentRadio, resellerRadio;
	private TextView titleView = null;

	// pin
	private EditText pinNo = null;
	private EditText pinPassword = null;
	private EditText pinInitialBalance = null;
	// batch
	private EditText batchName = null;
	private EditText pinPrefix = null;
	private EditText totalNoPin = null;
	private EditText pinDigitLength = null;
	private EditText batchInitialBalance = null;
	// reseller
	private EditText clientId = null;
	private EditText password = null;
	private EditText confirmPassword = null;
	private EditText balanceReseller = null;

	// common
	private Spinner pinVoiceRatePlan = null, batchVoiceRatePlan = null, resellerVoiceRatePlan = null, 
			pinMobTopupPlan = null,batchMobTopupPlan = null, resellerMobTopupPlan = null;
	private AutoCompleteTextView pinParentAccount = null, batchParentAccount = null, resellerParentAccount = null;
	
	/**
	 * Built in onCreate on the main thread, so runnables posted from clicks and radio changes run
	 * later on the UI thread.
	 */
	private Handler handler;

	/**
	 * Set by resultReceiver and never cleared in this class. After both lists have arrived once,
	 * every later broadcast of any action passes the both-received check, dismisses the dialog and
	 * re-runs refreshAdapters before its own branch.
	 */
	private boolean mtuListReceived = false;
	private boolean voiceListReceived = false;
	/**
	 * True at start and after every radio change in any group. refreshAdapters then copies the
	 * voice table's label into the parent field of the checked form once, and clears it.
	 */
	private boolean parentTextPending = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws when the window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addpinreseller);

		handler = new Handler() ;
		
		// The singleton is re-pointed at this activity here and again in onResume, so its later
		// broadcasts and dialogs use this screen.
		service = ServerClient.getInstance(this);
		service.setContext(this);

		titleView = (TextView) findViewById(R.id.title);

		singlePinRadio = (RadioButton) findViewById(R.id.single_pin);
		pinBatchRadio = (RadioButton) findViewById(R.id.pin_batch);
		agentRadio = (RadioButton) findViewById(R.id.agent);
		resellerRadio = (RadioButton) findViewById(R.id.reseller);

		pinLayout = (LinearLayout) findViewById(R.id.add_pin_layout);
		batchLayout = (LinearLayout) findViewById(R.id.add_pin_batch_layout);
		resellerLayout = (LinearLayout) findViewById(R.id.add_reseller_layout);
		agentLayout = (LinearLayout) findViewById(R.id.add_agent_layout);
		
		Log.d("agentLayout", (pinLayout == null) + " " +( batchLayout == null)+ " " +
				( resellerLayout == null)+ " " + (agentLayout == null));

		// Each flag hides one radio and its form: canManageReseller controls single pin,
		// canTopUpReseller controls batch, canAddPin controls reseller and addAgentPermission
		// controls agent.
		if (!service.canManageReseller) {
			singlePinRadio.setVisibility(View.GONE);
			pinLayout.setVisibility(View.GONE);
		}
		if (!service.canTopUpReseller) {
			pinBatchRadio.setVisibility(View.GONE);
			batchLayout.setVisibility(View.GONE);
		}
		if (!service.canAddPin) {
			resellerRadio.setVisibility(View.GONE);
			resellerLayout.setVisibility(View.GONE);
		}
		if (!service.addAgentPermission) {
			agentRadio.setVisibility(View.GONE);
			agentLayout.setVisibility(View.GONE);
		}
		
		// pin
		pinNo = (EditText) findViewById(R.id.pin_no);
		pinPassword = (EditText) findViewById(R.id.pin_password);
		pinInitialBalance = (EditText) findViewById(R.id.pin_initial_balance);
		// batch
		batchName = (EditText) findViewById(R.id.batch_name);
		pinPrefix = (EditText) findViewById(R.id.pin_prefix);
		totalNoPin = (EditText) findViewById(R.id.total_no_pin);
		pinDigitLength = (EditText) findViewById(R.id.pin_digit_length);
		batchInitialBalance = (EditText) findViewById(R.id.batch_initial_balance);
		// reseller
		clientId = (EditText) findViewById(R.id.client_id);
		password = (EditText) findViewById(R.id.password);
		confirmPassword = (EditText) findViewById(R.id.confirm_password);
		balanceReseller = (EditText) findViewById(R.id.balance_reseller);

		// common
		pinVoiceRatePlan = (Spinner) findViewById(R.id.pin_voice_rate_plan);
		batchVoiceRatePlan = (Spinner) findViewById(R.id.batch_voice_rate_plan);
		resellerVoiceRatePlan = (Spinner) findViewById(R.id.reseller_voice_rate_plan);
		pinMobTopupPlan = (Spinner) findViewById(R.id.pin_mob_topup_plan);
		batchMobTopupPlan = (Spinner) findViewById(R.id.batch_mob_topup_plan);
		resellerMobTopupPlan = (Spinner) findViewById(R.id.reseller_mob_topup_plan);
		pinParentAccount = (AutoCompleteTextView) findViewById(R.id.pin_parent_account);
		batchParentAccount = (AutoCompleteTextView) findViewById(R.id.batch_parent_account);
		resellerParentAccount = (AutoCompleteTextView) findViewById(R.id.reseller_parent_account);
		
		//agent
		agentClientId = (EditText) findViewById(R.id.agent_client_id);
		agentPassword = (EditText) findViewById(R.id.agent_password);
		agentConfirmPassword = (EditText) findViewById(R.id.agent_confirm_password);
		agentCommission  = (EditText) findViewById(R.id.agent_commission);
		agentBalance  = (EditText) findViewById(R.id.agent_balance);
		agentParentAccount = (AutoCompleteTextView) findViewById(R.id.agent_parent_account);
		agentVoiceRatePlan = (Spinner) findViewById(R.id.agent_voice_rate_plan);
		agentMobTopupPlan = (Spinner) findViewById(R.id.agent_mob_topup_plan);
		
		agentSubmitButton = (Button) findViewById(R.id.agent_submit_button);
		agentSubmitButton.setOnClickListener(this);
		agentResetButton = (Button) findViewById(R.id.agent_reset_button);
		agentResetButton.setOnClickListener(this);
		
		// parent account lookups while typing
		pinParentAccount.addTextChangedListener(pinParentWatcher);
		batchParentAccount.addTextChangedListener(batchParentWatcher);
		resellerParentAccount.addTextChangedListener(resellerParentWatcher);
		agentParentAccount.addTextChangedListener(agentParentWatcher);

		accountTypeGroup = (RadioGroup) findViewById(R.id.account_type);
		accountTypeGroup.setOnCheckedChangeListener(this);
		pinServiceTypeGroup = (RadioGroup) findViewById(R.id.pin_service_type);
		pinServiceTypeGroup.setOnCheckedChangeListener(this);
		batchServiceTypeGroup = (RadioGroup) findViewById(R.id.batch_service_type);
		batchServiceTypeGroup.setOnCheckedChangeListener(this);

		pinResetButton = (Button) findViewById(R.id.pin_reset_button);
		pinResetButton.setOnClickListener(this);
		batchResetButton = (Button) findViewById(R.id.batch_reset_button);
		batchResetButton.setOnClickListener(this);
		resellerResetButton = (Button) findViewById(R.id.reseller_reset_button);
		resellerResetButton.setOnClickListener(this);

		pinSubmitButton = (Button) findViewById(R.id.pin_submit_button);
		pinSubmitButton.setOnClickListener(this);
		batchSubmitButton = (Button) findViewById(R.id.batch_submit_button);
		batchSubmitButton.setOnClickListener(this);
		resellerSubmitButton = (Button) findViewById(R.id.reseller_submit_button);
		resellerSubmitButton.setOnClickListener(this);

		homeButton = (Button) findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);
		logoutButton = (Button) findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);

		// Needs every spinner and parent field found first. If the rate-plan tables are null it
		// finishes the activity, but onCreate still runs to its end. If no radio is checked yet,
		// no field gets the label, yet parentTextPending is still cleared.
		refreshAdapters();
		
		// The single pin form shows first only when its permission holds; the other three start
		// INVISIBLE. Which form can be selected then rests on the radio visibility and the
		// permission checks in onCheckedChanged.
		if (service.canManageReseller)
			pinLayout.setVisibility(View.VISIBLE);
		// These run after the permission checks, so a form hidden there with GONE ends up
		// INVISIBLE and keeps its space. Its radio stays GONE, though.
		batchLayout.setVisibility(View.INVISIBLE);
		resellerLayout.setVisibility(View.INVISIBLE);
		agentLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Rebuilds all spinner and parent adapters from the tables held by service. It is called from
	 * onCreate and from resultReceiver once both rate-plan lists have arrived. One adapter
	 * instance is shared by the four spinners of the same kind. Because each adapter is built from
	 * getKeys(), spinner position i lines up with getValue(i) in the submit methods.
	 */
	public void refreshAdapters(){
		ArrayAdapter<String> adapter2 = null;
		
		// With either table missing, no spinner can map a position to a value, so the screen is
		// closed instead.
		if(service.voiceRpList==null || service.mtuRpList==null){
			Toast.makeText(AddPinResellerActivity.this, "Data error! Acivity could not be started", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// An empty table becomes a one-row table with key "[none]" and value "-1". Each spinner
		// then always has one row, and position 0 sends "-1".
		if (service.voiceRpList.getKeys().length == 0) {
			Log.v("bug-issue", "length 0");
			service.voiceRpList = new LabeledTable(1);
			service.voiceRpList.setKey("[none]", 0);
			service.voiceRpList.setValue("-1", 0);
		}

		adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				service.voiceRpList.getKeys());
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		pinVoiceRatePlan.setAdapter(adapter2);
		batchVoiceRatePlan.setAdapter(adapter2);
		resellerVoiceRatePlan.setAdapter(adapter2);
		agentVoiceRatePlan.setAdapter(adapter2);

		if (service.mtuRpList.getKeys().length == 0) {
			Log.v("bug-issue", "length 0");
			service.mtuRpList = new StringPairTable(1);
			service.mtuRpList.setKey("[none]", 0);
			service.mtuRpList.setValue("-1", 0);
		}

		adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				service.mtuRpList.getKeys());
		adapter2.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);

		pinMobTopupPlan.setAdapter(adapter2);
		batchMobTopupPlan.setAdapter(adapter2);
		resellerMobTopupPlan.setAdapter(adapter2);
		agentMobTopupPlan.setAdapter(adapter2);
		
		Log.v("processParentAccountListResponse", "Parent: " + service.voiceRpList.getLabel());
		
		// Only the checked form's parent field is filled, and only once per radio change. Later
		// refreshes leave what the user typed.
		if (parentTextPending){
			if (singlePinRadio.isChecked())
				pinParentAccount.setText(service.voiceRpList.getLabel());
			else if (pinBatchRadio.isChecked())
				batchParentAccount.setText(service.voiceRpList.getLabel());
			else if (resellerRadio.isChecked())
				resellerParentAccount.setText(service.voiceRpList.getLabel());
			else if (agentRadio.isChecked())
				agentParentAccount.setText(service.voiceRpList.getLabel());
			
			parentTextPending = false;
		}
		// Unlike the rate-plan tables, parentAccountList is used here without a null or empty
		// check.
		adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				service.parentAccountList.keys);
		pinParentAccount.setAdapter(adapter2);
		batchParentAccount.setAdapter(adapter2);
		resellerParentAccount.setAdapter(adapter2);
		agentParentAccount.setAdapter(adapter2);
	}
	
	/**
	 * Starts a rate-plan fetch for the given request type: 11 for pin and batch, 4 for reseller
	 * and 10 for agent. The request is sent off the UI thread. The replies come back as MTURPLIST
	 * and VOICERPLIST broadcasts, and the receiver dismisses the dialog shown here.
	 */
	public void fetchData(int requestType) {
		AsyncTask<Integer, String, String> task = new AsyncTask<Integer, String, String>() {
			
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread. Any exception from dismissing or showing the
				// shared dialog is printed and ignored, so the request is still sent.
				try {
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(AddPinResellerActivity.this, "Getting Data", "Please wait...");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected String doInBackground(Integer... params) {
				service.sendVoiceRpListRequest(0, params[0]);
				return null;
			}
		};
		// The value is boxed for the Integer varargs and read back as params[0].
		task.execute(new Integer(requestType));
	}
	
	/**
	 * Runs inside a doInBackground, after onClick has checked the agent fields and found a parent
	 * match. The confirmation field is not sent, only agentPassword. The last argument is the
	 * fixed string "1".
	 */
	public void submitAgent(){
		String accountNumber = agentClientId.getText().toString();
		String password = agentPassword.getText().toString();
		String commission = agentCommission.getText().toString();
		String balance = agentBalance.getText().toString();
		// InputValidator.matchClientId turns the typed parent text into its value from parentAccountList. The
		// onClick checks require this to be non-null before submission.
		String parentId = InputValidator.matchClientId(agentParentAccount, service.parentAccountList);
		// The selected position indexes the table the spinner adapter was built from, so row i
		// sends value i, or "-1" for the "[none]" row.
		String voiceRateId = service.voiceRpList.getValue(agentVoiceRatePlan.getSelectedItemPosition());
		String mobId = service.mtuRpList.getValue(agentMobTopupPlan.getSelectedItemPosition());								

		service.sendAddResellerDetailsRequest(accountNumber, password, commission,
				balance, parentId, voiceRateId, mobId, "1");
	}
	
	/**
	 * Runs in the background after the batch checks pass. Every field is sent as typed text, with
	 * no numeric parsing here.
	 */
	public void submitPinBatch(){
		String batchName = this.batchName.getText().toString(), pinPrefix = this.pinPrefix.getText().toString(), 
				totalNoPin = this.totalNoPin.getText().toString(), 
				pinDigitLength = this.pinDigitLength.getText().toString(), 
				batchInitialBalance = this.batchInitialBalance.getText().toString(), 
				pinType = (this.batchServiceTypeGroup.getCheckedRadioButtonId() == R.id.batch_prepaid) ? "1" : "2",
				parentId, voiceRateId, mobId;
		
		parentId = InputValidator.matchClientId(batchParentAccount, service.parentAccountList);
		voiceRateId = service.voiceRpList.getValue(batchVoiceRatePlan
				.getSelectedItemPosition());
		mobId = service.mtuRpList.getValue(batchMobTopupPlan
				.getSelectedItemPosition());	
		
		Log.v("bug-issue", voiceRateId + " : " + mobId);		
		
		service.sendAddPinBatchRequest(batchName, pinPrefix, totalNoPin, 
				pinDigitLength, batchInitialBalance, pinType, parentId, 
				voiceRateId, mobId);
	}
	
	/**
	 * Runs in the background after the single pin checks pass, and sends the pin number, password,
	 * balance, pin type, parent and plan ids.
	 */
	public void submitSinglePin(){
		String pinNo = this.pinNo.getText().toString(), 
				pinPasswword = this.pinPassword.getText().toString(), 
				initialBalance =this.pinInitialBalance.getText().toString(), 
				pinType = (this.pinServiceTypeGroup.getCheckedRadioButtonId() == R.id.pin_prepaid) ? "1" : "2",
				parentId, voiceRateId, mobId;

		parentId = InputValidator.matchClientId(pinParentAccount, service.parentAccountList);
		// An empty adapter falls back to "-1", the same value refreshAdapters puts in its
		// placeholder row.
		voiceRateId = (pinVoiceRatePlan.getAdapter().getCount()>0)?
				service.voiceRpList.getValue(pinVoiceRatePlan.getSelectedItemPosition()) : "-1";
		mobId = (pinMobTopupPlan.getAdapter().getCount()>0)?
				service.mtuRpList.getValue(pinMobTopupPlan.getSelectedItemPosition()) : "-1";

		service.sendAddPinRequest(pinNo, pinPasswword, initialBalance, 
				pinType, parentId, voiceRateId, mobId);
	}
	
	/**
	 * Runs in the background after the reseller checks pass. As with the agent, confirmPassword is
	 * checked in onClick but not sent.
	 */
	public void submitReseller(){
		String clientId = this.clientId.getText().toString(), 
				password = this.password.getText().toString(), 
				balance = this.balanceReseller.getText().toString(), parentId, 
				voiceRateId, mobId;

		parentId = InputValidator.matchClientId(resellerParentAccount, service.parentAccountList);
		voiceRateId = service.voiceRpList
				.getValue(resellerVoiceRatePlan.getSelectedItemPosition());
		mobId = service.mtuRpList
				.getValue(resellerMobTopupPlan.getSelectedItemPosition());
		Log.v("bug-issue", voiceRateId + " : " + mobId);		
		
		service.sendAddResellerRequest(clientId, password, balance, 
				parentId, voiceRateId, mobId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pin_submit_button:{
			// Returns before any field is checked or marked, so nothing on screen changes when
			// offline.
			if(!service.isNetworkAvailable() || !service.isConnected())
				return;
			// Set to 1 for valid. Each failed check sets 0, and the checks keep going so every bad
			// field is marked in one pass.
			int flag = 1; 
			// A parent that does not match skips all other checks, so only the parent field turns
			// red and the "not found" toast shows instead of the fill-all toast.
			if (InputValidator.matchClientId(pinParentAccount, service.parentAccountList)==null){
				flag = 0;
				pinParentAccount.setBackgroundResource(R.drawable.edittexterror);
				Toast.makeText(this, "Parent account not found! Please try again.",
						Toast.LENGTH_LONG).show();
			}else{
				// Fields where compareText against "" returns 0 are treated as empty and get the
				// error background.
				if (InputValidator.compareText(pinNo, "") == 0) {
					flag = 0;
					pinNo.setBackgroundResource(R.drawable.edittexterror);
				}

				if (InputValidator.compareText(pinPassword, "") == 0) {
					flag = 0;
					pinPassword.setBackgroundResource(R.drawable.edittexterror);
				}

				if (InputValidator.compareText(pinInitialBalance, "") == 0) {
					flag = 0;
					pinInitialBalance
							.setBackgroundResource(R.drawable.edittexterror);
				}

				// The InputValidator.matchClientId check above already rejects an empty parent here, so this
				// check rarely adds a mark.
				if (pinParentAccount.getText().toString().compareTo("") == 0) {
					flag = 0;
					pinParentAccount
							.setBackgroundResource(R.drawable.edittexterror);
				}

				if (flag == 0) {
					Toast toast = Toast.makeText(this,
							"Please fill all the required fields!!",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			if (flag != 0) {
				pinSubmitButton.setFocusable(true);
				// The task's onPreExecute swaps the shared dialog for a "Sending data" one. The
				// ADD_PIN_ACTION branch of resultReceiver dismisses it.
				AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
					@Override
					protected void onPreExecute() {
						try {
							ServerClient.progressDialog.dismiss();
							ServerClient.progressDialog = ProgressDialog.show(AddPinResellerActivity.this,
									"Sending data", "Please wait...");
							ServerClient.progressDialog.setCancelable(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					protected String doInBackground(String... params) {
						submitSinglePin();
						return null;
					}
				};
				service.executeTask(task);
			}
			break;
		}
		// Same flow as single pin, with all five batch fields required. The result comes back as
		// ADD_PINBATCH_ACTION.
		case R.id.batch_submit_button: {
			if(!service.isNetworkAvailable() || !service.isConnected())
				return;
			int flag = 1;
			if (InputValidator.matchClientId(batchParentAccount, service.parentAccountList)==null){
				flag = 0;
				batchParentAccount.setBackgroundResource(R.drawable.edittexterror);
				Toast.makeText(this, "Parent account not found! Please try again.",
						Toast.LENGTH_LONG).show();
			}else{
				if (InputValidator.compareText(batchName, "") == 0) {
					flag = 0;
					batchName.setBackgroundResource(R.drawable.edittexterror);
				}

				if (InputValidator.compareText(pinPrefix, "") == 0) {
					flag = 0;
					pinPrefix
							.setBackgroundResource(R.drawable.edittexterror);
				}

				if (InputValidator.compareText(totalNoPin, "") == 0) {
					flag = 0;
					totalNoPin.setBackgroundResource(R.drawable.edittexterror);
				}

				if (InputValidator.compareText(pinDigitLength, "") == 0) {
					flag = 0;
					pinDigitLength
							.setBackgroundResource(R.drawable.edittexterror);
				}
	
				if (InputValidator.compareText(batchInitialBalance, "") == 0) {
					flag = 0;
					batchInitialBalance
							.setBackgroundResource(R.drawable.edittexterror);
				}
				
				if (batchParentAccount.getText().toString().compareTo("") == 0) {
					flag = 0;
					batchParentAccount
							.setBackgroundResource(R.drawable.edittexterror);
				}

				if (flag == 0) {
					Toast toast = Toast.makeText(AddPinResellerActivity.this,
							"Please fill all the required fields!!",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			if (flag != 0) {
				AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
					@Override
					protected void onPreExecute() {
						try {
							ServerClient.progressDialog.dismiss();
							ServerClient.progressDialog = ProgressDialog.show(AddPinResellerActivity.this,
									"Sending data", "Please wait...");
							ServerClient.progressDialog.setCancelable(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					protected String doInBackground(String... params) {
						submitPinBatch();
						return null;
					}
				};
				service.executeTask(task);
			}
			break;
		}
			
		// Same flow, plus the password-confirmation match. The result comes back as
		// ADD_RESELLER_ACTION.
		case R.id.reseller_submit_button: {
			if(!service.isNetworkAvailable() || !service.isConnected())
				return;
			int flag = 1; 
			if (InputValidator.matchClientId(resellerParentAccount, service.parentAccountList)==null){
				flag = 0;
				resellerParentAccount.setBackgroundResource(R.drawable.edittexterror);
				Toast.makeText(this, "Parent account not found! Please try again.",
						Toast.LENGTH_LONG).show();
			}else{
				if (InputValidator.compareText(clientId, "") == 0) {
					flag = 0;
					clientId.setBackgroundResource(R.drawable.edittexterror);
				}

				if (InputValidator.compareText(password, "") == 0) {
					flag = 0;
					password.setBackgroundResource(R.drawable.edittexterror);
				}
	
				String passwordText = password.getText().toString();
	
				// confirmation must match the password
				if (InputValidator.compareText(confirmPassword, passwordText) != 0) {
					flag = 0;
					password.setBackgroundResource(R.drawable.edittexterror);
					confirmPassword
							.setBackgroundResource(R.drawable.edittexterror);
				}
	
				if (InputValidator.compareText(balanceReseller, "") == 0) {
					flag = 0;
					balanceReseller
							.setBackgroundResource(R.drawable.edittexterror);
				}
	
				if (resellerParentAccount.getText().toString().compareTo("") == 0) {
					flag = 0;
					resellerParentAccount
							.setBackgroundResource(R.drawable.edittexterror);
				}

				if (flag == 0) {
					Toast toast = Toast.makeText(this,
							"Please fill all the required fields!!",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			if (flag != 0) {
				AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
					@Override
					protected void onPreExecute() {
						try {
							ServerClient.progressDialog.dismiss();
							ServerClient.progressDialog = ProgressDialog.show(AddPinResellerActivity.this,
									"Sending data", "Please wait...");
							ServerClient.progressDialog.setCancelable(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					protected String doInBackground(String... params) {
						submitReseller();
						return null;
					}
				};
				service.executeTask(task);
			}
			break;
		}

		// The clearing runs later on the UI thread, and only if this form is still checked and its
		// permission holds. The parent field, spinners and red backgrounds are left as they are,
		// and the balance goes back to "0.0".
		case R.id.pin_reset_button:
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (accountTypeGroup.getCheckedRadioButtonId() == R.id.single_pin
							&& service.canManageReseller) {
						pinNo.setText("");
						pinPassword.setText("");
						pinInitialBalance.setText("0.0");
					}
				}
			});
			break;

		case R.id.batch_reset_button:
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (accountTypeGroup.getCheckedRadioButtonId() == R.id.pin_batch
							&& service.canTopUpReseller) {
						batchName.setText("");
						totalNoPin.setText("");
						pinPrefix.setText("");
						pinDigitLength.setText("");
						batchInitialBalance.setText("0.0");
					}
				}
			});
			break;

		case R.id.reseller_reset_button:
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (accountTypeGroup.getCheckedRadioButtonId() == R.id.reseller
							&& service.canAddPin) {
						clientId.setText("");
						password.setText("");
						confirmPassword.setText("");
						balanceReseller.setText("0.0");
					}
				}
			});
			break;
			
		// Clears the same way, and also sets the commission back to "0.0".
		case R.id.agent_reset_button:
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (accountTypeGroup.getCheckedRadioButtonId() == R.id.agent
							&& service.addAgentPermission) {
						agentClientId.setText("");
						agentPassword.setText("");
						agentConfirmPassword.setText("");
						agentCommission.setText("0.0");
						agentBalance.setText("0.0");
					}
				}
			});
			break;
			
		// This case has no braces, so its flag is scoped to the rest of the switch. The earlier
		// flags live in their own blocks, which is why the names do not clash.
		case R.id.agent_submit_button:
			if(!service.isNetworkAvailable() || !service.isConnected())
				return;
			int flag = 1;
			if (InputValidator.matchClientId(agentParentAccount, service.parentAccountList)==null){
				flag = 0;
				agentParentAccount.setBackgroundResource(R.drawable.edittexterror);
				Toast.makeText(this, "Parent account not found! Please try again.",
						Toast.LENGTH_LONG).show();
			}else{
				if (InputValidator.compareText(agentClientId, "") == 0) {
					flag = 0;
					agentClientId.setBackgroundResource(R.drawable.edittexterror);
				}
	
				if (InputValidator.compareText(agentPassword, "") == 0) {
					flag = 0;
					agentPassword.setBackgroundResource(R.drawable.edittexterror);
				}
	
				String passwordText = agentPassword.getText().toString();
	
				// confirmation must match the password
				if (InputValidator.compareText(agentConfirmPassword, passwordText) != 0) {
					flag = 0;
					agentPassword.setBackgroundResource(R.drawable.edittexterror);
					agentConfirmPassword
							.setBackgroundResource(R.drawable.edittexterror);
				}
	
				if (InputValidator.compareText(agentCommission, "") == 0) {
					flag = 0;
					agentCommission.setBackgroundResource(R.drawable.edittexterror);
				}
				
				if (InputValidator.compareText(agentBalance, "") == 0) {
					flag = 0;
					agentBalance
							.setBackgroundResource(R.drawable.edittexterror);
				}
				
				if (agentParentAccount.getText().toString().compareTo("") == 0) {
					flag = 0;
					agentParentAccount
							.setBackgroundResource(R.drawable.edittexterror);
				}

				if (flag == 0) {
					Toast toast = Toast.makeText(AddPinResellerActivity.this,
							"Please fill all the required fields!!",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}	
			// As with reseller, a failed agent add is reported through the ADD_RESELLER_ACTION
			// branch, which picks the agent text while agentLayout is visible.
			if (flag != 0) {
				AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
					@Override
					protected void onPreExecute() {
						try {
							ServerClient.progressDialog.dismiss();
							ServerClient.progressDialog = ProgressDialog.show(AddPinResellerActivity.this,
									"Sending data", "Please wait...");
							ServerClient.progressDialog.setCancelable(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					protected String doInBackground(String... params) {
						submitAgent();
						return null;
					}
				};
				service.executeTask(task);
			}
			break;

		case R.id.home_button:
			service.openHomeActivity(this);
			break;

		case R.id.logout_button:
			service.startLogout(this);
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		parentTextPending = true;
		if (group.getId() == R.id.account_type) {

			if (checkedId == R.id.single_pin && service.canManageReseller) {
				// Posting defers the switch until after the radio callback returns. The new form
				// becomes VISIBLE and the rest INVISIBLE, then the title changes and a new
				// rate-plan fetch starts.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						pinLayout.setVisibility(View.VISIBLE);
						batchLayout.setVisibility(View.INVISIBLE);
						resellerLayout.setVisibility(View.INVISIBLE);
						agentLayout.setVisibility(View.INVISIBLE);
						titleView.setText(R.string.title_addpin);
						
						fetchData(11);
					}
				});
				
			} else if (checkedId == R.id.pin_batch
					&& service.canTopUpReseller) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						pinLayout.setVisibility(View.INVISIBLE);
						batchLayout.setVisibility(View.VISIBLE);
						resellerLayout.setVisibility(View.INVISIBLE);
						agentLayout.setVisibility(View.INVISIBLE);
						titleView.setText(R.string.title_addpinbatch);
						
						fetchData(11);
					}
				});
			} else if (checkedId == R.id.reseller && service.canAddPin) {
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						pinLayout.setVisibility(View.INVISIBLE);
						batchLayout.setVisibility(View.INVISIBLE);
						resellerLayout.setVisibility(View.VISIBLE);
						agentLayout.setVisibility(View.INVISIBLE);
						titleView.setText(R.string.title_addreseller);
						
						fetchData(4);
					}
				});
				
			} else if (checkedId == R.id.agent && service.addAgentPermission) {
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						pinLayout.setVisibility(View.INVISIBLE);
						batchLayout.setVisibility(View.INVISIBLE);
						resellerLayout.setVisibility(View.INVISIBLE);
						agentLayout.setVisibility(View.VISIBLE);
						titleView.setText(R.string.title_addagent);
						
						fetchData(10);
					}
				});
				
			}
		}
	}

	/**
	 * Receives every result this screen waits for. The rate-plan check runs first for any action,
	 * then at most one action branch runs and returns.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// compareTo returning 0 means the action string equals the constant exactly.
			if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.MTURPLIST_ACTION") == 0) {
				mtuListReceived = true;
				Log.v("voiceRPListReceiver", "gotMTU true");
			} else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.VOICERPLIST_ACTION") == 0) {
				voiceListReceived = true;
				Log.v("voiceRPListReceiver", "gotVOICE true");
			}
			
			// Both lists are needed because refreshAdapters fills voice and top-up spinners
			// together. With only one list in, the dialog stays up.
			if (mtuListReceived && voiceListReceived) {
				Log.v("voiceRPListReceiver", "gotMTU && gotVOICE satisfied");
				
				ServerClient.progressDialog.dismiss();
				if(service.mtuRpList == null || service.voiceRpList == null
						|| service.mtuRpList.getKeys().length < 0 || service.voiceRpList.getKeys().length < 0){
					Toast.makeText(AddPinResellerActivity.this, "Data Could not be Loaded!", Toast.LENGTH_LONG).show();
					
				} else
					refreshAdapters();
			}

			// add pin
			if (intent.getAction().compareTo(
					"com.elvalio.itelswitchplus.intent.action.ADD_PIN_ACTION") == 0) {
				// Each add branch dismisses the dialog shown by its submit task. Success opens the
				// success screen with type 1 for pin, 2 for batch and 3 for reseller or agent.
				// Failure appends service.resultMessage to the toast.
				ServerClient.progressDialog.dismiss();
				if (service.resultSuccess) {
					Intent addPinStepFinal = new Intent(AddPinResellerActivity.this,
							AddPinResellerSuccessActivity.class);
					addPinStepFinal.putExtra("type", 1);
					startActivity(addPinStepFinal);
				} else {
					Toast.makeText(
							AddPinResellerActivity.this,
							"Add Pin request was unsucessful! "
									+ service.resultMessage,
							Toast.LENGTH_LONG).show();
				}

				return;
			}

			// add pin batch
			if (intent.getAction().compareTo(
					"com.elvalio.itelswitchplus.intent.action.ADD_PINBATCH_ACTION") == 0) {
				ServerClient.progressDialog.dismiss();
				if (service.resultSuccess) {
					Intent addPinStepFinal = new Intent(AddPinResellerActivity.this,
							AddPinResellerSuccessActivity.class);
					addPinStepFinal.putExtra("type", 2);
					startActivity(addPinStepFinal);
				} else {
					Toast.makeText(
							AddPinResellerActivity.this,
							"Add Pin Batch request was unsucessful! "
									+ service.resultMessage,
							Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			// add reseller
			if (intent.getAction().compareTo(
					"com.elvalio.itelswitchplus.intent.action.ADD_RESELLER_ACTION") == 0) {
				ServerClient.progressDialog.dismiss();
				if (service.resultSuccess) {
					Intent addPinStepFinal = new Intent(AddPinResellerActivity.this,
							AddPinResellerSuccessActivity.class);
					addPinStepFinal.putExtra("type", 3);
					startActivity(addPinStepFinal);
				} else {
					// The toast text follows which form is on screen. If neither the agent nor the
					// reseller layout is visible, no toast is shown.
					if(agentLayout.getVisibility()==View.VISIBLE)
						Toast.makeText(
							AddPinResellerActivity.this,
							"Add Agent request was unsucessful! "
									+ service.resultMessage,
							Toast.LENGTH_LONG).show();
					if(resellerLayout.getVisibility()==View.VISIBLE)
						Toast.makeText(
						AddPinResellerActivity.this,
						"Add Reseller request was unsucessful! "
								+ service.resultMessage,
						Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			// parent account list
			if (intent.getAction().compareTo(
					"com.elvalio.itelswitchplus.intent.action.PARENT_LIST_ACTION") == 0) {
				
				AutoCompleteTextView parentAccount;
				
				// Picks which parent field receives the list. Single pin and batch need both their
				// radio checked and their permission. The fallback then goes to the agent field
				// whenever addAgentPermission holds and the reseller form is not checked, and to the
				// reseller field otherwise. If no permission matches, the broadcast is ignored.
				if(accountTypeGroup.getCheckedRadioButtonId() == R.id.single_pin &&
						service.canManageReseller){
					Log.v("PARENT_LIST_ACTION-Receiver", "1");
					parentAccount = pinParentAccount;
				} else if(accountTypeGroup.getCheckedRadioButtonId() == R.id.pin_batch &&
						service.canTopUpReseller){
					Log.v("PARENT_LIST_ACTION-Receiver", "2");
					parentAccount = batchParentAccount;
				}else if(accountTypeGroup.getCheckedRadioButtonId() != R.id.reseller && service.addAgentPermission){
					Log.v("PARENT_LIST_ACTION-Receiver", "3");
					parentAccount = agentParentAccount;
				}else if(service.canAddPin){
					Log.v("PARENT_LIST_ACTION-Receiver", "4");
					parentAccount = resellerParentAccount;
				}else
					return;
				
				CharSequence text;
				
				// Threshold 1 lets suggestions show after one typed character. The current text is
				// re-applied below so the dropdown filters on it.
				if(service.parentAccountList.keys.length>0){
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							AddPinResellerActivity.this, android.R.layout.simple_dropdown_item_1line,
							service.parentAccountList.keys);
					parentAccount.setThreshold(1);
					parentAccount.setAdapter(adapter);

					text = parentAccount.getText();
				}else {
					// With no matches, the list becomes one row that maps the voice table's label
					// to its title, so the default parent can still be chosen and matched.
					service.parentAccountList = new KeyValueTable(1);
					
					Log.d("changeAdapter", " " + (service.parentAccountList == null) + " " + (service.voiceRpList == null));
					
					// Returning here leaves parentAccountList as the new one-row table with
					// nothing set in it.
					if (service.voiceRpList==null)
						return;
					
					service.parentAccountList.keys[0] = service.voiceRpList.getLabel();
					service.parentAccountList.values[0] = service.voiceRpList.getTitle();

					ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
							AddPinResellerActivity.this, android.R.layout.simple_dropdown_item_1line,
							service.parentAccountList.keys);
					parentAccount.setAdapter(adapter2);

					text = service.voiceRpList.getLabel();
				}
				// setTextKeepState fires the field's watcher. Re-applying the same text replaces n
				// characters with n, so no new request goes out. If the label's length differs
				// from the typed text, another parent request is sent.
				parentAccount.setTextKeepState(text);
			}
		}
	};
		
	/**
	 * onTextChanged gets before as the count of characters replaced, not the old length. Typing
	 * "ab" then "c" gives before 0 and length 3, which sends a request. Replacing "abc" with "abd"
	 * all at once gives before 3 and length 3, which sends nothing, and clearing the field sends
	 * nothing.
	 */
	TextWatcher pinParentWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String currentText = s.toString();
			
			if (currentText.length() > 0 && currentText.length() != before) {			
				Log.d("processParentAccountListResponse", "Parent Request - pin: " + currentText);
				service.sendParentAccountListRequest(0, currentText, true);				
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	TextWatcher batchParentWatcher = new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String currentText = s.toString();

			if (currentText.length() > 0 && currentText.length() != before) {			
				Log.d("processParentAccountListResponse", "Parent Request - pinbatch: " + currentText);

				service.sendParentAccountListRequest(0, currentText, true);				
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Works like the pin watcher, but passes false as the last request argument.
	 */
	TextWatcher agentParentWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String currentText = s.toString();
			
			if (currentText.length() > 0 && currentText.length() != before) {			
				Log.d("processParentAccountListResponse",
						"Parent Request - agent: " + currentText);
				service.sendParentAccountListRequest(0, currentText, false);				
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	TextWatcher resellerParentWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String currentText = s.toString();
			
			if (currentText.length() > 0 && currentText.length() != before) {			
				Log.d("processParentAccountListResponse",
						"Parent Request - reseller: " + currentText);
				service.sendParentAccountListRequest(0, currentText, false);				
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.other_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// About opens a plain activity. Exit brings LauncherActivity to the top with CLEAR_TOP,
		// dropping the activities above it, and leaves the exit extra for it to act on.
		case R.id.about:
			Intent about = new Intent(this, AboutActivity.class);
			startActivity(about);
			return true;
		case R.id.exit:
			Intent exit = new Intent(this, LauncherActivity.class);
			exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exit.putExtra("exit", true);
			startActivity(exit);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Matches the registration in onResume. Broadcasts sent while this screen is paused are
		// not received, including add results.
		unregisterReceiver(resultReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// These six actions are exactly the ones resultReceiver branches on. setContext then
		// points the service back at this screen after returning from another activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvalio.itelswitchplus.intent.action.PARENT_LIST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.ADD_PIN_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.ADD_PINBATCH_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.ADD_RESELLER_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.MTURPLIST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.VOICERPLIST_ACTION");
		registerReceiver(resultReceiver, filter);
		service.setContext(this);
		super.onResume();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
}
