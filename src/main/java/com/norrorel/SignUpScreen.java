/*
 * Runs phone-number sign-up and OTP verification on one screen that holds two views in a
 * ViewSwitcher. onCreate wires the buttons: sign-up posts the country code, device id and number
 * through SignUpAsync, which on success moves to the OTP view and saves the returned user name and
 * password as preferences. The OTP is then either typed in or read from an incoming SMS by
 * smsReceiver, and VerifyOtpAsync sends it, saving the auth token and opening HomeScreen when one
 * comes back. ResendOtp asks the server for a new code, and all three tasks share the one progress
 * dialog field.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.norrorel.db.DatabaseUserManager;
import com.norrorel.db.UtilsDatabase;
import com.norrorel.model.User;
import com.norrorel.utils.Encryption;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignUpScreen extends Activity{
	private static final String TAG="SignUpScreenActivity";
	EditText edtMobileNumber,otpCode;
	Button  countryCodeText;
	/**
	 * Shared by all three AsyncTasks: each onPreExecute replaces it with a new ProgressDialog and
	 * its onPostExecute dismisses whichever one is stored here.
	 */
	private ProgressDialog dialog;
	/**
	 * Stays empty until onActivityResult stores a selection, and the sign-up button refuses to
	 * submit while it is empty.
	 */
	private String countryCode="";
	ViewSwitcher viewSwitch;
	BroadcastReceiver smsReceiver = null;
	DatabaseUserManager userManager = null;
	/**
	 * Walks every PDU in an SMS_RECEIVED extras bundle and returns the code from the first message
	 * that contains the marker text, or null if the bundle is null or no message matches.
	 */
	public String getVerificationCode(Bundle bundle)
	{
	    String otpCode = null;
	    if (bundle != null) 
	    {
	    	try
	    	{
		        // Any exception in this block is caught below, so the method then returns null.
		        // That covers a bundle without "pdus" and a matching message shorter than six
		        // characters, where the substring index goes negative.
		        Object[] pdusObj = (Object[])bundle.get("pdus");
		        for (Object aPdusObj : pdusObj) 
		        {
		            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
		            String senderAddress = currentMessage.getDisplayOriginatingAddress();
		            String message = currentMessage.getDisplayMessageBody();
		            Log.e("TAG", "Received SMS from: " + senderAddress);
		            // Messages without the marker are skipped and the loop moves to the next PDU.
		            if(!message.equalsIgnoreCase("") && message.contains("BUNI"))
		            {
		            	// The OTP is the last six characters of the message
		            	otpCode = message.substring(message.length()-6);
		            	return otpCode;
		            }
		        }
	        }catch(Exception e){
	            Log.e("TAG", "Exception: " +e.getMessage());
	        }
	    }
	    return otpCode;
	}
	@Override
	protected void onResume() 
	{
		// The receiver is built in onCreate, which runs before onResume, so smsReceiver is already
		// set when it is registered here.
		IntentFilter mIntentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, mIntentFilter);
		super.onResume();
	}
	@Override
	protected void onDestroy() 
	{
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}
	
	/**
	 * This method will be called when ever this activity will be created and 
	 * Registering and saving the user details
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		viewSwitch=(ViewSwitcher) findViewById(R.id.switcher);
		edtMobileNumber=(EditText) findViewById(R.id.mobileNumberEdit);		
		Button signUpBtn=(Button) findViewById(R.id.submitButton);
		countryCodeText=(Button) findViewById(R.id.counTryCode);
		// Uses the shared user database, calling DatabaseUserManager.init once if the singleton
		// has none yet and then fetching it again.
		userManager = UtilsDatabase.getInstance().getUserDb();
		if(userManager == null)
		{
			DatabaseUserManager.init(this);
			userManager = UtilsDatabase.getInstance().getUserDb();
		}
		/* Reads the OTP from an incoming SMS and verifies it automatically */
		 smsReceiver = new  BroadcastReceiver() 
		 {
			 	@Override
				public void onReceive(Context context, Intent intent) 
				{
					String  code  = getVerificationCode(intent.getExtras());
					if(code == null)
						return;
					// A code taken from an SMS is always six characters long, so it passes this
					// more-than-four check.
					if(code.length()>4)
					{
						Utils.hideSoftKeyBoard(SignUpScreen.this, otpCode);
	   	     			String userName = Utils.getStringPref(SignUpScreen.this, "userName");
	  	 	 			String userPasswrod = Utils.getStringPref(SignUpScreen.this, "userPassword");
	  	 	 			VerifyOtpAsync veryFyOtp = new VerifyOtpAsync("Auto verifying OTP ...");
	  	 	 			veryFyOtp.execute(code,userName,userPasswrod);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
						builder.setMessage("Please enter valid password")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
							}
						});
						Dialog dialog = builder.create();
						dialog.show();
					}
				}
			};
	
		// Disconnects any existing connection held by LeoForceApplication and clears both it and
		// the shared chat reference before a new sign-up starts.
		if(LeoForceApplication.connecton != null)
		{
			LeoForceApplication.connecton.disconnect();
			LeoForceApplication.connecton = null;
			LeoForceApplication.chat = null;
		}
		
		
		/* Country code button on click listener*/
		countryCodeText.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent countryCodeActivity=new Intent(SignUpScreen.this,CountryCodeActivity.class);
				// Request code 100 is the value onActivityResult checks before it reads the chosen
				// country code.
				startActivityForResult(countryCodeActivity,100);
			}
		});
		
		/* Condition for checking if the user is waiting for OTP verification */
		if(Utils.getStringPref(this, "userLoginStatus").equals("otpverify"))
			viewSwitch.showNext();
		
		signUpBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String mobileNumber = edtMobileNumber.getText().toString();
				// The number must be exactly 10 characters after trimming. For example, "
				// 9876543210 " passes, but the untrimmed text is what gets sent.
				if ((mobileNumber.trim().length() != 10) || (countryCode.equalsIgnoreCase("")))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
					
					// Picks one of three messages based on which of the two checks failed.
					if(countryCode.equalsIgnoreCase("") && (mobileNumber.trim().length() != 10))
						builder.setMessage("Please enter a valid mobile number and country code");
					else if(countryCode.equalsIgnoreCase(""))
						builder.setMessage("Please enter a valid country code");
					else if ((mobileNumber.trim().length() != 10))
						builder.setMessage("Please enter a valid mobile number");
					
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					String deviceID = Utils.getAndroidId(SignUpScreen.this);
					
					boolean isConnected = Utils.isConnected(SignUpScreen.this);
					if (isConnected)
					{
						String url = "http://" + Constants.API_SERVER + "/MessageApi/api/chatuser?";
						SignUpAsync signUpTask = new SignUpAsync();
						// Parameter order is url, countryCode, deviceID, mobileNumber, and
						// SignUpAsync.doInBackground reads them by these indexes.
						signUpTask.execute(url, countryCode, deviceID, mobileNumber);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
						builder.setMessage("No network available. Please try again after some time."
						).setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
							}
						}).setTitle("Alert");
						Dialog dialog = builder.create();
						dialog.show();
					}
				}
	
			}
		});
		
		otpCode = (EditText) findViewById(R.id.otpText);
		Button otpSubmit = (Button) findViewById(R.id.submitOtp);
		otpSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				
				boolean isConnected = Utils.isConnected(SignUpScreen.this);
				if (isConnected)
				{
					String otp =otpCode.getText().toString();
					// Only the length is checked, so any entry longer than four characters is sent
					// to the server, which does the real validation.
					if(otp.length()>4)
					{
						Utils.hideSoftKeyBoard(SignUpScreen.this, otpCode);
						
						String userName = Utils.getStringPref(SignUpScreen.this, "userName");
						String userPasswrod = Utils.getStringPref(SignUpScreen.this, "userPassword");
	 
						
						VerifyOtpAsync veryFyOtp = new VerifyOtpAsync("Verifying OTP...");
						veryFyOtp.execute(otp,userName,userPasswrod);
					}else{
						
						AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
						builder.setMessage("Please enter valid password")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
							}
						});
						Dialog dialog = builder.create();
						dialog.show();
					}
					
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
					builder.setMessage("No network available. Please try again.")
					       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					           }
					       }).setTitle("No Network");
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		Button reSendOtp = (Button) findViewById(R.id.reSendOtp);
		reSendOtp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ResendOtp resendOtpEx = new ResendOtp();
				resendOtpEx.execute();
			}
		});
	}
	
	/**
	 * Method to retrieve the selected country code from the CountryCodeActivity class
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request 100 with RESULT_OK and the "countryCodeSelected" extra change
		// the button text and the stored countryCode. A cancelled picker keeps the previous value.
		if(requestCode==100)
		{
			if(resultCode==RESULT_OK)
			{
				if (data.hasExtra("countryCodeSelected"))
				{
					System.out.println(data.getStringExtra("countryCodeSelected"));
					countryCodeText.setText(data.getStringExtra("countryCodeSelected"));
					countryCode = data.getStringExtra("countryCodeSelected"); 
				}
			}
		}
	}
	
	/**
	 * Asynchronous task to verify the OTP sent to user
	 */
	private class VerifyOtpAsync extends AsyncTask<Object, Void, HashMap<String, String>>
	{
		String response = "";
		String waitMsg;
		HashMap<String, String> parseResponse;
		private String userName;
		
		/**
		 * The message shown in the progress dialog, so auto and manual verification can show
		 * different text.
		 */
		public VerifyOtpAsync(String msg) {
			waitMsg = msg;
		}
		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(SignUpScreen.this);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.setMessage(waitMsg);
			if (dialog != null && !dialog.isShowing())
				dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected HashMap<String, String> doInBackground(Object... params) 
		{
	
			String otp = params[0].toString();
			// Stored in a field as well as used here, because it is the user id for the local
			// lookup and for the verification request.
			userName = params[1].toString();
			params[2].toString();
			List<User> userList = userManager.getUserByName(userName);
			System.out.println("userList ***** "+userList);
			// A key pair is made only when no local user has this name, so a repeated verification
			// attempt reuses the stored keys instead of replacing them.
			if(userList==null || userList.size() == 0)
			{
				ArrayList<Object> keyPair =Encryption.getInstance().generateCSRFile(SignUpScreen.this);
					
				// Element 0 is stored as the private key and element 1 as the public key. If
				// generation returns null or an empty list, no user is added and verification
				// still goes ahead.
				if(keyPair!=null && keyPair.size()>0)
				{
					byte [] privateKey = Utils.toByteArray(keyPair.get(0));
				    byte [] publicKey = Utils.toByteArray(keyPair.get(1));
			        User user = new User();
			        user.setCurrentPrivateKey(privateKey);
			        user.setPublicKey(publicKey);
			        user.setUserId(userName);
			        userManager.addUser(user);
				}
			}
			try
			{
				response = ServiceDeligate.veryFyOTPHTTPRequest(userName, otp, SignUpScreen.this);
				Log.i(TAG, "OTP verification response received");
				// If the request or parsing throws, parseResponse keeps its previous value, which
				// is null on a fresh task, and onPostExecute shows the generic error.
				parseResponse = ResponseParser.parseOTPVerifyResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return parseResponse;
		}
		@Override
		protected void onPostExecute(HashMap<String, String> parseResponse) 
		{
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// A response counts as valid only if it has both StatusCode and Status, and success
			// also needs AuthToken. A valid response without a token shows the server's Reason
			// text instead.
			if (parseResponse != null	&& parseResponse.containsKey("StatusCode") && parseResponse.containsKey("Status"))
			{
				if (parseResponse.containsKey("AuthToken"))
				{
					Utils.saveStringPref(SignUpScreen.this,"userAuthToken", parseResponse.get("AuthToken"));
					Intent i = new Intent(SignUpScreen.this,HomeScreen.class);
					startActivity(i);
					// Finishes this screen so the user cannot go back to sign-up from HomeScreen.
					finish();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
					builder.setMessage(parseResponse.get("Reason")).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
	
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
				builder.setMessage("Something went wrong with otp verification")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
					});
				Dialog dialog = builder.create();
				dialog.show();
			}
			super.onPostExecute(parseResponse);
		}
	}
	
	/**
	 * Asynchronous task to connect to signup URL to register the user and get the user credentials
	 */
	private class SignUpAsync extends AsyncTask<Object,Void,HashMap<String,String>>
	{
		HashMap<String,String> parseResponse;
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(SignUpScreen.this);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.setMessage("Please wait...");
			if (dialog != null && !dialog.isShowing())
				dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected HashMap<String, String> doInBackground(Object... params) 
		{
	
			try
			{
				String url = params[0].toString();
				String countryCode=params[1].toString();
				String deviceID=params[2].toString();
				String mobileNumber = params[3].toString();
				// Each value is escaped with htmlEncode so characters like & or < in the input
				// cannot break the XML element structure.
				String postData=""		+"<SignUp xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
										+"<CountryCode>"+TextUtils.htmlEncode(countryCode)+"</CountryCode>"
										+"<DeviceId>"+TextUtils.htmlEncode(deviceID)+"</DeviceId>"
										+"<UserName>"+TextUtils.htmlEncode(mobileNumber)+"</UserName>"
										+"</SignUp>";
				String response=ServiceDeligate.postDataMethod(url, postData, "", "", "");
				parseResponse = Utils.parseSignUpResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return parseResponse;
		}
		@Override
		protected void onPostExecute(HashMap<String, String> response) 
		{
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// A missing Password is treated as a server failure, and pressing Ok on this dialog
			// also closes the activity.
			if(response == null || !response.containsKey("Password"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
				builder.setMessage("Some thing went wrong at server side").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			}else{
				
				String status = response.get("Status");
				String statusCode = response.get("StatusCode");
				String userName = response.get("UserName");
				String userPassword = response.get("Password");
				// Success needs statusCode "Created" together with status "Created" or "OK". Any
				// other pair shows "The request is invalid" and keeps the number form visible.
				if ((status.equals("Created") || status.equals("OK"))	&& statusCode.equals("Created")) {
					viewSwitch.showNext();
					// These three preferences are what the OTP button, the SMS receiver, ResendOtp
					// and the next launch of onCreate read back.
					Utils.saveStringPref(SignUpScreen.this,"userLoginStatus", "otpverify");
					Utils.saveStringPref(SignUpScreen.this,"userName", userName);
					Utils.saveStringPref(SignUpScreen.this,"userPassword", userPassword);
				} else {
	
					AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
					builder.setMessage("The request is invalid").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
			super.onPostExecute(response);
		}
	}
	
	/**
	 * Asynchronous task to resend the OTP
	 */
	private class ResendOtp extends AsyncTask<Void,Void,Void>
	{
		private HashMap<String, String> parseResponse;
		@Override
		protected void onPreExecute() 
		{
			dialog = new ProgressDialog(SignUpScreen.this);
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.setMessage("Please wait...");
			if (dialog != null && !dialog.isShowing())
				dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				// The user name is read from preferences, so this works only after SignUpAsync has
				// stored one.
				String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/chatuser?username="+Utils.getStringPref(SignUpScreen.this,"userName");
				String response = ServiceDeligate.resendOTP(URL);
				parseResponse = ResponseParser.parseOTPResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) 
		{
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// A null map, for example after a network exception, closes the progress dialog
			// without telling the user anything.
			if(parseResponse!=null)
			{
				String status = parseResponse.get("Status");
				String statusCode = parseResponse.get("StatusCode");
				String s = parseResponse.get("AuthToken");
				String reason = parseResponse.get("Reason");
				System.out.println("status: "+status+"statusCode: "+statusCode+"reason: "+reason);
				// Only the Success/OK and Error/Error pairs show a dialog, and both show the
				// Reason text. Any other status pair ends silently.
				if(status.equals("Success")&& statusCode.equals("OK"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
					builder.setMessage(reason).setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}else if(status.equals("Error")&& statusCode.equals("Error"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SignUpScreen.this);
					builder.setMessage(reason).setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
						dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
			super.onPostExecute(aVoid);
		}
	}
}
