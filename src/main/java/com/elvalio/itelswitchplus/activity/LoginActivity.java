/*
 * Logs the user in through the shared ServerClient. Submit needs a configured server address and
 * non-empty fields, then runs an AsyncTask that shows the shared progress dialog, stores the
 * credentials and sends the login request off the main thread. Replies come back as broadcasts:
 * LOGIN_ACTION leads to an OTP dialog, an error toast or a balance request, and the BALANCE_ACTION
 * that follows saves the user id and opens HomeActivity. The receiver is registered in onResume
 * and removed in onPause, and onResume also resets the session state.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.messaging.ServerClient;
import app.common.util.helper.InputValidator;

public class LoginActivity  extends AppCompatActivity{
	
	SharedPreferences preferences=null;
	SharedPreferences.Editor preferencesEditor = null;
	ServerClient sessionManager=null;

	private Button submitButton=null;
	private EditText useridField=null,passwordField=null;

	Toolbar toolbar;
	Dialog otpDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);


		toolbar = (Toolbar) findViewById(R.id.toolbar);
		getDelegate().setSupportActionBar(toolbar);
		final ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayShowTitleEnabled(true);

			actionbar.setTitle(getString(R.string.app_name));
		}


		new Handler();
		String hostName = null;
		String portNumberString = null;
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferencesEditor = preferences.edit();
		// Uses the application context for the singleton, then sets this activity as its context.
		// A failure here is only printed.
		try {
			sessionManager = ServerClient.getInstance(getApplicationContext());
			sessionManager.setContext(this);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String tempip=preferences.getString("ip", "0.0.0.0");
		String tempport=preferences.getString("port", "0");
		
		if(sessionManager!=null && sessionManager.isServerConfigured()) {
			hostName = sessionManager.resolveServerIp();
			portNumberString = Integer.toString(sessionManager.resolveServerPort());
		}
		submitButton=(Button)findViewById(R.id.submit_button);
		useridField=(EditText)findViewById(R.id.userid);
		passwordField=(EditText)findViewById(R.id.password);
		// Prefills saved values; the password entry is removed after each successful login, so
		// usually only the user id comes back.
		useridField.setTextKeepState(preferences.getString("userid", ""));
		passwordField.setTextKeepState(preferences.getString("password", ""));
		
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if(sessionManager.resolveServerIp().compareTo("0.0.0.0")!=0 && sessionManager.resolveServerPort()!=0) {
					if(validateInputs()){
						sessionManager.executeTask(new AsyncTask() {
							
							@Override
							protected void onPreExecute() {
								// The dialog is a static shared across screens, so any earlier one
								// is closed before this one is shown. The BALANCE_ACTION branch of
								// loginReceiver closes it.
								ServerClient.progressDialog.dismiss();
								ServerClient.progressDialog=ProgressDialog.show(LoginActivity.this, "Logging in", "Please wait...");
								ServerClient.progressDialog.setCancelable(true);
								// The credentials are read from the fields on the main thread,
								// before doInBackground sends the login request.
								sessionManager.setLoginCredentials(useridField.getText().toString(), passwordField.getText().toString());
							}
							
							@Override
							protected Object doInBackground(Object... params) {
								sessionManager.setContext(LoginActivity.this);
								sessionManager.resendLoginRequest();
								return null;
							}
						});
					}
				}
				else {
					Toast.makeText(LoginActivity.this, "Please set Server IP-Port from Settings menu...", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Checks both fields without stopping at the first, so each empty one gets the error
	 * background at once. Padding is set again because a new background resets it.
	 */
	public boolean validateInputs(){
		boolean verified=true;

		if(InputValidator.compareText(useridField, "")==0) {
			useridField.setBackgroundResource(R.drawable.edittexterror);
			useridField.setPadding(5, 5, 5, 5);
			verified=false;
		}
		if(InputValidator.compareText(passwordField, "")==0) {
			passwordField.setBackgroundResource(R.drawable.edittexterror);
			passwordField.setPadding(5, 5, 5, 5);
			verified=false;
		}
		if(!verified) {
			Toast.makeText(this, "Please fill all the required fields...", Toast.LENGTH_LONG).show();
		}
		return verified;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_menu, menu);
		// Menu item 0 is shown only while no server is configured, so this relies on its position
		// in login_menu.
		menu.getItem(0).setVisible(!sessionManager.isServerConfigured());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent=null;
		switch (item.getItemId()) {
		
		case R.id.about:
			intent=new Intent(this, AboutActivity.class);
			break;
		case R.id.exit:
			intent=new Intent(this,LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			break;
		case R.id.settings:
			intent=new Intent(this, SaveIPPortActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(loginReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.elvalio.itelswitchplus.intent.action.LOGIN_ACTION");
		filter.addAction("com.elvalio.itelswitchplus.intent.action.BALANCE_ACTION");
		registerReceiver(loginReceiver,filter);
		super.onResume();
		sessionManager.setContext(this);
		// Runs on every resume, so a return to this screen starts from a reset session.
		sessionManager.resetSessionState();
	}

	private BroadcastReceiver loginReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("onReceive", "BroadcastReceiver-LoginActivity");
			if(intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.LOGIN_ACTION")==0) {
				// A loginCode of 1 asks for an OTP: a dialog collects it, and its buttons go to
				// OtpSubmitListener or LoginDismissListener.
				if(sessionManager.loginCode == 1) {
					otpDialog=new Dialog(LoginActivity.this);
					otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					otpDialog.setContentView(R.layout.otp_dialogue);
					otpDialog.show();
					otpDialog.setCancelable(true);
					TextView otpView=(TextView) otpDialog.findViewById(R.id.otp);
					otpDialog.findViewById(R.id.submit_button).setOnClickListener(new OtpSubmitListener(LoginActivity.this, otpView));
					otpDialog.findViewById(R.id.cancel_button).setOnClickListener(new LoginDismissListener(LoginActivity.this));
				}else {
					
					// Code 4124 shows the mismatch message and 4133 the server-busy message. State
					// 2 sends the balance request on a new thread, off the main thread. Any other
					// value does nothing here.
					switch (sessionManager.connectionState) {
					
					case 4124:
						Toast.makeText(LoginActivity.this, R.string.username_password_donot_match, Toast.LENGTH_LONG).show();
						return;
					case 2:
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								sessionManager.sendBalanceRequest();
								return;
							}
						}).start();
						return;
					case 4133:
						Toast.makeText(LoginActivity.this, R.string.server_busy, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}else if(intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.BALANCE_ACTION")==0) {
				// Balance data is the last step of a successful login: the saved password is
				// dropped, the user id is kept for next time, and the home screen opens. commit
				// writes synchronously.
				ServerClient.progressDialog.dismiss();
				preferencesEditor.remove("password");
				preferencesEditor.putString("userid", useridField.getText().toString());
				preferencesEditor.commit();
				Intent mainActivityIntent=new Intent(LoginActivity.this, HomeActivity.class);
				startActivity(mainActivityIntent);
			}
			
		}
	};
}
