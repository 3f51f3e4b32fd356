/*
 * Lets the user change a PIN, with the stored password shown in both password fields. onCreate
 * shows the "pin" extra and runs ChangePinPasswordTask on the shared ServerClient, and submit
 * validates the form before running ChangePinPasswordSendTask. A receiver registered only from
 * onResume to onPause handles the results. On PASSWORD_ACTION it fills the password fields from
 * decryptedPassword, and on CHANGE_ACTION it reports passwordChanged; both cases dismiss the
 * shared progress dialog.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.messaging.ServerClient;
import app.common.util.helper.InputValidator;


public class ChangePinPasswordActivity extends Activity implements OnClickListener {
	
	ServerClient sessionManager = null;

	private Handler handler = null;
	
	private Button homeButton = null;
	private Button logoutButton = null;
	private Button resetButton = null;
	private Button submitButton = null;
	
	EditText pinField = null;
	EditText newPinField = null;
	EditText passwordField = null;
	private EditText confirmPasswordField = null;
	
	/**
	 * The PIN the screen treats as current. Reset restores it, and it becomes the new PIN after a
	 * reported success.
	 */
	String pin = null;
	
	/**
	 * Broadcasts sent while the activity is paused are not seen, because the receiver exists only
	 * between onResume and onPause.
	 */
	private BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	String actionReceived = intent.getAction();
        	if(actionReceived.compareTo("com.elvalio.itelswitchplus.intent.action.PASSWORD_ACTION") == 0)
		    {
        		fillPasswordFields();
        		ServerClient.progressDialog.dismiss();
		    }
        	else if(actionReceived.compareTo("com.elvalio.itelswitchplus.intent.action.CHANGE_ACTION") == 0)
		    { 
        		ServerClient.progressDialog.dismiss();
        		
        		// Success here is read from passwordChanged, not from clientChanged as on the
        		// client-ID screen.
        		if(sessionManager.passwordChanged == true)
        		{
        			Toast.makeText(ChangePinPasswordActivity.this, "PIN is successfully changed.", Toast.LENGTH_LONG).show();
        			// Stored so that a later Reset shows the new PIN.
        			pin = newPinField.getText().toString();
        		}
        		else
        		{
        			// On failure, a non-empty getNewPassword text is shown as the message itself;
        			// only an empty one falls back to the fixed failure text.
        			String newPassword = sessionManager.getNewPassword();
                    if(newPassword.length() != 0)
                        Toast.makeText(ChangePinPasswordActivity.this, newPassword, Toast.LENGTH_LONG).show();
        			else
        			    Toast.makeText(ChangePinPasswordActivity.this, "PIN change attempt was unsuccessful.", Toast.LENGTH_LONG).show();        			
        		}
		    }
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.changepinpassword);    
        
        sessionManager = ServerClient.getInstance(this);
        sessionManager.setContext(this);
                
        handler = new Handler();

        homeButton = (Button) this.findViewById(R.id.home_button);
		homeButton.setOnClickListener(this);		
		logoutButton = (Button) this.findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);		
		
		pinField = (EditText) this.findViewById(R.id.pin);
		newPinField = (EditText) this.findViewById(R.id.n_pin);
		passwordField = (EditText) this.findViewById(R.id.pword);
		confirmPasswordField = (EditText) this.findViewById(R.id.conf_pword);
		
		resetButton = (Button) this.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(this);
		submitButton = (Button) this.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		pin = intent.getStringExtra("pin");
		pinField.setText(pin);
        
        sessionManager.executeTask(new ChangePinPasswordTask(this));
    }
    
    public void fillPasswordFields()
	{
		// Posted so the fields are set on the UI thread. Both get the same value, so the match
		// check passes until one of them is edited.
		handler.post(new Runnable() {
			public void run() {
				passwordField.setText(sessionManager.decryptedPassword);
				confirmPasswordField.setText(sessionManager.decryptedPassword);
			}
		});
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
		case R.id.reset_button:
			// Reset restores the last known PIN, clears the new-PIN field and reruns the fetch
			// task, which overwrites any edited passwords.
			pinField.setText(pin);
			newPinField.setText("");
			
			sessionManager.executeTask(new ChangePinPasswordTask(this));
			
			break;
		case R.id.submit_button:
			// The three required fields are checked before the passwords are compared, the reverse
			// of the client-ID screen. The first failing check marks its field, shows a toast and
			// blocks the send task.
			boolean flag = true;
			
			if(InputValidator.checkField(pinField, "") == 0)
			{
				pinField.setBackgroundResource(R.drawable.edittexterror);
				
				Toast.makeText(this, R.string.pin_required, Toast.LENGTH_SHORT).show();
				
				flag = false;
			}
			else if(InputValidator.checkField(newPinField, "") == 0)
			{
				newPinField.setBackgroundResource(R.drawable.edittexterror);
				
				Toast.makeText(this, R.string.pin_required, Toast.LENGTH_SHORT).show();
				
				flag = false;
			}
			else if(InputValidator.checkField(passwordField, "") == 0)
			{
				passwordField.setBackgroundResource(R.drawable.edittexterror);
				
				Toast.makeText(this, R.string.password_required, Toast.LENGTH_SHORT).show();
				
				flag = false;
			}
			else
			{
				String password = passwordField.getText().toString();			
				// Compares the confirmation field against the password text, and on a mismatch
				// marks both fields.
				if(InputValidator.checkField(confirmPasswordField, password) == 0)
				{
					passwordField.setBackgroundResource(R.drawable.edittexterror);
					confirmPasswordField.setBackgroundResource(R.drawable.edittexterror);
					
					Toast.makeText(this, R.string.passwod_doesnot_match, Toast.LENGTH_SHORT).show();
					
					flag = false;
				}				
			}
			
			if(flag == true)
				sessionManager.executeTask(new ChangePinPasswordSendTask(this));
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
    
    @Override
	protected void onPause() {
    	// Must stay paired with the registration in onResume, because unregistering a receiver
    	// that is not registered throws IllegalArgumentException.
    	unregisterReceiver(passwordReceiver);
    	
		super.onPause();
	}

	@Override
	protected void onResume() {		 
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("com.elvalio.itelswitchplus.intent.action.CHANGE_ACTION");
		 filter.addAction("com.elvalio.itelswitchplus.intent.action.PASSWORD_ACTION");
		 registerReceiver(passwordReceiver, filter);
	    
		 // Rebinds the shared client to this screen each time it resumes, because other activities
		 // set their own context on the same instance.
		 sessionManager.setContext(this);
		 
		 super.onResume();
	}
}
