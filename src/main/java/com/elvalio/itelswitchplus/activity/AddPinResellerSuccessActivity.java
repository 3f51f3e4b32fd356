/*
 * Shows the result of creating a PIN, a PIN batch or a reseller, and lets the user send that
 * result as an SMS or save it as an SMS draft. onCreate reads the "type" extra into reportType. It
 * then posts a Runnable to the UI handler that fills the title, message and a two-column table
 * from the shared ServerClient's addPinItem, pinItems or resellerItem, but only when that client's
 * resultSuccess flag is true. buildReport turns the same fields into plain text for the send and
 * draft buttons. The phonebook button asks for a permission and opens a contact picker with
 * request code 1024. onActivityResult and onCreateDialog then put the chosen number, normalised by
 * formatPhoneNumber, into the phone field.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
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
import android.widget.Toast;

import app.messaging.ServerClient;
import app.model.KeyValuePair;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.common.util.helper.InputValidator;

import com.elvalio.itelswitchplus.activity.utility.ContactWrapper;

import java.util.List;

public class AddPinResellerSuccessActivity extends Activity implements OnClickListener {
	
	/**
	 * Shared client instance whose result fields and success flag are only read here; setContext
	 * binds it to this activity.
	 */
	ServerClient sessionManager = null;
	/**
	 * Set in onActivityResult, with element 0 as the contact's dialog title and the rest as its
	 * numbers. onCreateDialog reads it, so it must be filled before showDialog(1).
	 */
	List<String> contactNumbers = null;

	/**
	 * Created in onCreate on the UI thread, so the Runnables posted to it run there after onCreate
	 * returns.
	 */
	private Handler handler = null;
	
	private Button homeButton = null;
	private Button logoutButton = null;
	private Button phonebookButton = null;
	private Button resetButton = null;
	private Button sendSmsButton = null;
	private Button saveDraftButton = null;
	
	// 1: single PIN, 2: PIN batch, 3: reseller
	private int reportType = -1;
	
	private EditText phoneNumberField = null;
	private TextView successMessage = null;
	private TextView titleView = null;
	private TableLayout resultTable = null;
	
    /**
     * Finds the views, wires every button to onClick and binds the shared client to this activity
     * before the report type decides which table to build.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.successpingeneration);
        handler = new Handler();
        
        sessionManager = ServerClient.getInstance(this);
        sessionManager.setContext(this);
        
        phoneNumberField = (EditText) this.findViewById(R.id.phone_number);
        phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
        
        successMessage = (TextView) this.findViewById(R.id.success_message);
        resultTable = (TableLayout) this.findViewById(R.id.list);
        
        homeButton = (Button) this.findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);
		logoutButton = (Button) this.findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);
		phonebookButton = (Button) this.findViewById(R.id.phonebook_button);
		phonebookButton.setOnClickListener(this);
		resetButton = (Button) this.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(this);
		sendSmsButton = (Button) this.findViewById(R.id.send_sms_button);
		sendSmsButton.setOnClickListener(this);
		saveDraftButton = (Button) this.findViewById(R.id.save_draft_button);
		saveDraftButton.setOnClickListener(this);
		
		titleView = (TextView) this.findViewById(R.id.title);
        
        Intent intent = getIntent();
        // A missing extra gives -1. Any value other than 1, 2 or 3 leaves the title, message and
        // table as laid out and makes buildReport return an empty string.
        reportType = intent.getIntExtra("type", -1);
        if(reportType == 1)
        {
        	// Builds one header row and one data row for the single PIN. The data row gets no
        	// background, and each cell is capped at 160 pixels wide.
        	handler.post(new Runnable() {
        		public void run() {
        			titleView.setText("Add Single PIN");
        			// In each branch, a false resultSuccess changes only the title and leaves the
        			// table empty.
        			if(sessionManager.resultSuccess == true)
	                {
        				successMessage.setText(R.string.single_pin_success);
	                	
	                	TableRow titleRow;
	                	TextView textView;
	    				
	    				titleRow= new TableRow(AddPinResellerSuccessActivity.this);
	                	titleRow.setBackgroundResource(R.drawable.row_title);
	                		
	            	    textView = new TextView(AddPinResellerSuccessActivity.this);
	        			InputValidator.styleView(textView, "PIN No", Gravity.CENTER, Color.BLACK);
	        	        titleRow.addView(textView);
	        	        
	        	        textView = new TextView(AddPinResellerSuccessActivity.this);
	        		    InputValidator.styleView(textView, "Password", Gravity.CENTER, Color.BLACK);
	        	        titleRow.addView(textView);
	        	        
	        	        resultTable.addView(titleRow);
	                	
                		titleRow= new TableRow(AddPinResellerSuccessActivity.this);
                		
	        	        textView = new TextView(AddPinResellerSuccessActivity.this);
	        	        textView.setText(sessionManager.addPinItem.getKey());
	        	        textView.setGravity(Gravity.CENTER);
	        	        textView.setMaxWidth(160);
	        	        
	        	        textView.setTextColor(Color.BLACK);
	        	        
	        	        titleRow.addView(textView);
	        	        
	        	        textView = new TextView(AddPinResellerSuccessActivity.this);
	        	        textView.setText(sessionManager.addPinItem.getValue());
	        	        textView.setGravity(Gravity.CENTER);
	        	        textView.setMaxWidth(160);
	        	        
	        	        textView.setTextColor(Color.BLACK);
	        	        
	        	        titleRow.addView(textView);
	        	        
	        	        resultTable.addView(titleRow);
	                }
        		}
        	});
        }
        else if(reportType == 2)
        {
        	handler.post(new Runnable() {
        		public void run() {
        			titleView.setText("Add PIN Batch");
        			if(sessionManager.resultSuccess == true)
	                {
	                	successMessage.setText(R.string.pin_batch_success);
	                	TableRow titleRow;
	                	TextView textView;
	                	KeyValuePair item;
	                	
	                	titleRow = new TableRow(AddPinResellerSuccessActivity.this);
	                	titleRow.setBackgroundResource(R.drawable.row_title);
	                		
	            	    textView = new TextView(AddPinResellerSuccessActivity.this);
	        			textView.setText("PIN No");
	        			textView.setGravity(Gravity.CENTER);
	        			textView.setMaxWidth(160);
	        			
	 				    textView.setTextColor(Color.BLACK);

	        	        titleRow.addView(textView);
	        	        
	        	        textView = new TextView(AddPinResellerSuccessActivity.this);
	        	        InputValidator.styleView(textView, "Password", Gravity.CENTER, Color.BLACK);
	        	        titleRow.addView(textView);

	        	        resultTable.addView(titleRow);
	                	
	                	// Starts true and is flipped before each row, so with three entries the
	                	// rows get LTGRAY, GRAY, LTGRAY.
	                	boolean isWhite = true;
	                	
	                	// One row per entry in list order, with the key in the PIN column and the
	                	// value in the Password column. An empty list leaves only the header row.
	                	for(int i = 0; i < sessionManager.pinItems.size(); i++)
	                	{
	                		titleRow= new TableRow(AddPinResellerSuccessActivity.this);
	                		
	                		// Alternate row colours
	                		isWhite = !isWhite;
	                		titleRow.setBackgroundColor(isWhite == true ? Color.GRAY : Color.LTGRAY);

	                		item = sessionManager.pinItems.get(i);
		        	        textView = new TextView(AddPinResellerSuccessActivity.this);
		        	        textView.setText(item.getKey());
		        	        textView.setMaxWidth(160);
		        	        textView.setGravity(Gravity.CENTER);
		        	        
		        	        textView.setTextColor(Color.BLACK);
		        	        
		        	        titleRow.addView(textView);
		        	        
		        	        textView = new TextView(AddPinResellerSuccessActivity.this);
		        	        textView.setText(item.getValue());
		        	        textView.setMaxWidth(160);
		        	        textView.setGravity(Gravity.CENTER);
		        	        
		        	        textView.setTextColor(Color.BLACK);
		        	        
		        	        titleRow.addView(textView);
		        	        
		        	        resultTable.addView(titleRow);
	                	}
	                }
        		}
        	});
        }
        else if(reportType == 3)
        {
        	handler.post(new Runnable() {
        		public void run() {
        			titleView.setText("Add Reseller");
        			if(sessionManager.resultSuccess == true)
	                {
        				successMessage.setText(R.string.reseller_success);
	                	
	                	TableRow titleRow;
	                	TextView textView;
	    				
	                	titleRow= new TableRow(AddPinResellerSuccessActivity.this);
	                	titleRow.setBackgroundResource(R.drawable.row_title);
	                		
	            	    textView = new TextView(AddPinResellerSuccessActivity.this);
	        			InputValidator.styleView(textView, "Client ID", Gravity.CENTER, Color.BLACK);
	        	        titleRow.addView(textView);
	        	        
	        	        textView = new TextView(AddPinResellerSuccessActivity.this);
	        		    InputValidator.styleView(textView, "Password", Gravity.CENTER, Color.BLACK);
	        	        titleRow.addView(textView);
	        	        
	        	        resultTable.addView(titleRow);
	                	
                		titleRow= new TableRow(AddPinResellerSuccessActivity.this);
                		
	        	        textView = new TextView(AddPinResellerSuccessActivity.this);
	        	        textView.setText(sessionManager.resellerItem.getKey());
	        	        textView.setMaxWidth(160);
	        	        textView.setGravity(Gravity.CENTER);
	        	        
	        	        textView.setTextColor(Color.BLACK);
	        	        
	        	        titleRow.addView(textView);
	        	        
	        	        textView = new TextView(AddPinResellerSuccessActivity.this);
	        	        textView.setText(sessionManager.resellerItem.getValue());
	        	        textView.setMaxWidth(160);
	        	        textView.setGravity(Gravity.CENTER);
	        	        
	        	        textView.setTextColor(Color.BLACK);
	        	        
	        	        titleRow.addView(textView);
	        	        
	        	        resultTable.addView(titleRow);
	                }
        		}
        	});
        }
        
    }
    
    /**
     * Returns the SMS text for the current report type, or an empty string when reportType is not
     * 1, 2 or 3. It reads the same ServerClient fields as onCreate, so those fields must still
     * hold this report's results when the send or draft button is pressed.
     */
    public String buildReport()
    {
    	String message = "";
    	
    	if(reportType == 1)
        {
    		message = InputValidator.newBuilder("AddPin Report:\n[PIN,Password]\n").append(sessionManager.addPinItem.toString()).toString();
        }
        else if(reportType == 2)
        {
        	// For two entries the text starts "AddPinBatch Report:\nTotal PIN Generated:
        	// 2\n[PIN,Password]\n", followed by each entry's toString.
        	message = "AddPinBatch Report:\nTotal PIN Generated: " + sessionManager.pinItems.size() + "\n[PIN,Password]\n";

        	// Each entry ends with a newline, unlike the single PIN and reseller reports, which
        	// end right after their one entry.
        	for(int i = 0; i < sessionManager.pinItems.size(); i++)
        		message = InputValidator.newBuilder(message).append(sessionManager.pinItems.get(i).toString()).append("\n").toString();
        }
        else if(reportType == 3)
        {
        	message = InputValidator.newBuilder("AddReseller Report:\n[ClientID,Password]\n").append(sessionManager.resellerItem.toString()).toString();
        }
    	
    	return message;
    }

    /**
     * Normalises a picked contact number to have no leading plus, because the send and draft
     * actions add "+" themselves. For example, "+123" gives "123", "00123" gives "123" and "0123"
     * gives "880123". Only the start is checked, so spaces or dashes inside the number are kept. A
     * null argument throws.
     */
    public String formatPhoneNumber(String phoneNumber)
	{					
		if(phoneNumber.startsWith("+"))
		{
			phoneNumber = phoneNumber.substring(1); // Drop "+" sign
		}
		else if(phoneNumber.startsWith("00"))
		{
			phoneNumber = phoneNumber.substring(2); // Drop "00" sign
		}
		else
		{
			// Any number that starts with neither "+" nor "00" gets this prefix, even one that
			// already begins with it.
			phoneNumber = "88" + phoneNumber; // Add "88" prefix
		}
		
		return phoneNumber;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Result of the contact picker started from the phonebook button
		if (requestCode == 1024 && resultCode == Activity.RESULT_OK) {
			Uri uri = null;

			// Get the URI that points to the selected contact
			uri = resultData.getData();

			contactNumbers = ContactWrapper.
					createInstance().getContactPhoneNumbers(this, uri);
			
			// Element 0 is used as the dialog title and the rest as numbers. So fewer than 2
			// entries means no number, exactly 2 fills in the only number directly, and more opens
			// the choice dialog, built anew for this contact.
			if(contactNumbers.size() < 2)
			{
				Toast.makeText(getBaseContext(), "No Number found", Toast.LENGTH_SHORT).show();
			}
			else if(contactNumbers.size() == 2)
			{			
				phoneNumberField.setText(formatPhoneNumber(contactNumbers.get(1)));
			}
			else {
				removeDialog(1);
				showDialog(1);
			}

		}
	}

	@Override
	public void onClick(View view) {			
		switch(view.getId()) {
		case R.id.home_button:
			sessionManager.openHomeActivity(this);
			
			break;
		case R.id.logout_button:
			sessionManager.startLogout(this);
			
			break;
		case R.id.phonebook_button:
			// The contact picker opens only after the requester reports the permission as granted.
			// On denial nothing happens and the field keeps its text.
			PermissionRequester.getInstance(this).requestPermission(this, new PermissionCallback() {
                @Override
                public void onGranted() {
                    ContactWrapper instance = ContactWrapper.createInstance();
                    AddPinResellerSuccessActivity activity = AddPinResellerSuccessActivity.this;
                    // This request code must match the 1024 checked in onActivityResult, or the
                    // picked contact is ignored.
                    instance.pickContact(activity, 1024);
                }
                @Override
                public void onDenied() {}
            });
            break;
		case R.id.reset_button:
			phoneNumberField.setText("");
			
			break;			
		case R.id.send_sms_button:		
			// Opens an sms: URI built as "sms:+" plus the field text, with the report in the
			// sms_body extra. For example, a field of "123" gives "sms:+123".
			startActivity(new Intent()
			.setAction(Intent.ACTION_VIEW)
			.setData(Uri.parse(InputValidator.newBuilder("sms:").append("+").append(phoneNumberField.getText().toString()).toString())).
			putExtra("sms_body", buildReport()));
			
			break;
		case R.id.save_draft_button:
			ContentValues values = new ContentValues();
		    // Uses the same "+" prefix as the send path, so a number normalised by
		    // formatPhoneNumber is stored with its plus restored.
		    values.put("address", "+" + phoneNumberField.getText().toString());
		    values.put("body", buildReport());
		    // The values are stored as strings; date is the current time in milliseconds since the
		    // epoch.
		    values.put("date", String.valueOf(System.currentTimeMillis()));
		    // Type 3 is the draft message type in the platform SMS provider.
		    values.put("type", "3");
		    values.put("thread_id", "0");
		    getContentResolver().insert(Uri.parse("content://sms/draft"), values);
		    Toast.makeText(AddPinResellerSuccessActivity.this,
					"Message saved as draft." , Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only id 1, the number-choice dialog, is built; any other id returns null.
		if (id == 1) {
			// The title is element 0 and the items are elements 1 to the end, so each list index
			// is one less than its index in contactNumbers.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(contactNumbers.get(0))
					.setItems(contactNumbers.subList(1, contactNumbers.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Adding 1 maps the tapped item back into contactNumbers. For
									// example, with [title, a, b], tapping the second item (which
									// = 1) fills in b.
									phoneNumberField.setText(formatPhoneNumber(contactNumbers.get(which+1)));
								}
							});
			dialog = builder.create();
		}

		return dialog;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();	    
	    inflater.inflate(R.menu.other_menu, menu);	    
	    return true;
	}
    
    /**
     * Exit starts LauncherActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above
     * an existing one in the task, and passes exit=true for it to read. About opens AboutActivity,
     * and any other item goes to the default handling.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	
		switch (item.getItemId()) {
	        case R.id.exit:
	        	intent = new Intent(this, LauncherActivity.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	        	
	        	intent.putExtra("exit", true);	        
	        	break;
	        case R.id.about:
	        	intent = new Intent(this, AboutActivity.class);
	            break;
	        	 
	    	default:
	            return super.onOptionsItemSelected(item);
	    }
	    
		startActivity(intent);
	    
	    return true;
	}
}
