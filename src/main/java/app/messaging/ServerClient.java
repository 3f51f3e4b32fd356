/*
 * Keeps one shared TCP session to a server and translates between app calls and a tag-length-value
 * packet format. Each send method builds a packet with PacketWriter, stamps it with the next
 * request counter value and writes it to the socket on a TaskExecutor thread. When the network or
 * the socket is gone, most send methods dismiss the progress dialog and call resendLoginRequest
 * instead. A ReadThread started by connectToServer reads each incoming packet and passes it to
 * onResponseReceived, which dispatches on packet type to a process method. Process methods store
 * results in public fields of the singleton and announce them with a broadcast intent or a toast
 * posted to the main thread.
 */
package app.messaging;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.model.Credentials;
import app.model.ExtendedPersonDetails;
import app.model.KeyValuePair;
import app.model.KeyValueTable;
import app.model.LabeledTable;
import app.model.PersonDetails;
import app.model.StringPairTable;
import app.model.UserProfile;
import app.model.VersionInfo;

import com.elvalio.itelswitchplus.activity.HomeActivity;
import com.elvalio.itelswitchplus.activity.LoginActivity;
import com.elvalio.itelswitchplus.activity.R;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

/**
 * One object is shared by every caller through getInstance; the constructor is private, and the
 * socket, request counter, cipher key and progress dialog are static.
 */
public class ServerClient {
	/**
	 * Takes 1 when a socket is opened or the session ends, 2 once a login or OTP response
	 * succeeds, and the raw tag value 4124 or 4133 when a login or OTP response carries that tag.
	 */
	public int connectionState = 1;
	/**
	 * Set from tag 4190 of a login response, which also counts as a successful login;
	 * sendOtpRequest resets it to 0 before its packet goes out.
	 */
	public int loginCode = 0;
	/**
	 * Most process methods clear it before parsing and set it when a 4134 field arrives; the paged
	 * list handlers copy it into a local and clear it again before deciding what to show.
	 */
	public boolean hasError = false;
	/**
	 * Holds the single key/value pair from the latest add-pin response; processAddPinResponse
	 * replaces it with a fresh pair before each parse.
	 */
	public KeyValuePair addPinItem = new KeyValuePair();
	/**
	 * Rebuilt by processAddPinBatchResponse, one pair for each 4100 key followed by a 4101 value.
	 */
	public ArrayList<KeyValuePair> pinItems = new ArrayList<KeyValuePair>();
	public KeyValuePair resellerItem = new KeyValuePair();
	/**
	 * The add reseller and add pin senders clear this and resultMessage before writing, so after
	 * the broadcast they reflect the last 4123 or 4124 field of that reply.
	 */
	public boolean resultSuccess = false;
	public String resultMessage = "";
	/**
	 * Stays null from sendVoiceRpListRequest until a voice RP response carrying tag 4129 completes
	 * the list, so null means the reply is still pending.
	 */
	public LabeledTable voiceRpList = null;
	public StringPairTable mtuRpList = null;
	/**
	 * Filled either by processParentAccountListResponse or, with a single default entry, by
	 * processVoiceRpListResponse; whichever ran last wins.
	 */
	public KeyValueTable parentAccountList = new KeyValueTable(0);
	/**
	 * Copied from tag 4189 by the paged list handlers; processMonitorReportResponse resets it to
	 * "0" first, so a report without that tag reads "0".
	 */
	public String responseTag = "0";
	/**
	 * The three recharge lists are replaced wholesale by their process methods, so a receiver
	 * holding an old reference keeps the old contents.
	 */
	public ArrayList<UserProfile> rechargePrepList = new ArrayList<UserProfile>();
	public ArrayList<Credentials> rechargeCreditList = new ArrayList<Credentials>();
	public ArrayList<UserProfile> rechargeResellerList = new ArrayList<UserProfile>();
	public boolean passwordChanged = false;
	public boolean clientChanged = false;
	/**
	 * Copy of the tokens from the last sendBatchRequest; sendRechargeCreditListRequest iterates
	 * it, so a batch request has to be sent before any credit list request.
	 */
	public String[] batchTokens = null;
	/**
	 * Result of processPasswordResponse; it keeps its previous value when a password reply carries
	 * no 4115 field.
	 */
	public String decryptedPassword = "";
	/**
	 * Set from tag 4127 of a recharge reseller prep response.
	 */
	public String clientType = "";
	
	/**
	 * These tables start empty; the list handlers replace them with new tables sized to the
	 * received entries rather than filling them in place.
	 */
	public KeyValueTable clientList = new KeyValueTable(0);
	public KeyValueTable countryList = new KeyValueTable(0);
	public KeyValueTable operatorList = new KeyValueTable(0);
	public KeyValueTable serviceTypeList = new KeyValueTable(0);
	
	/**
	 * VersionInfo is used here as a plain holder for three strings: tags 4144, 4145 or 28, and
	 * 4146 go into its current, latest and minimum slots.
	 */
	public VersionInfo profitSummary = new VersionInfo();
	public String accountCost = null;
	public String operatorCode = null;
	public String operatorName = null;
	/**
	 * Built only once every page of a denomination request has arrived; sendTopUpRequest resets it
	 * to an empty array.
	 */
	public String[] denomValues = null;
	public boolean hasDefaultService = false;
	public String errorMessage = "";
	public  ArrayList<PersonDetails> topUpHistory = new ArrayList<PersonDetails>();
	/**
	 * currentBalance and creditLimit are kept as the raw strings from tags 4097 and 4098 of a
	 * payment response.
	 */
	public String currentBalance = "0.0";
	public String creditLimit = "0.0";
	public ArrayList<ExtendedPersonDetails> payments = new ArrayList<ExtendedPersonDetails>();
	
	/**
	 * The monitor totals are raw strings from tags 4150, 4148 and 4149 of a monitor report; they
	 * keep old values when a report omits them.
	 */
	public String monitorTotal = "0.0";
	public String monitorCount = "0.0";
	public String monitorAmount = "0.0";
	public ArrayList<PersonDetails> monitoringReport = new ArrayList<PersonDetails>();
	
	/**
	 * Both top active call handlers replace this list; each 4129 field closes one record.
	 */
	public ArrayList<VersionInfo> topActiveCalls = new ArrayList<VersionInfo>();
	public ArrayList<ExtendedPersonDetails> activeCalls = new ArrayList<ExtendedPersonDetails>();
	public ArrayList<ExtendedPersonDetails> indActiveCalls = new ArrayList<ExtendedPersonDetails>();
	/**
	 * Copied from tag 4162 by processTopActiveCallResponse, its reload twin and
	 * processActiveCallAllResponse.
	 */
	public String activeCallCount = "0";
	
	/**
	 * Permission flags are set from tags 8192 to 8212 of a login or OTP response, where "0" gives
	 * false and any other number gives true, and resetSessionState clears them all.
	 */
	public boolean canManageReseller = false;
	public boolean canTopUpReseller = false;
	public boolean canAddPin = false;
	public boolean canViewReport = false;
	public boolean canManageClient = false;
	public boolean canChangePassword = false;
	public boolean canViewBalance = false;
	public boolean canAddReseller = false;
	public boolean canAddPinBatch = false;
	public boolean canViewProfit = false;
	public boolean canViewMonitor = false;
	public boolean editDisabled = false;

    public boolean addAgentPermission = false;
	/**
	 * Set by startLogout and by a read timeout; while true the reader thread does not toast its
	 * read errors.
	 */
	public boolean sessionExpired = false;
	public boolean isPrepaid = false;
	/**
	 * Server clock minus local clock in milliseconds, measured at login: a server time of
	 * 1,000,005,000 read at local 1,000,000,000 gives 5000, which is later added to
	 * currentTimeMillis.
	 */
	public long serverTimeOffset = 0;
	
	private String userName = "";
	private String newPassword = "";

    /**
     * Only resetSessionState writes this field in this class.
     */
    public boolean isReady = true;

    /**
     * Assigned once, lazily, under the class lock in getInstance.
     */
    private static ServerClient instance;
	/**
	 * volatile so writer tasks and the reader thread see a socket replaced by connectToServer;
	 * every open and close goes through this one field.
	 */
	private static volatile Socket socket;
	/**
	 * Each sender pre-increments it, so the first packet of a process carries 1.
	 */
	private static volatile int requestCounter;

    /**
     * Replaced with a new thread whenever connectToServer opens a new socket.
     */
    ReadThread readThread = null;

    /**
     * Handler() binds to the looper of the thread that built the singleton; toasts from socket and
     * reader threads are posted through it.
     */
    Handler mainHandler = new Handler();
    /**
     * Static and replaced by openHomeActivity and startLogout, and dismissed on nearly every
     * failure path, so the last dialog shown is the one that gets dismissed.
     */
    public static ProgressDialog progressDialog;

    /**
     * Page accumulators: a sender creates them on page 0, the matching process method appends each
     * page, and they are set to null once the last page has been turned into a table.
     */
    ArrayList<String> countryNames = null;
    ArrayList<String> countryCodes = null;
    ArrayList<String> operatorNames = null;
    ArrayList<String> operatorCodes = null;
    ArrayList<String> denomValueList = null;
	/**
	 * Set by processLoginChallenge from tag 4100; encryptPassword and processPasswordResponse both
	 * depend on it, so no encoding works before the first challenge arrives.
	 */
	private static String cipherKey;
	/**
	 * Starts as the application context and is replaced by setContext, openHomeActivity and
	 * startLogout; toasts, broadcasts and activity starts all use the current value.
	 */
	Context context = null;
	
	
	/**
	 * Address and port used when a new socket is opened; resendLoginRequest overwrites them before
	 * reconnecting.
	 */
	private String serverIp = "";
	private int serverPort = 0;
	/**
	 * Kept by setLoginCredentials for reconnecting: resendLoginRequest sends the user id and
	 * processLoginChallenge encodes the password.
	 */
	private String loginUserId = null;
	private String loginPassword = null;
	
	private SharedPreferences preferences;
	/**
	 * Raw string from tag 4116 of a balance response, returned by getBalance.
	 */
	private String balance = "0.00";
	/**
	 * Raw value from tag 4161 of a login or OTP response; getUserType reports 0 as 1.
	 */
	private int userType = 0;
	
	/**
	 * Loop condition of ReadThread; every path that closes the socket on purpose clears it first
	 * so the reader stops looping.
	 */
	private boolean readerActive = true;

	/**
	 * Voice RP names and codes build up across packets until one carries tag 4129; they are paired
	 * by index, so both lists must grow together.
	 */
	private ArrayList<String> voiceRpNames = new ArrayList<String>();
	private ArrayList<String> voiceRpCodes = new ArrayList<String>();
	private String defaultRpName = "";
	private String defaultRpCode = "";
	
	/**
	 * MTU RP accumulators follow the same rule as the voice RP ones: kept across packets, paired
	 * by index, and cleared once tag 4129 arrives.
	 */
	private ArrayList<String> mtuRpNames = new ArrayList<String>();
	private ArrayList<String> mtuRpCodes = new ArrayList<String>();

