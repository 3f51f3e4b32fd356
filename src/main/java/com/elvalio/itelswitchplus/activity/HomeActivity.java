/*
 * Shows the signed-in user's home screen: a grid of menu buttons chosen from the permission flags
 * on the shared ServerClient, a balance line and a logout button. onCreate builds the button list,
 * setupViews binds the views and the adapter, and every button click comes back to onClick, which
 * either starts a task on the session manager or opens another screen. Server results arrive as
 * broadcasts: receivers registered in onResume and removed in onPause refresh the balance, or open
 * the add-pin screen once both rate-plan lists are in. The session manager's isReady flag decides
 * whether onCreate paints cached data and whether onResume fetches it again.
 */
package com.elvalio.itelswitchplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import app.messaging.ServerClient;
import app.common.util.helper.InputValidator;

import java.util.ArrayList;

public class HomeActivity extends Activity implements View.OnClickListener{
	
	Handler handler=null;
	/**
	 * Shared singleton that supplies the permission flags, the balance, the user name and the
	 * rate-plan lists, and runs the background tasks.
	 */
	ServerClient sessionManager=null;

	private TextView resellerNameView=null;
	private TextView balanceView=null;
	private TextView balanceTextView=null;
	
	private Button logoutButton=null;

	private GridView menuGrid=null;
	private MenuAdapter menuAdapter=null;
	private ArrayList<MenuButtonItem> menuItems=null;
	
	/**
	 * Reused by showCommission, which clears it to length 0 before each use.
	 */
	private StringBuilder balanceBuilder=null;
	
	/**
	 * Serves two roles: in menuItems it carries a label and a view id, and as a row's view tag it
	 * holds that row's Button so recycled rows skip findViewById.
	 */
	private class MenuButtonItem{
		Button button;
		String label;
		int id;
		public MenuButtonItem() {
		}
		public MenuButtonItem(String label,int id) {
			this.label=label;
			this.id=id;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sessionManager=ServerClient.getInstance(this);
		setContentView(R.layout.home);
		menuItems=new ArrayList<MenuButtonItem>();
		
		// Prepaid accounts get the add-pin button only with addAgentPermission and under a
		// different label. Both branches use add_pin_button as the id, so onClick handles them the
		// same way.
		if(sessionManager.isPrepaid) {
			if(sessionManager.addAgentPermission) {
				menuItems.add(new MenuButtonItem(getString(R.string.add_pin_button_for_agent), R.id.add_pin_button));	
			}
		}else {
			if(sessionManager.canManageReseller||sessionManager.canTopUpReseller||sessionManager.canAddPin) {
				menuItems.add(new MenuButtonItem(getString(R.string.add_pin_button), R.id.add_pin_button));
			}
		}
		
		// Each flag adds at most one button, and the order of these checks is the order of the
		// buttons in the grid.
		if(sessionManager.canViewReport) {
			menuItems.add(new MenuButtonItem(getString(R.string.recharge_pin_button), R.id.recharge_pin_button));
		}
		if(sessionManager.canManageClient) {
			menuItems.add(new MenuButtonItem(getString(R.string.recharge_client_button), R.id.recharge_client_button));
		}
		if(sessionManager.canChangePassword) {
			menuItems.add(new MenuButtonItem(getString(R.string.req_mob_top_up_button), R.id.req_mob_top_up_button));
		}
		if(sessionManager.canViewBalance) {
			menuItems.add(new MenuButtonItem(getString(R.string.active_call_button), R.id.active_call_button));
		}
		if(sessionManager.canAddReseller) {
			menuItems.add(new MenuButtonItem(getString(R.string.monitoring_report_button), R.id.monitoring_report_button));
		}
		if(sessionManager.canAddPinBatch) {
			menuItems.add(new MenuButtonItem(getString(R.string.view_payment_button), R.id.view_payment_button));
		}
		if(sessionManager.canViewProfit) {
			menuItems.add(new MenuButtonItem(getString(R.string.mobile_topUP_history_button), R.id.mobile_topUP_history_button));
		}
		if(sessionManager.canViewMonitor) {
			menuItems.add(new MenuButtonItem(getString(R.string.profit_summary_button), R.id.profit_summary_button));
		}
		
		// Must run after menuItems is filled, because the adapter wraps this list, and before
		// resellerNameView is used on the next lines.
		setupViews();
		// Created before showCommission, which appends into it.
		balanceBuilder=new StringBuilder();
		resellerNameView.setText(sessionManager.getLoginUserId());
		// A true isReady means the data is already loaded, so the balance is painted now and not
		// after a broadcast.
		if(sessionManager.isReady) {
			updateBalanceText();
			showCommission();
		}
	}
	
