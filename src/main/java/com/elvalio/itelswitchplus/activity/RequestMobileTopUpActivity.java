/*
 * Collects a mobile top-up request (client, country, operator, service type, mobile number and
 * amount) and submits it through the shared ServerClient. When the user type is 1, the logged-in
 * user's id is used and the client field is hidden. Each lookup starts a background task that
 * sends a request through the controller and shows the static ServerClient.progressDialog. Replies
 * arrive as broadcasts to resultReceiver, which reads the lists the controller has stored, fills
 * the next spinner or view and dismisses that dialog. The receiver is registered in onResume and
 * unregistered in onPause. Submit needs an account cost to be shown first, and an amount dialog is
 * what requests that cost.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.messaging.ServerClient;
import app.model.KeyValueTable;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.common.util.helper.InputValidator;

import com.elvalio.itelswitchplus.activity.utility.ContactWrapper;

import java.util.List;

/**
 * A single onClick serves the home, logout, phonebook, submit and reset buttons, which are told
 * apart by view id.
 */
public class RequestMobileTopUpActivity extends Activity implements View.OnClickListener {

	

	/**
	 * Filled with controller.operatorCode and controller.operatorName whenever an operator or
	 * service-type reply is handled.
	 */
	public TextView topCurrencyText=null, costCurrencyText=null,selClientText=null;
	
	                 
	/**
	 * Created in onCreate on the UI thread; it posts toasts and spinner clearing from the receiver
	 * and from ClientIdChecker's background thread.
	 */
	Handler handler= null ;
	
	/**
	 * Element 0 becomes the chooser title and the numbers start at index 1, so a size below 2
	 * means the picked contact has no number.
	 */
	List<String> contactNumbers = null;
	
	/**
	 * Shared ServerClient from getInstance; its lists and result fields are what the receiver
	 * reads after each broadcast.
	 */
	ServerClient controller = null;
	
	private Button phonebookButton = null;
	
	private Button submitButton = null;
	
	private Button resetButton = null;
	
	private Button homeButton = null;
	
	private Button logoutButton=null;
	
	private EditText mobileNumberInput = null;
	
	 private AutoCompleteTextView clientIdInput;
	
	Spinner countrySpinner = null;
	
	Spinner operatorSpinner = null;
	
	private Spinner serviceTypeSpinner = null;
	
	private TextView topUpAmountView = null;
	
	private TextView accountCostView = null;
	
	/**
	 * Stored when an amount dialog sends a cost request; it is copied into topUpAmountView only
	 * once an ACCOUNTCOST_ACTION reply brings a non-null cost.
	 */
	private String selectedTopUpAmount = null;
	