	/**
	 * Establish socket connection with the server
	 */
	private void connectToServer() throws ConnectException, SocketTimeoutException
	{
		// The reachability probe waits up to 5000 ms; a failed name lookup leaves reachable false,
		// which takes the same toast-and-return path as an unreachable host.
		String host = serverIp;
		boolean reachable=false;
		try {
			InetAddress inetAddress = InetAddress.getByName(host);
			reachable = inetAddress.isReachable(5000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returning here throws nothing, so the caller carries on and finds isConnected false.
		if (!reachable) {
		    progressDialog.dismiss();
		    mainHandler.post(new Runnable() {
			    public void run() {
				    Toast.makeText(context, "Server address not reachable!! Please check your internet connection...", Toast.LENGTH_SHORT).show();
			    }
		    });
		    return;
		}
		try {
			// The class lock keeps two threads from opening sockets at once; a socket that is
			// still open and connected is kept, along with its running ReadThread, so calling this
			// again is harmless.
			synchronized (ServerClient.class) {
				if (socket == null || socket.isClosed() || !socket.isConnected()) {
					socket = new Socket(serverIp, serverPort);
					// Disables Nagle's algorithm so each small request packet goes out at once
					// instead of waiting to be coalesced.
					socket.setTcpNoDelay(true);
					// A fresh socket restarts the session: state goes back to 1, the reader flag
					// is set again, and a new ReadThread starts reading from the new socket.
					connectionState = 1;
                    readerActive = true;
					readThread = new ReadThread();
					readThread.start();
				}
			}
		}catch(ConnectException e){
			progressDialog.dismiss();
			mainHandler.post(new Runnable(){

				public void run() {
					Toast.makeText(context, "Cannot Connect to server!! Connection Refused.", Toast.LENGTH_LONG).show();
				}
				
			});
			e.printStackTrace();
	
		}catch(UnknownHostException e)
		{
			progressDialog.dismiss();
			mainHandler.post(new Runnable(){

				public void run() {
					Toast.makeText(context, "Host is unknown!!",Toast.LENGTH_LONG).show();
				}
				
			});
			e.printStackTrace();
		}
		catch(SocketTimeoutException e){
			e.printStackTrace();
			progressDialog.dismiss();
			mainHandler.post(new Runnable(){
			public void run() {
				Toast.makeText(context, "Request Timed Out!!!", Toast.LENGTH_LONG).show();
			}
			});
		}
		catch (IOException e) {
		    progressDialog.dismiss();
		    mainHandler.post(new Runnable(){
		    public void run() {
			Toast.makeText(context, "Request Timed Out!!!", Toast.LENGTH_LONG).show();
		    }
		    });
		    e.printStackTrace();
		}
	}

	/**
	 * Process voice RP list response received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processVoiceRpListResponse(int dataLength, byte[] bytes) {
		// Voice RP replies can span several packets: names (4171) and codes (4105) pile up in the
		// instance lists, and only a packet with tag 4129 builds the table, records the default
		// from 4104 and 4170, clears the buffers and broadcasts. A 4134 field sets hasError and
		// stops the parse, but what was gathered so far stays in the buffers.
		boolean bFoundDefault = false;
		// Each field is a two-byte type, a two-byte length and then that many value bytes, so i
		// grows by 4 plus the length: a 4171 field of length 3 moves i from 0 to 7, and the next
		// field starts there.
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4171) {
				voiceRpNames.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4105) {
				voiceRpCodes.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4136) {
				String pagenumber = new String(copyBytes(bytes, i, length));
			} else if(type == 4129) {
				bFoundDefault = true;
			} else if(type == 4104) {
				defaultRpCode = new String(copyBytes(bytes, i, length));
			} else if(type == 4170) {
				defaultRpName = new String(copyBytes(bytes, i, length));
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}
		// Tag 4129 marks the final packet; without it nothing is published and the next packet
		// keeps appending.
		if(bFoundDefault) {
			// The default RP also becomes the only entry of parentAccountList, replacing any list
			// received earlier.
			parentAccountList = new KeyValueTable(1);
			parentAccountList.keys[0] = defaultRpName;
			parentAccountList.values[0] = defaultRpCode;
			
			voiceRpList = new LabeledTable(voiceRpNames.size());
			voiceRpList.setTitle(defaultRpCode);
			voiceRpList.setLabel(defaultRpName);
			// Names and codes are paired by position, so the nth name goes with the nth code
			// received.
			for(int i=0;i<voiceRpNames.size();i++) {
				voiceRpList.setKey(voiceRpNames.get(i), i);
				voiceRpList.setValue(voiceRpCodes.get(i), i);
			}
			// Buffers and default values are cleared so the next voice RP request starts from
			// nothing.
			voiceRpNames.clear();
			voiceRpCodes.clear();
			defaultRpCode = "";
			defaultRpName = "";
			
			Intent broadCastIntent = new Intent();
			broadCastIntent.setAction("com.elvalio.itelswitchplus.intent.action.VOICERPLIST_ACTION");
			context.getApplicationContext().sendBroadcast(broadCastIntent);
		}
	}

	/**
	 * Test if connected to the server
	 */
	public boolean isConnected() {
		// All conditions must hold, including both stream directions still open; the send methods
		// test this after isNetworkAvailable before writing anything.
		return (instance != null && socket != null && !socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !socket.isOutputShutdown());
	}

	/**
	 * Process country list received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processCountryListResponse(int dataLength, byte[] bytes) {
		// Country lists arrive in pages: sendCountryListRequest creates the buffers on page 0,
		// each reply appends names (4180) and codes (4179), and while tag 4129 is absent the page
		// number from tag 4136 is sent straight back to fetch the next page. A 4134 field toasts
		// its text and ends the parse.
		hasError = false;
		String clientId = null;
		String pageNumber = null;
		boolean done = false;
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4180) {
				countryNames.add(new String(copyBytes(bytes, i, length)));
			} if(type == 4179) {
				countryCodes.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4114) {
				clientId = new String(copyBytes(bytes, i, length));
			} else if(type == 4136) {
				pageNumber = new String(copyBytes(bytes, i, length));
			} else if(type == 4129) {
				done = true;
			} else if(type == 4134) {
				hasError = true;
				final String message = new String(copyBytes(bytes, i, length));
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
			i += length;
		}
		// noData is worked out before hasError is cleared; an error or a page with no names both
		// count as no data.
		boolean noData = hasError || countryNames.size() == 0;
		hasError = false;
		
		if(!noData) {
		    // A page without 4129 asks for the next page and returns without broadcasting.
		    // Integer.parseInt throws NumberFormatException if that page tag was not sent.
		    if(!done) {
			sendCountryListRequest(Integer.parseInt(pageNumber), clientId);
			return;
		    }
			// The table is sized by the number of codes and takes names by the same index.
			countryList = new KeyValueTable(countryCodes.size());
			for(int i=0;i<countryCodes.size();i++) {
				countryList.keys[i] = countryNames.get(i);
				countryList.values[i] = countryCodes.get(i);
			}
			// Setting the buffers to null means a new sequence has to start again at page 0.
			countryNames = null;
			countryCodes = null;
			Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.COUNTRYLIST_ACTION");
			context.getApplicationContext().sendBroadcast(intent);
		} else {
			// Even with no data an empty table is broadcast, so receivers waiting on the action
			// still hear back.
			progressDialog.dismiss();
			countryList = new KeyValueTable(0);
			Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.COUNTRYLIST_ACTION");
			context.getApplicationContext().sendBroadcast(intent);
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context,"No data found!!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Process operator list received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processOperatorListResponse(int dataLength, byte[] bytes) {
		// Operator lists page the same way as country lists, with names in 4182 and codes in 4183.
		// Tags 4174 and 4175 go straight into the operatorCode and operatorName fields, while
		// country code, client id and page number are only used to request the next page.
		hasError = false;
		String countryCode = null;
		String pageNumber = null;
		boolean done = false;
		String clientId = null;
		
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4182) {
				operatorNames.add(new String(copyBytes(bytes, i, length)));
			} if(type == 4183) {
				operatorCodes.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4179) {
				countryCode = new String(copyBytes(bytes, i, length));
			} else if(type == 4114) {
				clientId = new String(copyBytes(bytes, i, length));
			} else if(type == 4174) {
				operatorCode = new String(copyBytes(bytes, i, length));
			} else if(type == 4175) {
				operatorName = new String(copyBytes(bytes, i, length));
			} else if(type == 4136) {
				pageNumber = new String(copyBytes(bytes, i, length));
			} else if(type == 4129) {
				done = true;
			} else if(type == 4134) {
				hasError = true;
				final String message = new String(copyBytes(bytes, i, length));
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
			i += length;
		}
		// An error or a page with no codes counts as no data.
		boolean noData = hasError || operatorCodes.size() == 0;
		hasError = false;
		
		if(!noData) {
		    if(!done) {
			sendOperatorListRequest(Integer.parseInt(pageNumber), countryCode, clientId);
			return;
		    }
			// The final table is sized by operator codes and pairs each with the name at the same
			// index.
			operatorList = new KeyValueTable(operatorCodes.size());
			for(int i=0;i<operatorCodes.size();i++) {
				operatorList.keys[i] = operatorNames.get(i);
				operatorList.values[i] = operatorCodes.get(i);
			}
			operatorNames = null;
			operatorCodes = null;
			
			Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.OPERATORLIST_ACTION");
			context.getApplicationContext().sendBroadcast(intent);
		} else {
			progressDialog.dismiss();
			operatorList = new KeyValueTable(0);
			Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.OPERATORLIST_ACTION");
			context.getApplicationContext().sendBroadcast(intent);
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context,"No data found!!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Process service type list received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processServiceTypeListResponse(int dataLength, byte[] bytes) {
		// Service types arrive in one reply, with names in 4186 and codes in 4187. Tag 4118 marks
		// a default service and makes this handler chain a denomination list request for page 0,
		// using the operator code (4183) and client id (4114) from the same reply.
		hasError = false;
		hasDefaultService = false;
		// These locals shadow the operatorCode field, so the operator code read here is used only
		// for the chained request.
		String operatorCode = null;
		String clientId = null;
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> codes = new ArrayList<String>(); 
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4186) {
				names.add(new String(copyBytes(bytes, i, length)));
			} if(type == 4187) {
				codes.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4129) {
			} else if(type == 4118) {
				hasDefaultService = true;
			} else if(type == 4183) {
				operatorCode = new String(copyBytes(bytes, i, length));
			} else if(type == 4114) {
				clientId = new String(copyBytes(bytes, i, length));
			} else if(type == 4134) {
				hasError = true;
				final String message = new String(copyBytes(bytes, i, length));
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
			i += length;
		}

		// The table is built before the no-data check, so after an error it holds whatever pairs
		// were parsed before the 4134 field.
		serviceTypeList = new KeyValueTable(codes.size());
		for(int i=0;i<codes.size();i++) {
			serviceTypeList.keys[i] = names.get(i);
			serviceTypeList.values[i] = codes.get(i);
		}
		
		boolean noData = hasError || codes.size() == 0;
		hasError = false;
		if(!noData) {
			// The denomination request starts at page 0, which makes sendDenomValueListRequest
			// create a fresh value list first.
			if(hasDefaultService) {
				sendDenomValueListRequest(0, operatorCode, clientId);
			}
			Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.SERVICETYPELIST_ACTION");
			context.getApplicationContext().sendBroadcast(intent);
		} else {
			// The no-data branch only toasts: it sends no broadcast and leaves the progress dialog
			// as it was.
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context,"Data not found", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Dispatch a packet received from the server by its type
	 * @param para1
	 * @param para2
	 * @param para3
	 */
	public synchronized void onResponseReceived(int para1, int para2, byte[] para3) {
		// Called by ReadThread with the packet type, the payload length and the payload bytes. It
		// is synchronized on the singleton, so no two packets are processed at once, and unknown
		// types are ignored.
		switch(para1) {
			case 1:
				Log.v("responseReceived", "LOGIN_REQUEST1");
				processLoginChallenge(para2, para3);
				break;
			case 3:
				Log.v("responseReceived", "LOGOUT_REQUEST");
				logout();
				break;
			case 10:
				Log.v("responseReceived", "LOGIN_REQUEST2");
				processLoginResponse(para2, para3);
				break;
			case 27:
				Log.v("responseReceived", "LOGIN_REQUEST3");
				processOtpResponse(para2, para3);
				break;
			case 8:
				Log.v("responseReceived", "TOP_UP_REQUEST");
				processTopUpResponse(para2, para3);
				break;
			case 4:
				Log.v("responseReceived", "ADD_RESELLER_REQUEST");
				processAddResellerResponse(para2, para3);
				break;
			case 5:
				Log.v("responseReceived", "BALANCE_REQUEST");
				processBalanceResponse(para2, para3);
				break;
			case 32:
				Log.v("responseReceived", "CHANGE_CLIENT_REQUEST");
				// The change-client reply is parsed inline: 4123 sets clientChanged and 4124
				// clears it, with the last such field winning, before the shared change action is
				// broadcast.
				int i = 0;
				int lengthValue = 0;
				int type = 0;

				while (i < para2) {
					type = PacketWriter.readShort(para3, i);
					i += 2;

					lengthValue = PacketWriter.readShort(para3, i);
					i += 2;
					if (type == 4123) {
						clientChanged = true;
					} else if (type == 4124) {
						clientChanged = false;
					}
					i += lengthValue;
				}
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction("com.elvalio.itelswitchplus.intent.action.CHANGE_ACTION");
				// Change-client and change-pin replies broadcast the same action, so a receiver
				// has to read clientChanged or passwordChanged to tell which one finished.
				context.getApplicationContext().sendBroadcast(broadCastIntent);
				break;
			case 82:
				Log.v("responseReceived", "TOP_UP_RESULT_RESPONSE");
				processTopUpResultResponse(para2, para3);
				break;
			case 14:
				Log.v("responseReceived", "PAYMENT_REQUEST");
				processPaymentResponse(para2, para3);
				break;
			case 12:
				Log.v("responseReceived", "MTU_HISTORY_REQUEST");
				processTopUpHistoryResponse(para2, para3);
				break;
			case 13:
				Log.v("responseReceived", "ACCOUNT_COST_REQUEST");
				processAccountCostResponse(para2, para3);
				break;
			case 2:
				Log.v("responseReceived", "MONITOR_REPORT_REQUEST");
				processMonitorReportResponse(para2, para3);
				break;
			case 19:
				Log.v("responseReceived", "ACTIVE_CALL_TOP_REQUEST");
				processTopActiveCallResponse(para2, para3);
				break;
			case 15:
				Log.v("responseReceived", "ACTIVE_CALL_TOP_REQUEST_RELOAD");
				processTopActiveCallReloadResponse(para2, para3);
				break;
			case 18:
				Log.v("responseReceived", "ACTIVE_CALL_ALL_REQUEST");
				processActiveCallAllResponse(para2, para3);
				break;
			case 17:
				Log.v("responseReceived", "ACTIVE_CALL_ALL_REQUEST_RELOAD");
				processActiveCallAllReloadResponse(para2, para3);
				break;
			case 56:
				Log.v("responseReceived", "ACTIVE_CALL_INDIVIDUAL_REQUEST");
				processActiveCallIndividualResponse(para2, para3);
				break;
				
			case 16:
				Log.v("responseReceived", "PROFIT_SUMMARY_REQUEST");
				processProfitSummaryResponse(para2, para3);
				break;
				
			case 11:
				Log.v("responseReceived", "PASSWORD_REQUEST");
				processPasswordResponse(para2, para3);
				break;
			case 34:
				Log.v("responseReceived", "CHANGE_PIN_REQUEST");
				processChangePinResponse(para2, para3);
				break;
			case 22:
				Log.v("responseReceived", "RECHARGE_RESELLER_PREP_REQUEST");
				processRechargeResellerPrepResponse(para2, para3);
				break;
			case 23:
				Log.v("responseReceived", "RECHARGE_RESELLER_REQUEST");
				// A recharge reseller reply with 4123 goes straight on to a credit list request as
				// packet 35; with 4124 it dismisses the dialog and posts a failure notice.
				int iRecharge = 0;
				int lengthRecharge = 0;
				int typeRecharge = 0;

				while (iRecharge < para2) {
					typeRecharge = PacketWriter.readShort(para3, iRecharge);
					iRecharge += 2;

					lengthRecharge = PacketWriter.readShort(para3, iRecharge);
					iRecharge += 2;
					if (typeRecharge == 4123) {
						sendRechargeCreditListRequest(true);
					} else if (typeRecharge == 4124) {
						progressDialog.dismiss();
						mainHandler.post(new RechargeResellerFailedNotice(this));
					}
					iRecharge += lengthRecharge;
				}
				break;
			case 33:
				Log.v("responseReceived", "RECHARGE_CREDIT_LIST_REQUEST1");
				processRechargeCreditResponse(para2, para3);
				break;
			case 35:
				Log.v("responseReceived", "RECHARGE_CREDIT_LIST_REQUEST2");
				processRechargeCreditReloadResponse(para2, para3);
				break;
			
			case 20:
				Log.v("responseReceived", "RECHARGE_PIN_PREP_REQUEST");
				processRechargePinPrepResponse(para2, para3);
				break;
			case 21:
				Log.v("responseReceived", "RECHARGE_PIN_REQUEST");
				// The recharge pin reply follows the same rule, but on success it asks for a
				// credit list as packet 33.
				int iRechargePin = 0;
				int lengthRechargePin = 0;
				int typeRechargePin = 0;

				while (iRechargePin < para2) {
					typeRechargePin = PacketWriter.readShort(para3, iRechargePin);
					iRechargePin += 2;

					lengthRechargePin = PacketWriter.readShort(para3, iRechargePin);
					iRechargePin += 2;
					if (typeRechargePin == 4123) {
						sendRechargeCreditListRequest(false);
					} else if (typeRechargePin == 4124) {
						progressDialog.dismiss();
						mainHandler.post(new RechargePinFailedNotice(this));
					}
					iRechargePin += lengthRechargePin;
				}
				break;
			case 37:
		        	Log.v("responseReceived", "VOICE_RP_LIST_REQUEST");
				processVoiceRpListResponse(para2, para3);
				break;
			case 38:
		        	Log.v("responseReceived", "MTU_RP_LIST_REQUEST");
				processMtuRpListResponse(para2, para3);
				break;
			case 36:
		        	Log.v("responseReceived", "PARENT_ACCOUNT_LIST_REQUEST");
				processParentAccountListResponse(para2, para3);
				break;
			case 24:
		        	Log.v("responseReceived", "ADD_PIN_REQUEST");
				processAddPinResponse(para2, para3);
				break;
			case 25:
			    Log.v("responseReceived", "ADD_PIN_BATCH_REQUEST");
				processAddPinBatchResponse(para2, para3);
				break;
			case 79:
			    Log.v("responseReceived", "COUNTRY_LIST_REQUEST");
				processCountryListResponse(para2, para3);
				break;
			case 80:
			    Log.v("responseReceived", "OPERATOR_LIST_REQUEST");
				processOperatorListResponse(para2, para3);
				break;
			case 81:
			    Log.v("responseReceived", "SERVICE_TYPE_LIST_REQUEST");
				processServiceTypeListResponse(para2, para3);
				break;
			case 77:
			    Log.v("responseReceived", "DENOM_VALUE_LIST_REQUEST");
				processDenomValueListResponse(para2, para3);
				break;
			case 78:
			    Log.v("responseReceived", "CLIENT_LIST_REQUEST");
				processClientListResponse(para2, para3);
				break;
			case 7:
			    Log.v("responseReceived", "LOGIN_REQUIRED");
			// A login-required packet posts a notice to the main thread and then closes the socket
			// and opens the login screen.
			mainHandler.post(new LoginRequiredNotice(this));
			logoutAndShowLogin();
				break;
			case 6:
			    Log.v("responseReceived", "UNKNOWN_REQUEST");
			// An unknown-request reply only dismisses the progress dialog.
			progressDialog.dismiss();
			break;
		}
	}

	/**
	 * Process login challenge received from the server
	 * @param para1
	 * @param para2
	 */
	public void processLoginChallenge(int para1, byte[] para2) {
		// Second step of login: the value of tag 4100 becomes the shared cipherKey, the saved
		// password is encoded with it, and the result goes back as tag 4115 of packet 10, whose
		// reply processLoginResponse handles. Nothing is sent when no password was saved through
		// setLoginCredentials.
		int i = 0;
		int lengthValue = 0;
		int type = 0;

		boolean foundCipherKey = false;

		char[] encodedPassword = null;
		while (i < para1) {
			type = PacketWriter.readShort(para2, i);
			i += 2;

			lengthValue = PacketWriter.readShort(para2, i);
			i += 2;

			if (type == 4100) {
				char[] ret = new char[lengthValue];
				int j = i;
				for (int h = 0; h < lengthValue; h++) {
					// Masking with 0xFF turns each byte into a char from 0 to 255 without sign
					// extension; the byte -1 becomes char 255, not 65535.
					ret[h] = (char) (para2[j] & 0xFF);
					j++;
				}
				cipherKey = new String(ret);
				// The password is encoded only when credentials were saved earlier, so a challenge
				// without them just updates cipherKey.
				if (loginPassword != null) {
					encodedPassword = encryptPassword(loginPassword);
					foundCipherKey = true;
				}
			}

			i += lengthValue;
		}

		if (foundCipherKey) {
			final String encryptedPassword = new String(encodedPassword);
			if (isNetworkAvailable() && isConnected()) {
				int userlen = encryptedPassword.length();
				final PacketWriter pw = new PacketWriter(10);
				// Every packet takes the next counter value before its fields are written.
				pw.writeNumberMessage(++requestCounter);

				pw.writeMessage(4115, encryptedPassword, userlen);
				// The write runs on a TaskExecutor thread rather than the dispatching reader
				// thread. On failure readerActive is cleared before the socket is closed, so the
				// reader loop stops after its blocked read fails.
				TaskExecutor.execute(new Runnable() {
					public void run() {
						try {
							socket.getOutputStream().write(
								PacketWriter.toByteArray(pw.getBuffer()));
						} catch (Exception e) {
							progressDialog.dismiss();
							e.printStackTrace();
							readerActive = false;
							try {
								socket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							mainHandler.post(new PasswordLoginSendFailure(ServerClient.this));
						}
				    }
				});	
			} else {
				// When the connection is gone the dialog is dismissed and a full reconnect and
				// login is started.
				progressDialog.dismiss();
				resendLoginRequest();
			}
				

		}
	}

	/**
	 * Process MTU RP list received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processMtuRpListResponse(int dataLength, byte[] bytes) {
		// MTU RP replies follow the voice RP scheme without a default entry: names (4172) and
		// codes (4106) build up across packets and are published as mtuRpList when tag 4129
		// arrives, then the buffers are cleared.
		boolean bFoundDefault = false;
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4172) {
				mtuRpNames.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4106) {
				mtuRpCodes.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4136) {
				String pagenumber = new String(copyBytes(bytes, i, length));
			} else if(type == 4129) {
				bFoundDefault = true;
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}
		// Without tag 4129 the buffers are kept and nothing is broadcast, so the next packet adds
		// to them.
		if(bFoundDefault) {
			mtuRpList = new StringPairTable(mtuRpNames.size());
			for(int i=0;i<mtuRpNames.size();i++) {
				mtuRpList.setKey(mtuRpNames.get(i), i);
				mtuRpList.setValue(mtuRpCodes.get(i), i);
			}
			mtuRpNames.clear();
			mtuRpCodes.clear();
			Log.v("Broadcast for AddPinResellerPage", "BroadCasting - MTU");
			
			Intent broadCastIntent = new Intent();
			broadCastIntent.setAction("com.elvalio.itelswitchplus.intent.action.MTURPLIST_ACTION");
			context.getApplicationContext().sendBroadcast(broadCastIntent);
		}
	}

	/**
	 * Process main accounts list received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processParentAccountListResponse(int dataLength, byte[] bytes) {
		// Keys come from tag 4170 and values from tag 4104, paired by index; the table is sized by
		// the keys. It is rebuilt and broadcast every time, even after a 4134 error, and then
		// holds only what came before the error.
		ArrayList<String> tk = new ArrayList<String>();
		ArrayList<String> tkName = new ArrayList<String>();
		hasError = false;
		for(int i=0;i<dataLength;) {
			int t = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int l = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(t == 4170) {
				tk.add(new String(copyBytes(bytes, i, l)));
			} else if(t == 4104) {
				tkName.add(new String(copyBytes(bytes, i, l)));
			} else if(t == 4134) {
				hasError = true;
				break;
			}
			i += l;
		}
		parentAccountList = new KeyValueTable(tk.size());
		for(int i=0;i<tk.size();i++) {
			parentAccountList.keys[i] = tk.get(i);
			parentAccountList.values[i] = tkName.get(i);
		}
		Log.v("processParentAccountListResponse", "broadcasting");
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction("com.elvalio.itelswitchplus.intent.action.PARENT_LIST_ACTION");
		context.getApplicationContext().sendBroadcast(broadCastIntent);
	}

	/**
	 * Process password response received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processPasswordResponse(int dataLength, byte[] bytes) {
		// Reverses the encoding done by encryptPassword on the value of tag 4115, using the shared
		// cipherKey, so a login challenge must have been handled first. With 227 at position 71,
		// len is (239 - 227) / 3 = 4 and totalOffset is (227 + 4 + 2) % 20 = 13, so four password
		// characters are read from positions 13 to 16.
		hasError = false;
		
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4115) {
				byte[] pwd = copyBytes(bytes, i, length);
				// byte 71 holds the offset marker, the key is read backwards from index 70
				int keyIndex = 71;
				// Masking with 0xFF reads the marker as 0 to 255, matching the single byte that
				// encryptPassword stores as offset & 0xFF.
				int offsetOffset = pwd[71] & 0xFF;
				int len = (239 - offsetOffset)/3;
				int totalOffset = (offsetOffset + (len + 2)) % 20;
				byte[] decode = new byte[len];

				for(int j = 0; j < len; j++) {
					keyIndex--;
		            // Each password character is the XOR of a key character, taken from index 70
		            // downward, and the payload byte at totalOffset plus j.
		            decode[j] = (byte) (cipherKey.charAt(keyIndex) ^ pwd[totalOffset + j]);
		        }
				decryptedPassword = new String(decode);
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}

		// The broadcast goes out even after an error, so receivers must check hasError before
		// trusting decryptedPassword.
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.PASSWORD_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Process client list received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processClientListResponse(int dataLength, byte[] bytes) {
		// Client ids come in tag 4114 and client codes in tag 4151; the table is keyed by code
		// with the id as value, and it is sized by the number of ids.
		hasError = false;
		ArrayList<String> temp = new ArrayList<String>();
		ArrayList<String> tempCode = new ArrayList<String>();
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4114) {
				temp.add(new String(copyBytes(bytes, i, length)));
			} if(type == 4151) {
				tempCode.add(new String(copyBytes(bytes, i, length)));
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}
		// Ids and codes are paired by index, so the reply must send the same number of each.
		clientList = new KeyValueTable(temp.size());
		for(int i=0;i<temp.size();i++) {
			clientList.keys[i] = tempCode.get(i);
			clientList.values[i] = temp.get(i);
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.CLIENTLIST_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Construct ServerClient object
	 * @param context
	 */
	private ServerClient(Context context) {	
	    this.context = context;
	    preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    serverIp = preferences.getString("ip", "0.0.0.0");
	    try {
		serverPort = Integer.parseInt(preferences.getString("port", "0"));
	    } catch (NumberFormatException nfe) {
		nfe.printStackTrace();
		serverPort = 0;
	    }
	    // getInstance passes the application context, so this first dialog is bound to it;
	    // openHomeActivity and startLogout replace it with one shown on their own contexts.
	    progressDialog = new ProgressDialog(context);
	}

	/**
	 * Only the first call's context is used to build the singleton; later calls return the same
	 * object, so setContext is how a caller changes the context it uses.
	 */
	public static synchronized ServerClient getInstance(Context context) {
		if (instance == null) {
			instance = new ServerClient(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Process denom values list received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processDenomValueListResponse(int dataLength, byte[] bytes) {
		// Denomination values arrive in pages into denomValueList, which sendDenomValueListRequest
		// creates on page 0. When tag 4129 arrives the list becomes the denomValues array and is
		// broadcast; otherwise the next page is requested with the page number, operator code and
		// client id taken from this reply.
		hasError = false;
		String operatorCode = null;
		String pageNumber = null;
		String clientId = null;
		boolean done = false;
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4117) {
				String value = new String(copyBytes(bytes, i, length));
				// Removing before adding keeps each value once, at the position it last arrived:
				// with [5, 10] and 5 arriving again, the list becomes [10, 5].
				denomValueList.remove(value);
				denomValueList.add(value);
			} else if(type == 4114) {
				clientId = new String(copyBytes(bytes, i, length));
			} else if(type == 4183) {
				operatorCode = new String(copyBytes(bytes, i, length));
			} else if(type == 4136) {
				pageNumber = new String(copyBytes(bytes, i, length));
			} else if(type == 4129) {
				done = true;
			} else if(type == 4134) {
				hasError = true;
				final String message = new String(copyBytes(bytes, i, length));
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
			i += length;
		}
		// With no data the handler stops without a broadcast; only a 4134 field has already been
		// toasted.
		boolean noData = hasError || denomValueList.size() == 0;
		hasError = false;
		if(!noData) {
			if(done) {
				denomValues = new String[denomValueList.size()];
				for(int i=0; i<denomValueList.size(); i++) {
					denomValues[i] = denomValueList.get(i);
				}
				// Clearing the list means the next sequence has to start at page 0.
				denomValueList = null;
				Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.DENOMEVALUELIST_ACTION");
				context.getApplicationContext().sendBroadcast(intent);
			} else {
				sendDenomValueListRequest(Integer.parseInt(pageNumber), operatorCode, clientId);
			}
		}
	}

	/**
	 * Process top up result response received from the server
	 * @param dataLength
	 * @param bytes
	 */
	public void processTopUpResultResponse(int dataLength, byte[] bytes) {
		// A 4123 field sets the result code to 1 and a 4124 field sets it to -1, each storing its
		// text in errorMessage, which is then toasted. A 4134 field stores its text but shows
		// nothing, and a reply with none of these tags shows nothing either.
		hasError = false;
		int resultCode = 0;
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4134) {
				hasError = true;
				errorMessage = new String(copyBytes(bytes, i, length));
				break;
			} else if(type == 4123) {
				resultCode = 1;
				errorMessage = new String(copyBytes(bytes, i, length));
			} else if(type == 4124) {
				resultCode = -1;
				errorMessage = new String(copyBytes(bytes, i, length));
			}
			i += length;
		}
		// The local copy keeps the error state for the check below while the field is reset for
		// the next packet.
		boolean hasError = this.hasError;
		this.hasError = false;
		if(!hasError) {
			if(resultCode == 1) {
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			} else if(resultCode == -1) {
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Process payment response received from the server
	 * @param dataLength
	 * @param bytes
	 */
	
	public void processPaymentResponse(int dataLength, byte[] bytes) {
		// Builds one record per entry: fields fill the current ExtendedPersonDetails and each 4129
		// field adds it to payments and starts a new one, so fields after the last 4129 are
		// dropped. Balance (4097) and credit limit (4098) go straight into their fields, and the
		// broadcast is sent even after an error.
		hasError = false;
		payments = new ArrayList<ExtendedPersonDetails>();
		ExtendedPersonDetails pd = new ExtendedPersonDetails();
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4097) {
				currentBalance = new String(copyBytes(bytes, i, length));
			} else if(type == 4098) {
				creditLimit = new String(copyBytes(bytes, i, length));
			} else if(type == 4136) {
				pd.setZip(new String(copyBytes(bytes, i, length)));
			} else if(type == 4114) {
				pd.setLastName(new String(copyBytes(bytes, i, length)));
			} else if(type == 4103) {
				pd.setPhone(new String(copyBytes(bytes, i, length)));
			} else if(type == 4157) {
				pd.setEmail(new String(copyBytes(bytes, i, length)));
			} else if(type == 4128) {
				pd.setCity(new String(copyBytes(bytes, i, length)));
			} else if(type == 4160) {
				pd.setFirstName(new String(copyBytes(bytes, i, length)));
			} else if(type == 4129) {	
				payments.add(pd);
				pd = new ExtendedPersonDetails();
			} else if(type == 4189) {
				responseTag = new String(copyBytes(bytes, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new String(copyBytes(bytes, i, length));
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.VIEW_PAYMENT_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Execute the task with an empty string argument
	 * @param task
	 */
	public AsyncTask<String, ?, ?> executeTask(AsyncTask<String, ?, ?> task) {
		// Passes an empty string as the single parameter and returns the task; AsyncTask.execute
		// must be called on the main thread.
		return task.execute("");
	}
	
	/**
	 * Return current balance
	 */
	public String getBalance() {
		return balance;
	}
	
	/**
	 * Send voice rp list request to server
	 * @param pageNumber
	 * @param token
	 */
	public void sendVoiceRpListRequest(int pageNumber, int token) {
		// Setting voiceRpList to null before sending lets callers tell that the reply is pending;
		// page and token travel as decimal text, so page 2 becomes the one-character value "2".
		if(isNetworkAvailable() && isConnected()) {
			voiceRpList = null;
			final PacketWriter pw = new PacketWriter(37);
			pw.writeNumberMessage(++requestCounter);

			String pno = new Integer(pageNumber).toString();
			pw.writeMessage(4136, pno, pno.length());

			String tk = new Integer(token).toString();
			pw.writeMessage(4161, tk, tk.length());
			Log.v("sendVoiceRPListRequest", Integer.toHexString(token) + " " + Integer.toString(token));

			// A write failure ends the session: the dialog is dismissed, the reader is stopped and
			// the socket closed, and a failure notice is posted to the main thread.
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new VoiceRpListSendFailure(ServerClient.this));

					}
				}
			});
		} else {
			// With no network or no socket the request is dropped and a reconnect and login starts
			// in its place.
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}

	/**
	 * Sends request to the server to get client list
	 * @param pageNumber
	 * @param clientId
	 */
	public void sendClientListRequest(int pageNumber, String clientId) {
		// Client list requests carry the page under 4136 and the client id under 4100, and they
		// also clear hasDefaultService.
		if (isNetworkAvailable() && isConnected()) {

			final PacketWriter pw = new PacketWriter(78);
			pw.writeNumberMessage(++requestCounter);
			hasDefaultService = false;

			String pno = new Integer(pageNumber).toString();
			pw.writeMessage(4136, pno, pno.length());
			pw.writeMessage(4100, clientId, clientId.length());
			
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new ClientListSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}

	/**
	 * Sends request to get denom value list to the server
	 * @param pageNumber
	 * @param operatorCode
	 * @param clientId
	 */
	public void sendDenomValueListRequest(int pageNumber, String operatorCode, String clientId) {
		// Page 0 creates a fresh value list before the write is queued, so the first reply always
		// finds an empty list to fill; later pages append to the same list.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pw = new PacketWriter(77);
			pw.writeNumberMessage(++requestCounter);
			pw.writeMessage(4114, clientId, clientId.length());
			pw.writeMessage(4183, operatorCode, operatorCode.length());
			String pno = new Integer(pageNumber).toString();
			pw.writeMessage(4136, pno, pno.length());
			if(pageNumber == 0) {
				denomValueList = new ArrayList<String>();
			}
			
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new DenomValueListSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}

	/**
	 * Send request to get main accounts list
	 * @param pageNumber
	 * @param parentAccountName
	 * @param search
	 */
	public void sendParentAccountListRequest(int pageNumber, String parentAccountName, boolean search) {
		// The name goes under tag 4100 for a search and under 4151 otherwise, and is left out
		// entirely when empty, so page 0 with an empty name asks for the first page of everything.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(36);
			pr.writeNumberMessage(++requestCounter);
			String pno = new Integer(pageNumber).toString();
			pr.writeMessage(4136, pno, pno.length());
			if(parentAccountName.length()>0) {
				pr.writeMessage(search ? 4100 : 4151, parentAccountName, parentAccountName.length());
			}
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new Runnable() {
							public void run() {
									Toast.makeText(context, "Could not send message", Toast.LENGTH_LONG).show();
							}
						});

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	
	/**
	 * Send request to get active call list
	 * @param pageNumber
	 * @param single 
	 */
	public void sendActiveCallAllRequest(int pageNumber, boolean single) {
		// The page number travels under 4121 here; when single is true a 4164 field with "0" is
		// added. The reply is handled by processActiveCallAllResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(18);
			pr.writeNumberMessage(++requestCounter);
			String pno = new Integer(pageNumber).toString();
			pr.writeMessage(4121, pno, pno.length());
			if(single) {
				pr.writeMessage(4164, "0", 1); 
			}
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new ActiveCallAllSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}
	
	
	/**
	 * Process active call all response received from the server
	 * @param dataLength
	 * @param bytes
	 */
	
	public void processActiveCallAllResponse(int dataLength, byte[] bytes) {
		// Active call records close on each 4129 field. Empty values for tags 4130, 4131 and 4155
		// are replaced with "-----" so the list shows a placeholder instead of a blank.
		hasError = false;
		activeCalls = new ArrayList<ExtendedPersonDetails>();
		ExtendedPersonDetails pd = new ExtendedPersonDetails();
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4136) {
				pd.setZip(new String(copyBytes(bytes, i, length)));
			} else if(type == 4130) {
				String s = new String(copyBytes(bytes, i, length));
				if(s.compareTo("")==0)
					s = "-----";
				pd.setLastName(s);
			} else if(type == 4131) {
				String n = new String(copyBytes(bytes, i, length));
				if(n.compareTo("")==0)
					n = "-----";
				pd.setPhone(n);
			} else if(type == 4165) {
				pd.setEmail((new String(copyBytes(bytes, i, length))));
			} else if(type == 4155) {
				String c = (new String(copyBytes(bytes, i, length)));
				if(c.compareTo("")==0)
					c = "-----";
				pd.setCity(c);
			} else if(type == 4162) {
				activeCallCount = new String(copyBytes(bytes, i, length));
			} else if(type == 4129) {
				activeCalls.add(pd);
				pd = new ExtendedPersonDetails();
			} else if(type == 4189) {
				responseTag = new String(copyBytes(bytes, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new String(copyBytes(bytes, i, length));
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.ALLACTIVECALL");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Send batch request to the server
	 * @param requestCode
	 * @param token
	 * @param country
	 * @param operatorCode
	 * @param operator
	 * @param length
	 */
	public void sendBatchRequest(int requestCode, String[] token, String[] country, String[] operatorCode, String[] operator, int length) {
		// Writes one entry per index below length: tags 4100, 4097, 4098 and 4128 are written only
		// when non-empty, and a 4129 field always closes the entry. A count of 2 gives 4111 "2"
		// followed by two such groups. Every array needs at least length items.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pw = new PacketWriter(requestCode);
			pw.writeNumberMessage(++requestCounter);
			// The 4111 count field is written only for a positive length.
			if(length > 0) {
				pw.writeMessage(4111, "" + length, ("" + length).length());
			}

			// The tokens are kept in batchTokens so a later credit list request can send them
			// again.
			batchTokens = new String[length];
			for(int i=0;i<length;i++) {
				batchTokens[i] = token[i]; 
			}

			for(int i=0;i<length;i++) {
				
				String tk = token[i];
				if(tk.length() > 0) {
					pw.writeMessage(4100, tk, tk.length());
				}
				
				String su = country[i];
				if(su.length() > 0) {
					pw.writeMessage(4097, su, su.length());
				}
				
				String no = operatorCode[i];
				if(no.length() > 0) {
					pw.writeMessage(4098, no, no.length());
				}
				
				String sn = operator[i];
				if(sn.length() > 0) {
					pw.writeMessage(4128, sn, sn.length());
				}
				
				pw.writeMessage(4129, "0", 1);
			}

			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new BatchSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Request the balance, then show home activity 
	 * @param context
	 */
	public void openHomeActivity(final Context context) {
		// Shows a new progress dialog on the given context, queues a balance request in the
		// background, then starts HomeActivity. onPostExecute runs as soon as the send has been
		// queued, not when the balance reply arrives, which is announced separately by its own
		// broadcast.
		this.context = context;
		AsyncTask<String, String, String> getbalanceTask = new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				try {
					progressDialog.dismiss();
					// ProgressDialog.show needs a context that can show windows, so this call
					// relies on the context passed in.
					progressDialog = ProgressDialog.show(ServerClient.this.context, "Geting information", "Please wait...");
					progressDialog.setCancelable(true);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				instance.sendBalanceRequest();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				Intent intent = new Intent(ServerClient.this.context.getApplicationContext(), HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ServerClient.this.context.startActivity(intent);
			}
		}; 
		
		instance.executeTask(getbalanceTask);
		
	}
	
	
	/**
	 * Sends request to the server to get individual call list
	 * @param clientId
	 * @param pageNumber
	 */
	public void sendIndividualCallRequest(String clientId, int pageNumber) {
		// The client id goes under 4114 and the page under 4121; the reply is handled by
		// processActiveCallIndividualResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(56);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4114, clientId, clientId.length()); 
			String pno = new Integer(pageNumber).toString();
			pr.writeMessage(4121, pno, pno.length());
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new IndividualCallSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}
	
	/**
	 * Process individual active call received from the server
	 * @param dataLength
	 * @param bytes
	 */
	
	public void processActiveCallIndividualResponse(int dataLength, byte[] bytes) {
		// Like the all-calls reply, but tag 4165 goes to phone and 4155 to email, and only 4130
		// and 4155 get the "-----" placeholder when empty.
		hasError = false;
		indActiveCalls = new ArrayList<ExtendedPersonDetails>();
		ExtendedPersonDetails pd = new ExtendedPersonDetails();
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
			if(type == 4136) {
				pd.setZip(new String(copyBytes(bytes, i, length)));
			} else if(type == 4130) {
				String s = new String(copyBytes(bytes, i, length));
				if(s.compareTo("")==0)
					s = "-----";
				pd.setLastName(s);
			} else if(type == 4165) {
				pd.setPhone(new String(copyBytes(bytes, i, length)));
			} else if(type == 4155) {
				String n = new String(copyBytes(bytes, i, length));
				if(n.compareTo("")==0)
					n = "-----";
				pd.setEmail(n);
			} else if(type == 4129) {
				indActiveCalls.add(pd);
				pd = new ExtendedPersonDetails();
			} else if(type == 4189) {
				responseTag = new String(copyBytes(bytes, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new String(copyBytes(bytes, i, length));
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.ACTVECALL_IND_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}
	
	
	/**
	 * Set the context used for toasts, broadcasts and activities
	 * @param context
	 */
	
	public void setContext(Context context) {
		// Later toasts, broadcasts and activity starts use this context.
		this.context = context;
	}
	
	/**
	 * Send service type list request to the server
	 * @param operatorCode
	 * @param clientId
	 */
	public void sendServiceTypeListRequest(String operatorCode, String clientId) {
		// serviceTypeList is emptied before the request goes out, so readers see no service types
		// until the reply is parsed.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pw = new PacketWriter(81);
			pw.writeNumberMessage(++requestCounter);
			
			pw.writeMessage(4114, clientId, clientId.length());
			pw.writeMessage(4183, operatorCode, operatorCode.length());
			serviceTypeList = new KeyValueTable(0);
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new ServiceTypeListSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}
	
	/**
	 * Send monitor report request to the server
	 * @param clientID
	 * @param clientType
	 * @param pageNumber
	 * @param single
	 */
	public void sendMonitorReportRequest(String clientID, String clientType, int pageNumber, boolean single) {
		// For client id "1" the packet also carries the server-adjusted time of day as minutes
		// since midnight: 14:35 gives 14 * 60 + 35 = 875 under tag 4150. Date.getHours reads the
		// device's default time zone.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(2);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4107, clientID, clientID.length()); 
			if(clientID.compareTo("1")==0){
				long a = System.currentTimeMillis()+serverTimeOffset;
				Date date = new Date(a);
				int hours = date.getHours()*60;
				int minutes = date.getMinutes()+hours;
				String tt = new Integer(minutes).toString();
				pr.writeMessage(4150, tt, tt.length());
			}
			pr.writeMessage(4108, clientType, clientType.length()); 
			String pno = new Integer(pageNumber).toString();
			pr.writeMessage(4121, pno, pno.length());
			// Adding 4189 with "0" when single is true is the same switch the payment and history
			// requests use.
			if(single)
				pr.writeMessage(4189, "0", 1); 
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new MonitorReportSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}
	
	/**
	 * Send recharge reseller preperation request to the server
	 * @param clientID
	 * @param clientType
	 * @param pageNumber
	 * @param single
	 * @param select
	 */
	public void sendRechargeResellerPrepRequest(String clientID, String clientType, int pageNumber, boolean single, int select) {
		// clientType goes under 4161 and clientID under 4127, each only when non-empty; the page
		// and the select value are always sent, as decimal text under 4121 and 4194.
		Log.d("sendRechargeResellerPrepRequest", "clientID: " + clientID + " clientType: " + clientType + " pageNumber: " + pageNumber + " needTotalPage: " + single + " Action type: " + select);
		
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pw = new PacketWriter(22);
			pw.writeNumberMessage(++requestCounter);
			if(clientType.length() > 0) {
				pw.writeMessage(4161, clientType, clientType.length());
			}

			if(clientID.length() > 0) {
				pw.writeMessage(4127, clientID, clientID.length());
			}

			String pageNum = "" + pageNumber;
			pw.writeMessage(4121, pageNum, pageNum.length());

			if(single) {
				pw.writeMessage(4189, "0", 1);
			}
			
			String action = Integer.toString(select);
			pw.writeMessage(4194, action, action.length());

			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new RechargeResellerPrepSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Send change client request to the server
	 * @param clientID
	 * @param type
	 * @param accountID
	 */
	public void sendChangeClientRequest(String clientID, String type, String accountID) {
		// The type value is encoded with encryptPassword before it goes out under 4115, so a login
		// challenge must have set the cipher key first; clientChanged is cleared so only the reply
		// can set it again.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(32);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4099, clientID, clientID.length());
			type = new String(encryptPassword(type));
			pr.writeMessage(4115, type, type.length());
			pr.writeMessage(4127, accountID, accountID.length());
			
			clientChanged = false;
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new ChangeClientSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Send add reseller request to the server
	 * @param token
	 * @param password
	 * @param phoneNo
	 * @param accountName
	 * @param firstName
	 * @param lastName
	 */
	public void sendAddResellerRequest(String token, String password, String phoneNo, String accountName, String firstName, String lastName) {
		// The result fields are cleared before sending so that, once processAddResellerResponse
		// broadcasts, they describe this request only.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(4);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4114, token, token.length());
			
			pr.writeMessage(4115, password, password.length());
			pr.writeMessage(4116, phoneNo, phoneNo.length());
			
			pr.writeMessage(4104, accountName, accountName.length());
			pr.writeMessage(4105, firstName, firstName.length());
			
			pr.writeMessage(4106, lastName, lastName.length());
			
			resultSuccess = false;
			resultMessage = "";
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new AddResellerSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	
	/**
	 * Send add pin request to server
	 * @param clientID
	 * @param phoneNo
	 * @param firstName
	 * @param lastName
	 * @param mtuCode
	 * @param mtuAccount
	 * @param mtuAmount
	 */
	public void sendAddPinRequest(String clientID, String phoneNo, String firstName, String lastName, String mtuCode, String mtuAccount, String mtuAmount) {
		// The seven values go out under consecutive tags 4100 to 4106 in argument order; the reply
		// is handled by processAddPinResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(24);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4100, clientID, clientID.length());
			
			pr.writeMessage(4101, phoneNo, phoneNo.length());
			pr.writeMessage(4102, firstName, firstName.length());
			
			pr.writeMessage(4103, lastName, lastName.length());
			pr.writeMessage(4104, mtuCode, mtuCode.length());
			
			pr.writeMessage(4105, mtuAccount, mtuAccount.length());
			pr.writeMessage(4106, mtuAmount, mtuAmount.length());
			
			resultSuccess = false;
			resultMessage = "";
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new AddPinSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Send add reseller details request to the server
	 * @param clientID
	 * @param phoneNo
	 * @param firstName
	 * @param lastName
	 * @param mtuCode
	 * @param mtuAccount
	 * @param mtuAmount
	 * @param callback
	 */
	public void sendAddResellerDetailsRequest(String clientID, String phoneNo, String firstName, String lastName, String mtuCode, String mtuAccount, String mtuAmount, String callback) {
		// Uses packet type 4 like sendAddResellerRequest, so the reply is handled by
		// processAddResellerResponse, but the values are laid out under a different set of tags.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(4);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4114, clientID, clientID.length());
			pr.writeMessage(4115, phoneNo, phoneNo.length());
			pr.writeMessage(4116, lastName, lastName.length());
			pr.writeMessage(4104, mtuCode, mtuCode.length());
			pr.writeMessage(4105, mtuAccount, mtuAccount.length());
			pr.writeMessage(4106, mtuAmount, mtuAmount.length());
			pr.writeMessage(4184, callback, callback.length());
			pr.writeMessage(4185, firstName, firstName.length());
			resultSuccess = false;
			resultMessage = "";
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new AddResellerDetailsSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Send add pin batch request to the server
	 * @param clientID
	 * @param phoneNo
	 * @param firstName
	 * @param lastName
	 * @param mtuCode
	 * @param mtuAccount
	 * @param mtuAmount
	 * @param countCode
	 * @param batchCount
	 */
	
	public void sendAddPinBatchRequest(String clientID, String phoneNo, String firstName, String lastName, String mtuCode, String mtuAccount, String mtuAmount, String countCode, String batchCount) {
		// The nine values go out under tags 4109 to 4113 and then 4103 to 4106, in argument order;
		// the reply fills pinItems through processAddPinBatchResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(25);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4109, clientID, clientID.length());
			
			pr.writeMessage(4110, phoneNo, phoneNo.length());
			pr.writeMessage(4111, firstName, firstName.length());
			
			pr.writeMessage(4112, lastName, lastName.length());
			pr.writeMessage(4113, mtuCode, mtuCode.length());
			
			pr.writeMessage(4103, mtuAccount, mtuAccount.length());
			pr.writeMessage(4104, mtuAmount, mtuAmount.length());
			
			pr.writeMessage(4105, countCode, countCode.length());
			pr.writeMessage(4106, batchCount, batchCount.length());
			resultSuccess = false;
			resultMessage = "";
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new AddPinBatchSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	

	
	/**
	 * Send active call top request to the server
	 * @param allOnce
	 */
	public void sendActiveCallTopRequest(boolean allOnce){
		// When allOnce is true a 4164 field with "0" is added; the reply is handled by
		// processTopActiveCallResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(19);
			pr.writeNumberMessage(++requestCounter);
			if(allOnce){
				pr.writeMessage(4164, "0", 1); 
			}
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new ActiveCallTopSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}

	/**
	 * Make a shallow copy of a portion of a byte array
	 * @param original
	 * @param from
	 * @param length
	 * @return
	 */
	public byte[] copyBytes(byte[] original, int from, int length) {
		// Copies length bytes starting at from into a new array that shares nothing with the
		// original: from 4 and length 3 copies indices 4, 5 and 6. A range past the end throws
		// ArrayIndexOutOfBoundsException.
		byte[] ret = new byte[length];
		
		int j=0;
		for(int i=from;j<length;i++) {
			ret[j] = original[i];
			j++;
		}
		return ret;
	}

	/**
	 * Encrypt password with original cipher key
	 * @param password
	 * @return
	 */
	public char[] encryptPassword(String password) {
		// Works on a copy of the cipher key. The last slot stores 239 - 3 * length; for a
		// 4-character password that is 227, so the start offset is (227 + 4 + 2) % 20 = 13. Slots
		// 0 to 12 are XORed with random bytes, slots 13 to 16 get the password characters XORed
		// with key characters read backwards from the second-to-last slot, and slots from 20 up to
		// the last one are XORed with random bytes again. Returns null when password is null.
		char[] cipher = cipherKey.toCharArray();
		int passwordLenght;
		try {
			passwordLenght = password.length();
		}
		catch(Exception e) {
			return null;
		}

		// cipherLenght is the index of the last slot, which carries the length marker that
		// processPasswordResponse reads back.
		int cipherLenght = cipherKey.length() - 1;

		// The marker fits one byte only for lengths 0 to 79; a longer password makes the offset
		// negative before the 0xFF mask.
		int offset = 239 - (passwordLenght * 3);
		cipher[cipherLenght] = (char) (offset & 0xFF);
		char offsetLen = (char) ((cipher[cipherLenght] + passwordLenght + 2) % 20);

		for(int i=0;i<offsetLen;i++) 
		{
			char t = cipher[i];
			// Math.random() * 256 gives a value from 0 up to but not including 256, so each noise
			// value is a single byte.
			char tmp = (char) (Math.random() * 256);
			cipher[i] = (char) (t ^ tmp);
		}

		// j counts password characters and the loop breaks after the last one, so offsetLen ends
		// up one past the last slot written.
		for (int i=cipherLenght, j=0;i>=0;i--, j++) {
			cipher[offsetLen] = ((char) (cipher[i-1] ^ password.charAt(j)));
			offsetLen++;
			if(j+1 == passwordLenght)
				break;
		}
		for (int i=passwordLenght + offsetLen - 1;i<cipherLenght;i++) {
			char temp = (char) (Math.random() * 256);
			cipher[i] ^= temp;
		}
		return cipher;
	}

	/**
	 * Return logged in username
	 * @return
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Sends request to get country list
	 * @param pageNumber
	 * @param clientId
	 */
	public void sendCountryListRequest(int pageNumber, String clientId) {
		// Page 0 resets both buffers before the request, so a new sequence never mixes with
		// leftovers; later pages reuse them.
		if ((isNetworkAvailable() && isConnected())) {
			if(pageNumber == 0) {
				countryNames = new ArrayList<String>();
				countryCodes = new ArrayList<String>();
			}
			final PacketWriter pw = new PacketWriter(79);
			pw.writeNumberMessage(++requestCounter);
			pw.writeMessage(4114, clientId, clientId.length());
			String pno = new Integer(pageNumber).toString();
			pw.writeMessage(4136, pno, pno.length());
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new CountryListSendFailure(ServerClient.this));

					}
				}
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}

	/**
	 * Sends request to get operator list
	 * @param pageNumber
	 * @param countryCode
	 * @param clientId
	 */
	public void sendOperatorListRequest(int pageNumber, String countryCode, String clientId) {
		// The country code goes under 4179 and the page under 4136; page 0 resets the operator
		// buffers that processOperatorListResponse fills.
		if ((isNetworkAvailable() && isConnected())) {
			final PacketWriter pw = new PacketWriter(80);
			pw.writeNumberMessage(++requestCounter);
			
			pw.writeMessage(4114, clientId, clientId.length());
			pw.writeMessage(4179, countryCode, countryCode.length());
			String pno = new Integer(pageNumber).toString();
			pw.writeMessage(4136, pno, pno.length());

			if(pageNumber == 0) {
				operatorNames = new ArrayList<String>();
				operatorCodes = new ArrayList<String>();
			}
			
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new OperatorListSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}

	/**
	 * Sends request to the server to get mtu recharge history
	 * @param pageNumber
	 * @param single
	 */
	
	public void sendMtuHistoryRequest(int pageNumber, boolean single) {
		// The page goes under 4121, with a 4189 "0" field added when single is true; the reply is
		// handled by processTopUpHistoryResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(12);
			pr.writeNumberMessage(++requestCounter);
			String pno = new Integer(pageNumber).toString();
			pr.writeMessage(4121, pno, pno.length());
			if(single)
				pr.writeMessage(4189, "0", 1); 
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new MtuHistorySendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}
		
	/**
	 * Process reload active call all reload response received from the server
	 * @param dataLength
	 * @param bytes
	 */
	
	public void processActiveCallAllReloadResponse(int dataLength, byte[] bytes) {
		// Replaces activeCalls and broadcasts the same action as processActiveCallAllResponse, so
		// listeners cannot tell the two apart. Here tag 4162 fills each record's first name rather
		// than activeCallCount, and an empty 4155 value is not replaced with the placeholder.
		hasError = false;
		activeCalls = new ArrayList<ExtendedPersonDetails>();
		ExtendedPersonDetails pd = new ExtendedPersonDetails();
		for(int i=0;i<dataLength;) {
			
			int type = PacketWriter.readShort(bytes, i);
			i += 2;
			
			int length = PacketWriter.readShort(bytes, i);
			i += 2;
			
		if(type == 4136) {
			pd.setZip(new String(copyBytes(bytes, i, length)));
		} else if(type == 4130) {
			String s = new String(copyBytes(bytes, i, length));
			if(s.compareTo("")==0)
				s = "-----";
			pd.setLastName(s);
		} else if(type == 4131) {
			String n = new String(copyBytes(bytes, i, length));
			if(n.compareTo("")==0)
				n = "-----";
			pd.setPhone(n);
		} else if(type == 4165) {
			pd.setEmail((new String(copyBytes(bytes, i, length))));
		} else if(type == 4155) {
			pd.setCity((new String(copyBytes(bytes, i, length))));
		} else if(type == 4162) {
			pd.setFirstName(new String(copyBytes(bytes, i, length)));
		} else if(type == 4129) {
			activeCalls.add(pd);
			pd = new ExtendedPersonDetails();	
		} else if(type == 4189) {
			responseTag = new String(copyBytes(bytes, i, length));
		} else if(type == 4134) {
			hasError = true;
			errorMessage = new  String(copyBytes(bytes, i, length));
			break;
		}
		i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.ALLACTIVECALL");
		context.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Log out if connected, otherwise reconnect
	 * @param context
	 */
	public void startLogout(final Context context) {
		// With a live connection it marks the session expired, which silences the reader's error
		// toast, then closes the socket and shows the login screen; otherwise it attempts a
		// reconnect. The dialog is dismissed only on those paths, as the task defines no
		// onPostExecute.
		this.context = context;
		AsyncTask<String, String, String> loginTask = new AsyncTask<String, String, String>() {
		
			@Override
			protected void onPreExecute() {
				try {
					progressDialog.dismiss();
					progressDialog = ProgressDialog.show(ServerClient.this.context, "Loggin out", "Please wait...");
					progressDialog.setCancelable(true);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
	
			@Override
			protected String doInBackground(String... params) {
				
				if(instance.isNetworkAvailable() && instance.isConnected()) {
					instance.sessionExpired = true;
					instance.logoutAndShowLogin();
				} else {
					instance.resendLoginRequest();
				}
				return null;
			}

		}; 
		instance.executeTask(loginTask);
	}
	
	/**
	 * Send request of type 27 with the given value and reset the login code
	 * @param sessionId
	 */
	public void sendOtpRequest(String sessionId) {
		// Clears loginCode, then sends the value under 4191 as packet 27, whose reply is handled
		// by processOtpResponse.
		if ((isNetworkAvailable() && isConnected())) {
			final PacketWriter pw = new PacketWriter(27);
			pw.writeNumberMessage(++requestCounter);
			
			pw.writeMessage(4191, sessionId, sessionId.length());
			loginCode = 0;
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new LogoutSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	

	/**
	 * Set login credentials for later use at server reconnect time
	 * @param userId
	 * @param password
	 */
	public void setLoginCredentials(String userId, String password) {
		// Only saved here; nothing is sent until a login challenge or a reconnect uses them.
		this.loginUserId = userId;
		this.loginPassword = password;
	}
	
	/**
	 * Sends recharge pin preperation request to the server
	 * @param clientID
	 * @param clientType
	 * @param pageNumber
	 * @param single
	 */
	public void sendRechargePinPrepRequest(String clientID, String clientType, int pageNumber, boolean single) {
		// clientID goes under 4100 and clientType under 4166, each only when non-empty; the reply
		// fills rechargePrepList.
		Log.v("SendRechargePinPrepRequest", isNetworkAvailable() + " " + isConnected());
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(20);
			pr.writeNumberMessage(++requestCounter);
			
			if(clientID.length() > 0) {
				pr.writeMessage(4100, clientID, clientID.length()); 
			}

			if(clientType.length() > 0) {
				pr.writeMessage(4166, clientType, clientType.length());
			}

			String pno = "" + pageNumber;
			pr.writeMessage(4121, pno, pno.length());
			
			if(single) {
				pr.writeMessage(4189, "0", 1); 
			}

			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new RechargePinPrepSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Send change pin request to the server
	 * @param token
	 * @param oldPassword
	 * @param newPassword
	 */
	public void sendChangePinRequest(String token, String oldPassword, String newPassword) {
		// Only oldPassword passes through encryptPassword, which needs the cipher key from the
		// login challenge; passwordChanged is cleared so only a 4123 in the reply can set it
		// again.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(34);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4122, token, token.length());
			oldPassword = new String(encryptPassword(oldPassword));
			pr.writeMessage(4101, oldPassword, oldPassword.length());
			pr.writeMessage(4126, newPassword, newPassword.length());
			passwordChanged = false;
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new ChangePinSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}

	/**
	 * Send topup request to the server
	 * @param clientID
	 * @param clientType
	 * @param pageNumber
	 * @param callBackNumber
	 * @param recipientNumber
	 * @param amount
	 * @param prepaidOperator
	 */
	public void sendTopUpRequest(String clientID, String clientType, String pageNumber, String callBackNumber, String recipientNumber, String amount, String prepaidOperator) {
		// denomValues is emptied before the request is sent, so denomination choices from the
		// previous operator are not offered again.
		if(isNetworkAvailable() && isConnected()) {
			denomValues = new String[0];
			final PacketWriter pr = new PacketWriter(8);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4114, clientID, clientID.length()); 
			
			pr.writeMessage(4183, clientType, clientType.length());
			pr.writeMessage(4156, pageNumber, pageNumber.length());
			
			pr.writeMessage(4187, callBackNumber, callBackNumber.length());
			pr.writeMessage(4157, recipientNumber, recipientNumber.length());
			
			pr.writeMessage(4174, amount, amount.length());
			pr.writeMessage(4175, prepaidOperator, prepaidOperator.length());
			
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new TopUpSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}		
	}
	
	
	/**
	 * Send recharge credit list request to the server
	 * @param receiver
	 */
	public void sendRechargeCreditListRequest(boolean receiver) {
		// receiver picks the packet: true sends type 35 with each token under 4114, false sends
		// type 33 with each under 4100. Every non-empty token saved by sendBatchRequest is
		// included.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = !receiver ? new PacketWriter(33) : new PacketWriter(35);
			pr.writeNumberMessage(++requestCounter);
			for(String cid : batchTokens) {
				if(cid.length() > 0) {
					pr.writeMessage(!receiver ? 4100 : 4114, cid, cid.length()); 
				}
			}
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new RechargeCreditListSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}

	/**
	 * Return user type of logged in person, 0 is reported as 1
	 * @return
	 */
	public int getUserType() {
		// Maps 0 to 1 and passes every other value through: 0 and 1 both give 1, and 3 gives 3.
		return userType == 1 ? 1 : userType == 0 ? 1 : userType; 
	}
	
	
	/**
	 * Send payment request to the server
	 * @param pageNumber
	 * @param single
	 */
	public void sendPaymentRequest(int pageNumber, boolean single) {
		// Follows the paged-request pattern with the page under 4121 and an optional 4189 "0"
		// field; the reply is handled by processPaymentResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(14);
			pr.writeNumberMessage(++requestCounter);
			String pno = new Integer(pageNumber).toString();
			pr.writeMessage(4121, pno, pno.length());
			if(single)
				pr.writeMessage(4189, "0", 1); 
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new PaymentSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}
	
	/**
	 * Sends password request to the server
	 * @param accountId
	 */
	public void sendPasswordRequest(String accountId) {
		// The account id goes under 4114; the reply is handled by processPasswordResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(11);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4114, accountId, accountId.length()); 
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new PasswordSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Sends account cost request to the server
	 * @param accountNumber
	 * @param code
	 * @param country
	 */
	public void sendAccountCostRequest(String accountNumber, String code, String country) {
		// The three values go under 4114, 4183 and 4157; the reply sets accountCost or
		// errorMessage.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(13);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4114, accountNumber, accountNumber.length()); 
			pr.writeMessage(4183, code, code.length());
			pr.writeMessage(4157, country, country.length());
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new AccountCostSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Return the text received with a failed change pin response
	 * @return
	 */
	public String getNewPassword() {
		// Returns the text carried by the 4124 field of the last change-pin reply.
		return newPassword;
	}

	/**
	 * Process top active call response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processTopActiveCallResponse(int para1, byte[] para2) {
		// VersionInfo serves as a three-string record here: tag 4114 fills the first slot (with
		// "-----" when empty), 4178 the second and 4132 the third, and each 4129 closes the
		// record. A 4124 field stores its text in errorMessage without setting hasError.
		hasError = false;
		topActiveCalls = new ArrayList<VersionInfo>();
		VersionInfo vi = new VersionInfo();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4114) {
				vi.setCurrentVersion(new String(copyBytes(para2, i, length)));
				if(vi.getCurrentVersion().compareTo("") == 0) {
					vi.setCurrentVersion("-----");
				}
			}  else if(type == 4178) {
				vi.setLatestVersion(new String(copyBytes(para2, i, length)));
			} else if(type == 4132) {
				vi.setMinimumVersion(new String(copyBytes(para2, i, length)));
			} else if(type == 4162) {
				activeCallCount = new String(copyBytes(para2, i, length));
			} else if(type == 4129) {
				topActiveCalls.add(vi);
				vi = new VersionInfo();
			} else if(type == 4124) {
				errorMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new  String(copyBytes(para2, i, length));
				break;
			}
			i += length;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.TOPACTIVECALL");
		context.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * sends profit summary request to the server
	 * @param clientId
	 */
	public void sendProfitSummaryRequest(String clientId) {
		// For client id "1" the minutes since midnight of the server-adjusted clock go under 4150,
		// the same way as in sendMonitorReportRequest.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(16);
			pr.writeNumberMessage(++requestCounter);
			pr.writeMessage(4107, clientId, clientId.length());
			if(clientId.compareTo("1")==0){
				long a = System.currentTimeMillis()+serverTimeOffset;
				// The unadjusted time is used only for the log line; the value sent comes from the
				// adjusted date2.
				Date date = new Date(System.currentTimeMillis());
				Date date2 = new Date(a);
				Log.v("sendProfitSummaryRequest", "local Time: "+date.getHours()+" "+date.getMinutes()+"  "+date.getSeconds());
				Log.v("sendProfitSummaryRequest", "original Time: "+date2.getHours()+" "+date2.getMinutes()+"  "+date2.getSeconds());
				int hours = date2.getHours()*60;
				int minutes = date2.getMinutes()+hours;
				String tt = new Integer(minutes).toString();
				Log.v("sendProfitSummaryRequest", "Min: "+tt);
				pr.writeMessage(4150, tt, tt.length());
			}
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new ProfitSummarySendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			resendLoginRequest();
		}
	}
	
	/**
	 * Resolve the server IP from resources or preferences
	 */
	public String resolveServerIp() {
		if (isServerConfigured()) {
			serverIp = context.getString(R.string.server_ip);
		} else {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			serverIp = preferences.getString("ip", "0.0.0.0");
		}
		return serverIp;
	}
	
	/**
	 * Process reload response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processTopActiveCallReloadResponse(int para1, byte[] para2) {
		// Parses exactly as processTopActiveCallResponse and broadcasts the same action.
		hasError = false;
		topActiveCalls = new ArrayList<VersionInfo>();
		VersionInfo vi = new VersionInfo();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4114) {
				vi.setCurrentVersion(new String(copyBytes(para2, i, length)));
				if(vi.getCurrentVersion().compareTo("") == 0) {
					vi.setCurrentVersion("-----");
				}
			}  else if(type == 4178) {
				vi.setLatestVersion(new String(copyBytes(para2, i, length)));
			} else if(type == 4132) {
				vi.setMinimumVersion(new String(copyBytes(para2, i, length)));
			} else if(type == 4162) {
				activeCallCount = new String(copyBytes(para2, i, length));
			} else if(type == 4129) {
				topActiveCalls.add(vi);
				vi = new VersionInfo();
			} else if(type == 4124) {
				errorMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new  String(copyBytes(para2, i, length));
				break;
			}
			i += length;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.TOPACTIVECALL");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Uses the same source rule as resolveServerIp; Integer.parseInt throws NumberFormatException
	 * if the chosen string is not a number.
	 */
	public int resolveServerPort() {
		String strPort = "0";
		if (isServerConfigured()) {
			strPort = context.getString(R.string.server_port);
		} else {
			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(context);
			strPort = p.getString("port", "0");
		}
		serverPort = Integer.parseInt(strPort);
		return serverPort;
	}

	/**
	 * Process add pin batch response from server
	 * @param para1
	 * @param para2
	 */
	public void processAddPinBatchResponse(int para1, byte[] para2) {
		// A 4100 field starts a new pair and a 4101 field completes it and adds it to pinItems, so
		// pairs must arrive key first. Result tags 4123 and 4124 set resultSuccess and
		// resultMessage.
		hasError = false;
		pinItems = new ArrayList<KeyValuePair>();
		KeyValuePair kv = new KeyValuePair();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4100) {
				kv = new KeyValuePair();
				kv.setKey(new String(copyBytes(para2, i, length)));
			} else if(type == 4101) {
				kv.setValue(new String(copyBytes(para2, i, length)));
				pinItems.add(kv);
			} else if(type == 4123) {
				resultSuccess = true;
				resultMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4124) {
				resultSuccess = false;
				resultMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.ADD_PINBATCH_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Return login user id 
	 * @return
	 */
	public String getLoginUserId() {
		// Returns the id saved by setLoginCredentials, or null before it has been called.
		return this.loginUserId;
	}

	/**
	 * Process add pin response from server
	 * @param para1
	 * @param para2
	 */
	public void processAddPinResponse(int para1, byte[] para2) {
		// Fills one key/value pair from tags 4100 and 4101 and records the outcome from 4123 or
		// 4124; the broadcast goes out even after a 4134 error.
		hasError = false;
		addPinItem = new KeyValuePair();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4100) {
				String tmp = new String(copyBytes(para2, i, length));
				addPinItem.setKey(tmp);
			} else if(type == 4101) {
				String tmp = new String(copyBytes(para2, i, length));
				addPinItem.setValue(tmp);
			} else if(type == 4134) {
				hasError = true;
				break;
			} else if(type == 4129) {
			} else if(type == 4123) {
				resultSuccess = true;
				resultMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4124) {
				resultSuccess = false;
				resultMessage = new String(copyBytes(para2, i, length));
			}
			i += length;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.ADD_PIN_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Reset permission flags and session user info
	 */
	public void resetSessionState() {
		// Clears the permission flags and session user data, but leaves the socket, request
		// counter, cipher key and saved credentials as they are.
		canManageReseller = false;
		canTopUpReseller = false;
		canAddPin = false;
		canViewReport = false;
		canManageClient = false;
		canChangePassword = false;
		canViewBalance = false;
		canAddReseller = false;
		canAddPinBatch = false;
		canViewProfit = false;
		canViewMonitor = false;
        addAgentPermission = false;
		sessionExpired = false;
		isPrepaid = false;
		userName = "";
		newPassword = "";
		isReady = true;
	}

	/**
	 * Process add reseller response from server
	 * @param para1
	 * @param para2
	 */
	public void processAddResellerResponse(int para1, byte[] para2) {
		// Parses the same way as processAddPinResponse but into resellerItem; it serves both
		// add-reseller senders because both use packet type 4.
		hasError = false;
		resellerItem = new KeyValuePair();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4100) {
				String tmp = new String(copyBytes(para2, i, length));
				resellerItem.setKey(tmp);
			} else if(type == 4101) {
				String tmp = new String(copyBytes(para2, i, length));
				resellerItem.setValue(tmp);
			} else if(type == 4134) {
				hasError = true;
				break;
			} else if(type == 4129) {
			} else if(type == 4123) {
				resultSuccess = true;
				resultMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4124) {
				resultSuccess = false;
				resultMessage = new String(copyBytes(para2, i, length));
			}
			i += length;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.ADD_RESELLER_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Process balance response from server
	 * @param para1
	 * @param para2
	 */
	public void processBalanceResponse(int para1, byte[] para2) {
		// Only tag 4116 is kept, as balance; hasError is not cleared first, so it keeps its
		// previous value unless a 4134 field arrives.
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4116) {
				balance = new String(copyBytes(para2, i, length));
			} else if(type == 4137) {
				new String(copyBytes(para2, i, length));
			} else if(type == 4163) {
				new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.BALANCE_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Process changed pin response from server
	 * @param para1
	 * @param para2
	 */
	public void processChangePinResponse(int para1, byte[] para2) {
		// A 4123 field sets passwordChanged; a 4124 field clears it and keeps its text for
		// getNewPassword.
		int i = 0;
		int lengthValue = 0;
		int type = 0;

		while (i < para1) {
			type = PacketWriter.readShort(para2, i);
			i += 2;

			lengthValue = PacketWriter.readShort(para2, i);
			i += 2;
			if (type == 4123) {
				passwordChanged = true;
			} else if (type == 4124) {
				newPassword = new String(copyBytes(para2, i, lengthValue));
				passwordChanged = false;
			}
			i += lengthValue;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.CHANGE_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Test if device is connected to internet
	 * @return
	 */
	public boolean isNetworkAvailable() {
		// Reports only that the system has an active network, not that the server can be reached.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	/**
	 * Test if server IP and server port are both given in the app resources
	 * @return
	 */
	public boolean isServerConfigured() {
		// Both resource strings must be non-empty for the built-in address to be used.
		boolean ret = true;
		
		if (context.getString(R.string.server_ip).length() == 0
				|| context.getString(R.string.server_port).length() == 0) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Process login response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processLoginResponse(int para1, byte[] para2) {
		// A 4123 or 4190 field marks success, and only then is the login action broadcast with
		// state 2, even if a 4133 field came earlier. A 4124 field stops the reader, closes the
		// socket, sets state 4124 and toasts. Permission tags hold numbers where 0 is false, and
		// Integer.parseInt throws NumberFormatException on anything else.
		int i = 0;
		int lengthValue = 0;
		int type = 0;

		boolean logInSuccess = false;

		while (i < para1) {
			type = PacketWriter.readShort(para2, i);
			i += 2;

			lengthValue = PacketWriter.readShort(para2, i);
			i += 2;

			if (type == 4123) {
				connectionState = 2;
				logInSuccess = true;
			} else if (type == 4190) {
				loginCode = Integer.parseInt(new String(copyBytes(para2, i, lengthValue)));
				logInSuccess = true;
			} else if (type == 4161) {
				userType = Integer.parseInt(new String(copyBytes(para2, i, lengthValue)));
			} else if (type == 4192) {
				// The offset is the server time minus the local clock at parse time; the monitor
				// and profit requests add it back to estimate server time.
				serverTimeOffset = Long.parseLong(new String(copyBytes(para2, i, lengthValue))) - System.currentTimeMillis();
			} else if (type == 4184) {
				isPrepaid = Integer.parseInt(new String(copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 4185) {
				userName = new String(copyBytes(para2, i, lengthValue));
			} else if (type == 8192) {
				canManageReseller = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8193) {
				canTopUpReseller = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8212) {
				addAgentPermission = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
                Log.v("processLoginResponse2", "ADD_AGENT_PERMISSION : "+addAgentPermission);
			} else if (type == 8194) {
				canAddPin = Integer.parseInt(new String(copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8195) {
				canViewReport = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8199) {
				canManageClient = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8200) {
				canChangePassword = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8201) {
				canViewBalance = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8208) {
				canAddReseller = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8209) {
				canAddPinBatch = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8210) {
				canViewProfit = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8211) {
				canViewMonitor = Integer.parseInt(new String(
						copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 4124) {
				progressDialog.dismiss();
				try {
					// The reader flag is cleared before the close so ReadThread ends instead of
					// looping on the dead socket.
					readerActive = false;
					socket.close();
				} catch (IOException e) {

				}
				connectionState = 4124;

				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context,
								"Login Unsuccessfull! Username and Password not found in Database.",
								Toast.LENGTH_LONG).show();
					}
				});
			} else if (type == 4133) {
				connectionState = 4133;
			}
			i += lengthValue;
		}

		if (logInSuccess) {
			connectionState = 2;
			Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.LOGIN_ACTION");
			context.getApplicationContext().sendBroadcast(intent);
		}
	}

	/**
	 * Process topup history response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processTopUpHistoryResponse(int para1, byte[] para2) {
		// Each 4129 field closes the current history record and starts a new one; fields after the
		// last 4129 are dropped.
		hasError = false;
		topUpHistory = new ArrayList<PersonDetails>();
		PersonDetails details = new PersonDetails();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4136) {
				details.setFirstName(new String(copyBytes(para2, i, length)));
			} else if(type == 4156) {
				details.setLastName(new String(copyBytes(para2, i, length)));
			} else if(type == 4157) {
				details.setPhone(new String(copyBytes(para2, i, length)));
			} else if(type == 4158) {
				details.setEmail((new String(copyBytes(para2, i, length))));
			} else if(type == 4159) {
				details.setCity((new String(copyBytes(para2, i, length))));
			} else if(type == 4129) {
				topUpHistory.add(details);
				details = new PersonDetails();	
			} else if(type == 4189) {
				responseTag = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new  String(copyBytes(para2, i, length));
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.TOPUP_HISTORY_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Close the connection and show the login activity
	 */
	public void logoutAndShowLogin() {
		// Stops the reader before closing, resets the state to 1 and opens the login screen over
		// the back stack. Unlike logout, it leaves the saved user id and password in preferences.
		readerActive = false;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		progressDialog.dismiss();
		connectionState = 1;

		Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Process monitor response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processMonitorReportResponse(int para1, byte[] para2) {
		// responseTag is reset before parsing so a report without 4189 reads "0"; monitor totals
		// are only overwritten when their tags are present.
		hasError = false;
		monitoringReport = new ArrayList<PersonDetails>();
		PersonDetails details = new PersonDetails();
		responseTag = "0";
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4150) {
				monitorTotal = new String(copyBytes(para2, i, length));
			} else if(type == 4148) {
				monitorCount = new String(copyBytes(para2, i, length));
			} else if(type == 4149) {
				monitorAmount = new String(copyBytes(para2, i, length));
			} else if(type == 4151) {
				details.setFirstName(new String(copyBytes(para2, i, length)));
			} else if(type == 4152) {
				details.setLastName(new String(copyBytes(para2, i, length)));
			} else if(type == 4154) {
				details.setPhone(new String(copyBytes(para2, i, length)));
			} else if(type == 4153) {
				details.setEmail((new String(copyBytes(para2, i, length))));
			} else if(type == 4155) {
				details.setCity((new String(copyBytes(para2, i, length))));
			}  else if(type == 4129) {
				monitoringReport.add(details);
				details = new PersonDetails();	
			} else if(type == 4189) {
				responseTag = new String(copyBytes(para2, i, length));
			} else if(type == 4124) {
				errorMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new  String(copyBytes(para2, i, length));
				break;
			}
			i += length;
		}
		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.MONITORING_REPORT_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Logout user
	 */
	public void logout() {
		// Handles a server logout: closes the socket, wipes the saved user id and password, and
		// opens the login screen. It runs on the reader thread, so once it returns the loop's
		// isConnected check fails and the thread ends. If close throws, none of the later steps
		// run.
		try {
			socket.close();
			progressDialog.dismiss();
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context
							.getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();

			// commit writes the emptied credentials at once rather than in the background.
			editor.putString("password", "");
			editor.putString("userid", "");
			editor.commit();
			connectionState = 1;
			Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Process OTP response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processOtpResponse(int para1, byte[] para2) {
		// Parses like processLoginResponse without tag 4190; a 4124 field here means a wrong
		// one-time code and closes the session the same way.
		int i = 0;
		int lengthValue = 0;
		int type = 0;
		
		boolean logInSuccess = false;
		
		while (i < para1) {
			type = PacketWriter.readShort(para2, i);
			i += 2;
			
			lengthValue = PacketWriter.readShort(para2, i);
			i += 2;
			
			if (type == 4123) {
				connectionState = 2;
				logInSuccess = true;
			} else if (type == 4161) {
				userType = Integer.parseInt(new String(copyBytes(para2, i, lengthValue)));
			} else if (type == 4192) {
				serverTimeOffset = Long.parseLong(new String(copyBytes(para2, i, lengthValue))) - System.currentTimeMillis();
			} else if (type == 4184) {
				isPrepaid = Integer.parseInt(new String(copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 4185) {
				userName = new String(copyBytes(para2, i, lengthValue));
			} else if (type == 8192) {
				canManageReseller = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8193) {
				canTopUpReseller = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8212) {
				addAgentPermission = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
                                		Log.v("processOTPResponse", "ADD_AGENT_PERMISSION : "+addAgentPermission);
			} else if (type == 8194) {
				canAddPin = Integer.parseInt(new String(copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8195) {
				canViewReport = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8199) {
				canManageClient = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8200) {
				canChangePassword = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8201) {
				canViewBalance = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8208) {
				canAddReseller = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8209) {
				canAddPinBatch = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
					} else if (type == 8210) {
				canViewProfit = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 8211) {
				canViewMonitor = Integer.parseInt(new String(
							copyBytes(para2, i, lengthValue))) == 0 ? false : true;
			} else if (type == 4124) {
				progressDialog.dismiss();
				try {
					readerActive = false;
					socket.close();
				} catch (IOException e) {

				}
				connectionState = 4124;
	
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, "You have entered wrong OTP.",
									Toast.LENGTH_LONG).show();
					}
				});
			} else if (type == 4133) {
				connectionState = 4133;
			}
			i += lengthValue;
		}

		if (logInSuccess) {
			connectionState = 2;
			Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.LOGIN_ACTION");
			context.getApplicationContext().sendBroadcast(intent);
		}
	}

	/**
	 * Reconnect to the server and resend the login request
	 */
	public void resendLoginRequest() {
		// Runs the whole reconnect on a TaskExecutor thread: choose the address, connect, then
		// send the user id under 4114 as packet 1, whose reply starts the login challenge. Missing
		// credentials or a connection that still fails both end at the login screen.
		if(isNetworkAvailable()){
			TaskExecutor.execute(new Runnable() {
				  public void run() {
				      SharedPreferences preferences = PreferenceManager
						      .getDefaultSharedPreferences(context.getApplicationContext());
				      String prefIp = preferences.getString("ip", "0.0.0.0");
				      String prefPort = preferences.getString("port", "0");
				      // Resource settings override the saved preferences when both the address and
				      // port resources are set.
				      if (isServerConfigured()) {
					  prefIp = resolveServerIp();
					  prefPort = Integer.toString(resolveServerPort());
				      }
				      // This match only logs; connectToServer keeps any live socket, so a changed
				      // address takes effect only after the old socket has closed.
				      if (isConnected() && prefIp.compareTo(serverIp) == 0
						      && prefPort.compareTo("" + serverPort) == 0) {
					  Log.v("requestForConnection", "false");
				      }
					  try {
					      instance.serverIp = prefIp;
					      instance.serverPort = Integer.parseInt(prefPort);
					      // connectToServer handles its own connection errors with toasts and
					      // returns normally, so the code below runs after a failed connect too.
					      instance.connectToServer();
					      Log.v("requestForConnection", "true");
					  } catch (NumberFormatException e) {
					      e.printStackTrace();
					  } catch(ConnectException e){
					      e.printStackTrace();
					      Toast.makeText(context, R.string.check_ip_settings,
							      Toast.LENGTH_LONG).show();
					  } catch(SocketTimeoutException e){
					      e.printStackTrace();
					      Toast.makeText(context, "Request Timed Out!!!", Toast.LENGTH_LONG).show();
					  } catch(Exception e) {
					      e.printStackTrace();
					  }
				      Log.v("resendLoginRequest", "sending");
				      final ServerClient client = instance;
				      String userId = client.loginUserId;
				      String password = client.loginPassword;
				      // Without a saved user id and password there is nothing to log in with, so
				      // the session ends at the login screen.
				      if (userId == null || userId.isEmpty() || password == null || password.isEmpty()) { 
									Log.v("resendLoginRequest", "Re-connecting from startAddPinResellerActivity");
									logoutAndShowLogin();
				      } else if (client.isNetworkAvailable() && client.isConnected()) {
					  int userlen = userId.length();
					  final PacketWriter pw = new PacketWriter(1);
					  pw.writeNumberMessage(++requestCounter);
					  pw.writeMessage(4114, userId, userlen);
					  // The write runs on yet another TaskExecutor task, with the same failure
					  // handling as the other senders.
					  TaskExecutor.execute(new Runnable() {
						    public void run() {
							try {
							    socket.getOutputStream().write(PacketWriter.toByteArray(pw.getBuffer()));
							} catch (Exception e) {
							    progressDialog.dismiss();
							    e.printStackTrace();
							    client.readerActive = false;
							    try {
								socket.close();
							    } catch (IOException e1) {
								e1.printStackTrace();
							    }
							    client.mainHandler.post(new LoginSendFailure(client));

							}
						    }
						});
					  
				      } else {
					  // The server still can't be reached: the session ends at the login screen.
					  client.logoutAndShowLogin();
				      }
				  }
			      });
		} else {
			// Without any network nothing is attempted; the user is only told through a toast.
			mainHandler.post(new Runnable() {
				public void run() {
				    Toast.makeText(context, "No internet Connection found!! Please Connect to internet first.", Toast.LENGTH_LONG).show();
				}
			});
		}
		Log.v("requestForConnection", "false");
	}
	
	/**
	 * Sends balance request to the server
	 */
	public void sendBalanceRequest() {
		// The request carries nothing but the counter; the reply updates balance through
		// processBalanceResponse.
		if(isNetworkAvailable() && isConnected()) {
			final PacketWriter pr = new PacketWriter(5);
			pr.writeNumberMessage(++requestCounter);
			TaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						socket.getOutputStream().write(PacketWriter.toByteArray(pr.getBuffer()));
					} catch (Exception e) {
						progressDialog.dismiss();
						e.printStackTrace();
						readerActive = false;
						try {
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mainHandler.post(new BalanceSendFailure(ServerClient.this));

					}
			    }
			});
		} else {
			progressDialog.dismiss();
			resendLoginRequest();
		}
	}
	
	/**
	 * Process profit summary response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processProfitSummaryResponse(int para1, byte[] para2) {
		// Both 4145 and 28 fill the second slot of profitSummary, and a 4124 field is skipped.
		hasError = false;
		profitSummary = new VersionInfo();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4144) {
				profitSummary.setCurrentVersion(new String(copyBytes(para2, i, length)));
			}  else if(type == 4145 || type == 28) {
				profitSummary.setLatestVersion(new String(copyBytes(para2, i, length)));
			} else if(type == 4146) {
				profitSummary.setMinimumVersion(new String(copyBytes(para2, i, length)));
			} else if(type == 4124) {
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new  String(copyBytes(para2, i, length));
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.PROFIT_SUMMARY_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}
		
	/**
	 * Process recharge credit response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processRechargeCreditResponse(int para1, byte[] para2) {
		// A 4168 field starts a new credential with its token and a 4169 field adds the account id
		// and appends it, so each entry must send the token first.
		hasError = false;
		rechargeCreditList = new ArrayList<Credentials>();
		Credentials cred = new Credentials();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4168) {
				cred = new Credentials();
				cred.setToken(new String(copyBytes(para2, i, length)));
			} else if(type == 4169) {
				cred.setAccountId(new String(copyBytes(para2, i, length)));
				rechargeCreditList.add(cred);
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.RECHARGE_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Recharge credit response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processRechargeCreditReloadResponse(int para1, byte[] para2) {
		// Here a 4114 field starts each credential and its value is discarded; hasError is not
		// cleared first, and the same recharge action is broadcast as for packet 33.
		rechargeCreditList = new ArrayList<Credentials>();
		Credentials cred = new Credentials();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4114) {
				cred = new Credentials();
				new String(copyBytes(para2, i, length));
			} else if(type == 4168) {
				cred.setToken(new String(copyBytes(para2, i, length)));
			} else if(type == 4169) {
				cred.setAccountId(new String(copyBytes(para2, i, length)));
				rechargeCreditList.add(cred);
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.RECHARGE_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Process recharge pin prepare response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processRechargePinPrepResponse(int para1, byte[] para2) {
		// Each 4129 field closes the current profile and starts a new one.
		hasError = false;
		rechargePrepList = new ArrayList<UserProfile>();
		UserProfile up = new UserProfile();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4100) {
				up.setName(new String(copyBytes(para2, i, length)));
			} else if(type == 4166) {
				up.setMobile(new String(copyBytes(para2, i, length)));
			} else if(type == 4102) {
				up.setAddress(new String(copyBytes(para2, i, length)));
			} else if(type == 4167) {
				up.setEmail((new String(copyBytes(para2, i, length))));
			} else if(type == 4129) {
				rechargePrepList.add(up);
				up = new UserProfile();
			} else if(type == 4189) {
				responseTag = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.RECHARGE_PREP_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Process recharge reseller preperation response received from the server
	 * @param para1
	 * @param para2
	 */
	
	@SuppressLint("LongLogTag")
	public void processRechargeResellerPrepResponse(int para1, byte[] para2) {
		// A 4114 field starts a profile and a 4169 field completes and appends it, so 4129 is
		// skipped; tag 4127 goes into the clientType field. It broadcasts the same action as the
		// pin prep reply.
		hasError = false;
		rechargeResellerList = new ArrayList<UserProfile>();
		UserProfile up = new UserProfile();
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4114) {
				up = new UserProfile();
				up.setName(new String(copyBytes(para2, i, length)));
			} else if(type == 4127) {
				clientType = new String(copyBytes(para2, i, length));
			} else if(type == 4161) {
				up.setMobile(new String(copyBytes(para2, i, length)));
			} else if(type == 4185) {
				up.setUsername(new String(copyBytes(para2, i, length)));
			} else if(type == 4168) {
				up.setAddress(new String(copyBytes(para2, i, length)));
			} else if(type == 4169) {
				up.setEmail((new String(copyBytes(para2, i, length))));
				rechargeResellerList.add(up);
			} else if(type == 4129) {
			} else if(type == 4189) {
				responseTag = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.RECHARGE_PREP_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Process top up response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processTopUpResponse(int para1, byte[] para2) {
		// Like processTopUpResultResponse, with a third outcome: a 4120 field sets the result code
		// to -2. Every outcome toasts the text kept in errorMessage.
		hasError = false;
		int resultCode = 0;
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4157) {
				String type2 = new String(copyBytes(para2, i, length));
			} else if(type == 4119) {
				String balance = new String(copyBytes(para2, i, length));
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new String(copyBytes(para2, i, length));
				break;
			} else if(type == 4123) {
				resultCode = 1;
				errorMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4124) {
				resultCode = -1;
				errorMessage = new String(copyBytes(para2, i, length));
			} else if(type == 4120) {
				resultCode = -2;
				errorMessage = new String(copyBytes(para2, i, length));
			}
			i += length;
		}
		
		boolean hasError = this.hasError;
		this.hasError = false;
		if(!hasError) {
			if(resultCode == 1) {
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			} else if(resultCode == -1) {
				mainHandler.post(new Runnable() {
					public void run() {
						 Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
			else if(resultCode == -2) {
				mainHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Process account cost response received from the server
	 * @param para1
	 * @param para2
	 */
	public void processAccountCostResponse(int para1, byte[] para2) {
		// accountCost is reset to null first, so it stays null when the reply has no 4157 field.
		hasError = false;
		accountCost = null;
		for(int i=0;i<para1;) {
			
			int type = PacketWriter.readShort(para2, i);
			i += 2;
			
			int length = PacketWriter.readShort(para2, i);
			i += 2;
			
			if(type == 4157) {
				accountCost = new String(copyBytes(para2, i, length));
			} else if(type == 4129) {
				
			} else if(type == 4134) {
				hasError = true;
				errorMessage = new String(copyBytes(para2, i, length));
				break;
			}
			i += length;
		}

		Intent intent = new Intent("com.elvalio.itelswitchplus.intent.action.ACCOUNTCOST_ACTION");
		context.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Reads packets until readerActive is cleared or the socket drops. Each packet starts with a
	 * two-byte type and a two-byte total length that includes those four header bytes, and its
	 * payload is dispatched on this thread through onResponseReceived.
	 */
	private class ReadThread extends Thread {

		public void run() {
			while (readerActive && isConnected()) {
			    try {
				Log.d("ReadThread","Starting");
				// A read blocked for 10 * 60 * 1000 = 600,000 ms throws SocketTimeoutException,
				// which ends the session below.
				socket.setSoTimeout( 10*60*1000);
				byte[] tmp = new byte[2];
				if (socket.getInputStream().read(tmp) < 0) {
					// The server closed the connection.
					socket.close();
					throw new EOFException();
				}
				int type = PacketWriter.readShort(tmp, 0);
				Log.d("ReadThread","Type: " +type);
				int available = socket.getInputStream().available();
				// A type of 0 or less leaves the length bytes unread and starts the next loop
				// turn.
				if(type > 0){
					socket.getInputStream().read(tmp);
					int expectedLength = PacketWriter.readShort(tmp, 0);
					// The header's length counts its own four bytes: a value of 20 means 16
					// payload bytes follow.
					expectedLength = expectedLength - 4;
					Log.d("ReadThread","length: "+expectedLength);
					int actualLength = 0;
					byte[] data = new byte[expectedLength];
					// A single read may return fewer bytes than asked for, so the loop keeps
					// reading into the rest of the buffer until the whole payload is in.
					actualLength = socket.getInputStream().read(data, 0, expectedLength);
					while (actualLength < expectedLength) {
						int read = socket.getInputStream().read(data, actualLength, expectedLength - actualLength);
						if (read < 0) {
							socket.close();
							throw new EOFException();
						}
						actualLength += read;
					}
					// Process methods run on this reader thread, which is why they post every
					// toast to mainHandler.
					onResponseReceived(type, expectedLength, data);
				}
				} catch (SocketTimeoutException e) {
					sessionExpired = true;
					logoutAndShowLogin();
				} catch (Exception e) {
					Log.d("Exception-data", e.toString());
					e.printStackTrace();
					mainHandler.post(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							if(!sessionExpired) {
								Toast.makeText(context, "Could not read data.. ",Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}

		}
	}
}