	@Override
	protected void onResume() {
		IntentFilter pListFilter = new IntentFilter();
		pListFilter.addAction("com.elvalio.itelswitchplus.intent.action.MTURPLIST_ACTION");
		pListFilter.addAction("com.elvalio.itelswitchplus.intent.action.VOICERPLIST_ACTION");
		registerReceiver(mtuVoiceListReceiver, pListFilter);
		IntentFilter balanceFilter=new IntentFilter();
		balanceFilter.addAction("com.elvalio.itelswitchplus.intent.action.BALANCE_ACTION");
		registerReceiver(balanceReceiver, balanceFilter);
		super.onResume();
		// With no loaded data, HomeDataTask is started to fetch it.
		if(!sessionManager.isReady) {
			sessionManager.executeTask(new HomeDataTask(this));
		}
		// Cleared on every resume, so the next resume, for example on return from a sub-screen,
		// always starts a fresh fetch. Trace: onCreate with isReady true paints cached data,
		// onResume skips the fetch and clears the flag, and a later onResume sees false and runs
		// HomeDataTask.
		sessionManager.isReady=false;
	}
	
	/**
	 * Rebinds every view field and the adapter, and makes this activity the session manager's
	 * context. onConfigurationChanged calls it again after setContentView, because the old
	 * references point into the discarded layout.
	 */
	private void setupViews() {
		handler=new Handler();
		sessionManager.setContext(this);
		resellerNameView=(TextView)findViewById(R.id.reseller_name);
		balanceView=(TextView)findViewById(R.id.balance);
		balanceTextView=(TextView)findViewById(R.id.balance_text);
		logoutButton=(Button)findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);
		menuGrid=(GridView) findViewById(R.id.menu_buttons);
		menuAdapter=new MenuAdapter(menuItems);
		menuGrid.setAdapter(menuAdapter);
	}
	
	private void updateBalanceText() {
		// The balance is compared with the literal text "null". A real value such as "12.50" is
		// shown as "$12.50"; "null" blanks both the amount and its label.
		if(sessionManager.getBalance().compareTo("null")!=0) {
			balanceView.setText(InputValidator.newBuilder("$").append(sessionManager.getBalance()).toString());
		}else {
			balanceView.setText("");
			balanceTextView.setText("");
		}
	}

	private void showCommission() {
		// Runs only when the label is non-empty, meaning updateBalanceText found a balance, and
		// the user name is non-empty. It reads the view's current text, so it must follow
		// updateBalanceText: "$12.50" with user name "5" becomes "$12.50 (5%)", and a second call
		// without an update would give "$12.50 (5%) (5%)".
		if(balanceTextView.getText().length()!=0 && sessionManager.getUserName().length()!=0){
			balanceBuilder.setLength(0);
			balanceView.setText(balanceBuilder.append(balanceView.getText()).append(" (").append(sessionManager.getUserName()).append("%)"));
		}
	}

	private class MenuAdapter extends BaseAdapter{
		MenuButtonItem currentItem;
		private ArrayList<MenuButtonItem> items=null;

		public MenuAdapter(ArrayList<MenuButtonItem> items) {
			this.items=items;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the view id resource itself, the same value getView puts on the button.
			return items.get(position).id;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means a new row: it is inflated and its holder is stored as the
			// tag. Otherwise the holder is read back from the recycled row.
			if(convertView==null){
				currentItem=new MenuButtonItem();
				LayoutInflater layoutInflater=(LayoutInflater) HomeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=layoutInflater.inflate(R.layout.menu_button, null);
				currentItem.button=(Button)convertView.findViewById(R.id.menu_button);
				convertView.setTag(currentItem);
			}
			else currentItem=(MenuButtonItem)convertView.getTag();
			
			currentItem.button.setText(items.get(position).label);
			// Giving the button the item's view id lets the activity's single onClick dispatch
			// grid buttons and the logout button through the same switch.
			currentItem.button.setId(items.get(position).id);
			currentItem.button.setOnClickListener(HomeActivity.this);
			return convertView;
		}
		
	}