	/**
	 * Dispatches on the action string; compareTo returning 0 means the action equals that
	 * constant.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// An empty client list clears the field and its suggestions, reports the client as not
			// found and empties the country, operator and service spinners.
			if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.CLIENTLIST_ACTION") == 0) {
				ServerClient.progressDialog.dismiss();
				if (controller.clientList.keys.length > 0) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(RequestMobileTopUpActivity.this, android.R.layout.simple_dropdown_item_1line, controller.clientList.keys);
					clientIdInput.setAdapter(adapter);
					
					adapter.notifyDataSetChanged();
				}
				else {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(RequestMobileTopUpActivity.this, android.R.layout.simple_dropdown_item_1line, new String[0]);
					clientIdInput.setAdapter(adapter);
					clientIdInput.setTextKeepState("");
					handler.post(new ClientNotFoundRunnable(RequestMobileTopUpActivity.this));
					clearSpinners();
				}
			}
			else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.ACCOUNTCOST_ACTION") == 0) {
				// A non-null cost takes precedence over hasError; if the cost is null and there is
				// no error, nothing changes.
				if (controller.accountCost != null) {
	                 topUpAmountView.setText(selectedTopUpAmount);
	                 accountCostView.setText(controller.accountCost);
				}
				else if (controller.hasError == true) {
					topUpAmountView.setText("Click to edit");
					Toast.makeText(RequestMobileTopUpActivity.this, controller.errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.COUNTRYLIST_ACTION") == 0) {
				// && binds tighter than ||, so this passes when either a client id matches or the
				// user type is 1, and in both cases the country list is non-empty; for example,
				// user type 1 with three countries passes even though the client field is hidden.
				if ((InputValidator.matchClientId(clientIdInput, controller.clientList) != null) && (controller.countryList != null && controller.countryList.values.length > 0) || (controller.getUserType()==1 && controller.countryList != null && controller.countryList.values.length>0)) {
					setCountryAdapter();
					ServerClient.progressDialog.dismiss();
				}
				else {
					ServerClient.progressDialog.dismiss();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
					            Toast.makeText(RequestMobileTopUpActivity.this, "Client Id is not vaid!!", Toast.LENGTH_LONG).show();
								clearSpinners();
						}
					});
				}
			}
			else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.OPERATORLIST_ACTION") == 0) {
				// Same grouping as the country check, but with the operator list's values counted
				// instead.
				if((InputValidator.matchClientId(clientIdInput, controller.clientList) != null) && (controller.operatorList.values.length > 0) || ( controller.getUserType()==1 && controller.operatorList.values.length > 0)) {
					setOperatorAdapter();
					topCurrencyText.setText(controller.operatorCode);
					costCurrencyText.setText(controller.operatorName);
					ServerClient.progressDialog.dismiss();
				}
				else {
					// One empty adapter is shared by both spinners, so a failed operator lookup
					// also clears service types, and the cost that depended on them.
					ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(RequestMobileTopUpActivity.this, android.R.layout.simple_spinner_item, new String[0]);
					operatorSpinner.setAdapter(emptyAdapter);
					serviceTypeSpinner.setAdapter(emptyAdapter);
					accountCostView.setText("");
				}
				ServerClient.progressDialog.dismiss();
			}
			else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.SERVICETYPELIST_ACTION") == 0) {
				// A new service type resets the amount label and clears the cost, so submit, which
				// needs a non-empty cost, waits until a new amount is costed.
				setServiceTypeAdapter();
				topCurrencyText.setText(controller.operatorCode);
				costCurrencyText.setText(controller.operatorName);
				topUpAmountView.setText("Click to edit");
				accountCostView.setText("");
				ServerClient.progressDialog.dismiss();
			}
			else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.DENOMEVALUELIST_ACTION") == 0) {
				 // Fills amountSpinner inside amountLayout, the view that dialog 1 shows for
				 // picking a denomination.
				 final ArrayAdapter<String> adapter = new ArrayAdapter<String>(RequestMobileTopUpActivity.this, android.R.layout.simple_spinner_item,controller.denomValues);
	             adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	             amountSpinner.setAdapter(adapter);
	             adapter.notifyDataSetChanged();
	        topUpAmountView.setText("Click to edit");
					accountCostView.setText("");
			}
			else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.TOPUP_REQUEST_ACTION") == 0) {
				
			}
			else if (intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.TOPUP_RESULT_ACTION") == 0) {
				
			}
		}

	};
	
	/**
	 * Belongs to amountLayout, which is inflated once in onCreate and is not part of the content
	 * view.
	 */
	private Spinner amountSpinner = null;
	
	private View amountLayout = null;

	
	/**
	 * Captured in onCreate before any yellow validation highlight, so that reset can restore the
	 * original look.
	 */
	private Drawable clientIdBackground = null;
	private Drawable accountCostBackground = null;
	private Drawable topUpAmountBackground = null;
	private Drawable mobileNumberBackground = null; 
	