	@Override
	public void onClick(View view) {
		Intent intent=null;
		switch (view.getId()) {
		case R.id.logout_button:
			sessionManager.startLogout(this);
			return;
		case R.id.add_pin_button:
			// The add-pin screen is not opened here; mtuVoiceListReceiver opens it once both
			// rate-plan lists have arrived.
			sessionManager.executeTask(new HomeLoadTask(this));
			return;
		case R.id.mobile_topUP_history_button:
			intent=new Intent(this, MobileTopUpHistoryActivity.class);
			break;
		case R.id.req_mob_top_up_button:
			intent=new Intent(this, RequestMobileTopUpActivity.class);
			break;
		case R.id.monitoring_report_button:
			intent=new Intent(this, MonitoringReportActivity.class);break;
		case R.id.profit_summary_button:
			intent=new Intent(this, ProfitSummaryActivity.class);
			break;
		case R.id.view_payment_button:
			intent=new Intent(this, ViewPaymentActivity.class);
			break;
		case R.id.active_call_button:
			intent=new Intent(this, ActiveCallActivity.class);
			break;
		case R.id.recharge_client_button:
			intent=new Intent(this, RechargeClientActivity.class);
			break;
		case R.id.recharge_pin_button:
			intent=new Intent(this, RechargePinActivity.class);
			break;
		default:
			return;
		}
		// Reached only from the cases that built an intent; every other case has already returned.
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Both orientations load the same layout, and the views are rebuilt in either case.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setContentView(R.layout.home);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setContentView(R.layout.home);
		}
		setupViews();
		// Posted on the Handler that setupViews just made, so the text is restored on the main
		// thread after this callback returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				resellerNameView.setText(sessionManager.getLoginUserId());
				updateBalanceText();
				showCommission();
			}
		});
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
			// LauncherActivity with CLEAR_TOP and the exit extra clears the activities above it
			// and then sends the user to the device home screen.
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
	public void onBackPressed() {
		// Back does not leave the screen directly; the user must confirm a logout.
		// setCancelable(false) stops a tap outside from dismissing the dialog.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		alert.setTitle("Alert");
		alert.setMessage("You will be logged out. Continue?");
		alert.setCancelable(false).setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {
						sessionManager.startLogout(HomeActivity.this);
					}
				}).setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDlg = alert.create();
		alertDlg.show();
	}
	
	@Override
	protected void onPause() {
		// Pairs with the registrations in onResume, so broadcasts that arrive while paused are
		// missed.
		unregisterReceiver(mtuVoiceListReceiver);
		unregisterReceiver(balanceReceiver);
		super.onPause();
	}
	
	private boolean gotMtuList = false;
	private boolean gotVoiceList = false;

	// Opens the add-pin screen once both rate plan lists have arrived
	private BroadcastReceiver mtuVoiceListReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action sets its own flag, so the two lists may arrive in either order.
			if(intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.MTURPLIST_ACTION")==0) {
				gotMtuList =true;
				Log.v("Broadcast for AddPinResellerPage", "gotMTU true");
			}else if(intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.VOICERPLIST_ACTION")==0) {
				gotVoiceList = true;
				Log.v("Broadcast for AddPinResellerPage", "gotVOICE true");
			}
			if(gotMtuList && gotVoiceList) {
				// Both flags go back for the next tap, which waits for fresh lists again.
				gotMtuList = gotVoiceList = false;
				// Dismisses the shared static progress dialog.
				ServerClient.progressDialog.dismiss();
				// A missing list shows the error toast instead of opening the add-pin screen.
				if((sessionManager.mtuRpList==null) || (sessionManager.voiceRpList==null) || (sessionManager.mtuRpList.getKeys().length<0) || (sessionManager.voiceRpList.getKeys().length<0)) {
					Toast.makeText(HomeActivity.this, "Data Could not be Loaded!", Toast.LENGTH_LONG).show();
				}else {
					Intent mactivity = new Intent(HomeActivity.this, AddPinResellerActivity.class);
					startActivity(mactivity);
				}
			}
		}
	};
	
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().compareTo("com.elvalio.itelswitchplus.intent.action.BALANCE_ACTION")==0) {
				ServerClient.progressDialog.dismiss();
				// Same order as in onCreate: the balance text must be set before showCommission
				// appends to it.
				updateBalanceText();
				showCommission();
			}
		}
	};
}