	/**
	 * Shows the keys, while submit and the amount dialogs read values at the same position, so
	 * keys and values must stay parallel.
	 */
	private void setOperatorAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, controller.operatorList.keys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorSpinner.setAdapter(adapter);
	}
	
	private void setServiceTypeAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, controller.serviceTypeList.keys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceTypeSpinner.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.home_button:
			controller.openHomeActivity(this);
			break;
		
		case R.id.logout_button:
			controller.startLogout(this);
	           break;
		case R.id.phonebook_button:
			// Request code 1024 must match the check in onActivityResult; if permission is denied,
			// nothing happens.
			PermissionRequester.getInstance(this).requestPermission(this, new PermissionCallback() {

				@Override
				public void onGranted() {
					ContactWrapper.createInstance().pickContact(RequestMobileTopUpActivity.this, 1024);
				}

				@Override
				public void onDenied() {
				}
			});
			break;
		
		case R.id.submit_button:
			// Checks run in order (client id unless user type is 1, then mobile number, then cost,
			// then amount), and the first failure stops the rest, so at most one toast appears.
			boolean canSubmitted = true;

			if(controller.getUserType()!=1)
			{
				String clientIdText=clientIdInput.getText().toString();
				if(clientIdText.compareTo("")==0)
				{
					canSubmitted = false;
					clientIdInput.setBackgroundColor(Color.YELLOW);
					String message = "Please enter a Client ID";
					Toast.makeText(RequestMobileTopUpActivity.this, message, Toast.LENGTH_SHORT).show();
				}
				else
				{
					if((InputValidator.matchClientId(clientIdInput, controller.clientList) == null))
					{
						canSubmitted = false;
						clientIdInput.setBackgroundColor(Color.YELLOW);
						String message = "Please enter a valid Client ID";
						Toast.makeText(RequestMobileTopUpActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				}
			}


			if(canSubmitted) {

			if (InputValidator.compareText(mobileNumberInput, "") == 0) {
				canSubmitted = false;
				mobileNumberInput.setBackgroundColor(Color.YELLOW);
				String message = "Please Enter a valid mobile number.";
				Toast.makeText(RequestMobileTopUpActivity.this, message, Toast.LENGTH_SHORT).show();
			}
			else if (accountCostView.getText().toString().compareTo("") == 0) {
				canSubmitted = false;
				accountCostView.setBackgroundColor(Color.YELLOW);
				String message = "Please Enter a valid top up amount and validate Account cost.";
				Toast.makeText(RequestMobileTopUpActivity.this, message, Toast.LENGTH_SHORT).show();
			}
			else {
				// -100 marks an amount that could not be parsed
				int topUpAmount = -100;
				try {
					// The cast truncates, so "12.75" becomes 12; the "Click to edit" placeholder
					// or any other non-number throws and leaves -100.
					topUpAmount = (int) Double.parseDouble(topUpAmountView.getText().toString());
				} catch (NumberFormatException e) {
				}
				if (topUpAmount == -100) {
					canSubmitted = false;
					String message = "Please Enter a valid top up amount.";
					Toast.makeText(RequestMobileTopUpActivity.this, message, Toast.LENGTH_SHORT).show();
				}

			}
		}
			
			
			if (canSubmitted) {
				String clientId = null;
				// The server is given the matched client id, or the login id for user type 1.
				if(controller.getUserType() != 1 ) {
					clientId =  InputValidator.matchClientId(clientIdInput, controller.clientList);
				}
				else {
					clientId = controller.getLoginUserId();
				}
				
				// Uses the value paired with the selected operator and service-type keys, by
				// spinner position.
				String operatorName = controller.operatorList.values[operatorSpinner.getSelectedItemPosition()];
				String mobileNumber = mobileNumberInput.getText().toString();
				String serviceType = controller.serviceTypeList.values[serviceTypeSpinner.getSelectedItemPosition()];
				String customerPrice = topUpAmountView.getText().toString();
				// The last two arguments are the operator code and name that the controller stored
				// from the latest operator or service-type reply.
				controller.sendTopUpRequest(clientId, operatorName, mobileNumber, serviceType, customerPrice, controller.operatorCode, controller.operatorName);
			}
			
			
			break;
			
		case R.id.reset_button:
			// Replaces every list with an empty table. The adapters must then be rebuilt, because
			// the old adapters still hold the previous key arrays.
			controller.clientList = new KeyValueTable(0);
			controller.countryList = new KeyValueTable(0);
			controller.operatorList = new KeyValueTable(0);
			controller.serviceTypeList = new KeyValueTable(0);
			setCountryAdapter();
			setOperatorAdapter();
			setServiceTypeAdapter();
			clientIdInput.setTextKeepState("");
			mobileNumberInput.setText("");
			topUpAmountView.setText("Click to edit");
			accountCostView.setText("");
			clientIdInput.setBackgroundDrawable(clientIdBackground);
			mobileNumberInput.setBackgroundDrawable(mobileNumberBackground);
			topUpAmountView.setBackgroundDrawable(topUpAmountBackground);
			accountCostView.setBackgroundDrawable(accountCostBackground);
			// Also clears the controller's hasDefaultService flag along with the form.
			controller.hasDefaultService = false;
			break;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.requestmobiletopup);
		
		controller = ServerClient.getInstance(this);
		controller.setContext(this);
		
		handler = new Handler();
		

		
		homeButton = (Button) this.findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);
		logoutButton=(Button) findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);
		
		mobileNumberInput = (EditText) this.findViewById(R.id.mobile_number);

		mobileNumberBackground = mobileNumberInput.getBackground();
		
		clientIdInput = (AutoCompleteTextView) this.findViewById(R.id.client_pin);
		clientIdBackground = clientIdInput.getBackground();
		// Suggestions from the client list adapter appear after a single typed character.
		clientIdInput.setThreshold(1);
		clientIdInput.setOnEditorActionListener(new RequestMobileTopUpEditorListener(this));
		clientIdInput.addTextChangedListener(new RequestMobileTopUpTextWatcher(this));
		clientIdInput.setOnItemClickListener(new RequestMobileTopUpItemClickListener(this));

		countrySpinner = (Spinner) this.findViewById(R.id.top_up_country);
		countrySpinner.setOnItemSelectedListener(new RequestMobileTopUpItemSelectedListener(this));
		
		operatorSpinner = (Spinner) this.findViewById(R.id.mobile_operator);
		operatorSpinner.setOnItemSelectedListener(new OperatorSelectListener(RequestMobileTopUpActivity.this));
		serviceTypeSpinner = (Spinner) this.findViewById(R.id.service_type);
		
		phonebookButton = (Button) this.findViewById(R.id.phonebook_button);
		phonebookButton.setOnClickListener(this);
				
		submitButton = (Button) this.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(this);
		resetButton = (Button) this.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(this);
		
		topCurrencyText = (TextView) findViewById(R.id.top_currency_type);
		
		topCurrencyText.setText("");
		
		costCurrencyText = (TextView) findViewById(R.id.cost_currency_type);
		
		selClientText = (TextView) findViewById(R.id.sel_client_txt);
		
		costCurrencyText.setText("");
		
		accountCostView = (TextView) findViewById(R.id.account_cost);

		accountCostBackground = accountCostView.getBackground();
		
		topUpAmountView = (TextView) this.findViewById(R.id.top_up_amount);
		topUpAmountBackground = topUpAmountView.getBackground();
		
		LayoutInflater factory = getLayoutInflater();
		// Inflated with no parent and kept, so that dialog 1 can reuse it and the receiver can
		// fill its spinner beforehand.
		amountLayout = factory.inflate(R.layout.amount_spinner_entry, null);
		
		amountSpinner = (Spinner) amountLayout.findViewById(R.id.get_topup_amount);
		// Placeholder text; submit fails to parse it, so an amount must be chosen through a dialog
		// first.
		topUpAmountView.setText("Click to edit");
		topUpAmountView.setOnClickListener(new TopUpDialogClickListener(this));
		topUpAmountView.setOnTouchListener(new TopUpTouchListener(this));
		if(controller.getUserType()==1)
		{
			clientIdInput.setVisibility(View.INVISIBLE);
			selClientText.setVisibility(View.INVISIBLE);
			fetchCountries();
		}
		
	}
	
	private void setCountryAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, controller.countryList.keys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(adapter);
	}
	
	/**
	 * One empty adapter is set on all three spinners, and the cost is cleared because it depended
	 * on them.
	 */
	final void clearSpinners() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,new String[0]);
		countrySpinner.setAdapter(adapter);
		operatorSpinner.setAdapter(adapter);
		serviceTypeSpinner.setAdapter(adapter);
		accountCostView.setText("");
	}
	
	/**
	 * Sends the country request for the chosen client. The country reply arrives as
	 * COUNTRYLIST_ACTION in resultReceiver, which dismisses the dialog.
	 */
	class ClientIdChecker extends AsyncTask<String, Void, Void> {
			final RequestMobileTopUpActivity activity = RequestMobileTopUpActivity.this;

			/**
			 * Runs on the UI thread: it dismisses the previous shared dialog and then shows a new
			 * cancelable one, and any exception is printed while the task still runs.
			 */
			protected void onPreExecute() {
				try {
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(RequestMobileTopUpActivity.this, "Getting data", "Please wait...");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/**
			 * Runs off the UI thread. An unmatched client id dismisses the dialog, posts a
			 * not-found message and sends nothing.
			 */
			protected Void doInBackground(String... value) {
				ServerClient serverClient;
				String clientId;
				if(controller.getUserType()!=1)
				{
					if (InputValidator.matchClientId(clientIdInput, controller.clientList) == null) {
						ServerClient.progressDialog.dismiss();
						handler.post(new ClientIdNotFoundRunnable(this));
						return null;
					}
							
			
					serverClient = controller;
					clientId = InputValidator.matchClientId(clientIdInput, controller.clientList);
				}
				else
				{
					serverClient = controller;
					clientId = controller.getLoginUserId();
				}
				
				// Nothing else happens here; the reply comes back later as a broadcast.
				serverClient.sendCountryListRequest(0,clientId);
				return null;
			}
	}

	/**
	 * Starts the country lookup through the controller's executeTask.
	 */
	public void fetchCountries()    {
		controller.executeTask(new ClientIdChecker());
	}
	
	/**
	 * Turns the chosen country key into its id with countryList.findValue, then requests that
	 * country's operators for the current client.
	 */
	public void fetchOperators(final String countryName) {
		AsyncTask<String, Void, Void> fetchOperators = new AsyncTask<String, Void, Void>() {

			protected void onPreExecute() {
				try {
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(RequestMobileTopUpActivity.this, "Getting data", "Please wait...");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			protected Void doInBackground(String... value) {
				ServerClient serverClient;
				String countryId, clientId;
				if(controller.getUserType()!=1)
				{
					serverClient = controller;
					countryId = controller.countryList.findValue(countryName);
					clientId = InputValidator.matchClientId(clientIdInput, controller.clientList);
				}
				else
				{
					serverClient = controller;
					countryId = controller.countryList.findValue(countryName);
					clientId = controller.getLoginUserId();
				}
				serverClient.sendOperatorListRequest(0, countryId,clientId);
				return null;
			}
		};

		controller.executeTask(fetchOperators);
	}
	
	/**
	 * Turns the chosen operator key into its code with operatorList.findValue, then requests that
	 * operator's service types.
	 */
	public void fetchServiceTypes(final String operatorName) {
		AsyncTask<String, Void, Void> fetchOperators = new AsyncTask<String, Void, Void>() {

			protected void onPreExecute() {
				try {
					ServerClient.progressDialog.dismiss();
					ServerClient.progressDialog = ProgressDialog.show(RequestMobileTopUpActivity.this, "Getting data", "Please wait...");
					ServerClient.progressDialog.setCancelable(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			protected Void doInBackground(String... value) {
				ServerClient serverClient;
				String operatorCode, clientId;
				if(controller.getUserType()!=1)
				{
					serverClient = controller;
					operatorCode = controller.operatorList.findValue(operatorName);
					clientId = InputValidator.matchClientId(clientIdInput, controller.clientList);
				}
				else
				{
					serverClient = controller;
					operatorCode = controller.operatorList.findValue(operatorName);
					clientId = controller.getLoginUserId();
				}
				
				serverClient.sendServiceTypeListRequest(operatorCode,clientId);
				return null;
			}
		};

		controller.executeTask(fetchOperators);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		// Cleared first so that a cancelled or different result leaves no stale numbers for dialog
		// 2.
		contactNumbers = null;
		
		if (requestCode == 1024 && resultCode == Activity.RESULT_OK) {
			contactNumbers = ContactWrapper.createInstance().getContactPhoneNumbers(this, data.getData());

			// A size of 2 means a title plus one number, which is filled in directly; 3 or more
			// opens the chooser.
			if (contactNumbers.size() < 2) {
				Toast.makeText(getBaseContext(), "No Number found", Toast.LENGTH_SHORT).show();
			}
			else if(contactNumbers.size() == 2) {
				mobileNumberInput.setText(contactNumbers.get(1));
			}
			else {
				// Removing the managed dialog forces onCreateDialog to rebuild it from the new
				// list; otherwise the earlier contact's numbers would reappear.
				removeDialog(2);
				showDialog(2);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are: 0 for a typed amount, 1 for a denomination spinner, 2 for a contact
		// number chooser. Managed dialogs are built once per id and then reused by showDialog;
		// dialog 2 is removed before each pick, so that it lists the picked contact's numbers.
		switch (id) {
		case 0:
			LayoutInflater factory = LayoutInflater.from(this);
			// Runs only when dialog 0 is first built, because managed dialogs are reused
			// afterwards.
			topUpAmountView.setText("");
			final View dialogView = factory.inflate(R.layout.amount_text_entry, null);

			return new AlertDialog.Builder(RequestMobileTopUpActivity.this)
			.setTitle(R.string.insert_amount)
			.setView(dialogView)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText amountField = (EditText) dialogView.findViewById(R.id.get_topup_amount);
					
					// A cost request needs either a matched client or user type 1, plus a selected
					// operator with a non-null value; otherwise the label is reset and the user is
					// told to choose these first.
					if ((InputValidator.matchClientId(clientIdInput, controller.clientList) != null || controller.getUserType()==1) && (operatorSpinner.getSelectedItemPosition() >= 0 && controller.operatorList.values[operatorSpinner.getSelectedItemPosition()] != null)) {
						if(controller.getUserType()!=1)
						 {
							 controller.sendAccountCostRequest(InputValidator.matchClientId(clientIdInput, controller.clientList),
								    		controller.operatorList.values[operatorSpinner.getSelectedItemPosition()], amountField.getText().toString());
						 }
						 else
						 {
							 controller.sendAccountCostRequest(controller.getLoginUserId(),
								    		controller.operatorList.values[operatorSpinner.getSelectedItemPosition()], amountField.getText().toString());
						 }
						 // The label itself is updated later by the receiver, once the cost reply
						 // arrives.
						 selectedTopUpAmount = amountField.getText().toString();
						 
						
					}
					else {
						topUpAmountView.setText("Click to edit");
						Toast.makeText(RequestMobileTopUpActivity.this, "Please select cleint id and mobile operator first.", Toast.LENGTH_LONG).show();
					}
				}
			})
			.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					topUpAmountView.setText("Click to edit");
				}
			})
			.create();

		case 1:

			return new AlertDialog.Builder(RequestMobileTopUpActivity.this)
			.setTitle(R.string.insert_amount)
			.setView(amountLayout)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if ((InputValidator.matchClientId(clientIdInput, controller.clientList) != null || controller.getUserType()==1)
							&& (operatorSpinner.getSelectedItemPosition() >= 0 && controller.operatorList.values[operatorSpinner.getSelectedItemPosition()] != null)) {
						 
						 if(controller.getUserType()!=1)
						 {
							 controller.sendAccountCostRequest(InputValidator.matchClientId(clientIdInput, controller.clientList), 
									 controller.operatorList.values[operatorSpinner.getSelectedItemPosition()], controller.denomValues[amountSpinner.getSelectedItemPosition()]);
						 }
						 else
						 {
							 controller.sendAccountCostRequest(controller.getLoginUserId(), 
									 controller.operatorList.values[operatorSpinner.getSelectedItemPosition()], controller.denomValues[amountSpinner.getSelectedItemPosition()]);
						 }

						selectedTopUpAmount = controller.denomValues[amountSpinner.getSelectedItemPosition()];
					}
					else {
						topUpAmountView.setText("Click to edit");
						Toast.makeText(RequestMobileTopUpActivity.this, "Please select cleint id and mobile operator first.", Toast.LENGTH_LONG).show();
					}
				}
			})
			.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					topUpAmountView.setText("Click to edit");
				}
			})
			.create();

		case 2:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			
			// Element 0 titles the chooser, and the sub-list from index 1 supplies the items.
			dialogBuilder.setTitle(contactNumbers.get(0));
			List<String> phoneNumberList = contactNumbers.subList(1, contactNumbers.size());
			dialogBuilder.setItems(phoneNumberList.toArray(new String[0]), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item positions start at index 1 of contactNumbers, hence the +1; for
					// example, tapping the first item reads element 1.
					mobileNumberInput.setText(contactNumbers.get(which+1));
				}
			});
			
			return dialogBuilder.create();
		}
		return null;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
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
			break;

		// CLEAR_TOP brings an existing LauncherActivity forward and finishes the activities above
		// it, and the exit extra is passed along to it.
		case R.id.exit:
			intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected void onPause() {
		
		// Pairs with the registration in onResume, so broadcasts are handled only while this
		// activity is in the foreground.
		unregisterReceiver(resultReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("com.elvalio.itelswitchplus.intent.action.CLIENTLIST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.ACCOUNTCOST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.COUNTRYLIST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.OPERATORLIST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.SERVICETYPELIST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.DENOMEVALUELIST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.TOPUP_REQUEST_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.TOPUP_RESULT_ACTION");
		
		registerReceiver(resultReceiver, filter);
		
		// Points the shared controller's context back at this activity each time it resumes.
		controller.setContext(this);
		
		super.onResume();
	}

}
