/*
 * Fragment screen that composes one message to the contacts passed in its arguments, optionally
 * with a photo from the gallery or camera and with a chosen expiry time. The send handler picks
 * one of three paths: with a photo, it stores pending messages per recipient and hands their ids
 * to an upload service; with text while connected, it calls the application object's createChat;
 * with text while offline, it writes the broadcast and one failed message per recipient straight
 * to the database. The picker and dialog callbacks set filePath, photoFile, isImageAttached and
 * expiryDate, and the send handler reads them. onAttach must run first because the host activity
 * is cast to OnFragmentCreated, and that callback is called after each send. Each send path ends
 * by replacing the fragment container with a ChatListFragment.
 */
package com.norrorel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;
import com.norrorel.services.SendImageService;
import com.norrorel.timepicker.MyTimePickerDialog;
import com.norrorel.timepicker.TimePicker;
import com.norrorel.utils.Constants;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ComposeGroupMesssage  extends Fragment implements DatePickerDialog.OnDateSetListener {
	OnFragmentCreated mCallback;
	private EditText composeText;
	private ImageView backButton;
	Button sendMessage;
	TextView expirytext;
	/**
	 * Created just before the camera app is launched and read back in onActivityResult for request
	 * code 106, where its path becomes filePath.
	 */
	File photoFile = null;
	/**
	 * Starts empty, gets a default from Utils in onCreateView, and is replaced by the date and
	 * time dialogs; every send path passes it along as the broadcast expiry.
	 */
	String expiryDate = "";
	/**
	 * Recipients from the arguments; every send path iterates it, and the offline and photo paths
	 * call size() on it directly.
	 */
	ArrayList<Contact> selectedList ;
	int groupID;
	String loggedInUserName;
	String groupName = "";
	private static final int SELECT_PICTURE = 1;
	ImageView capture_image,selectedImg;
	/**
	 * filePath is empty when no image is attached, and the delete dialog resets it to empty;
	 * jobberId is only ever cleared here.
	 */
	String filePath = "",jobberId ="";
	/**
	 * Chooses the photo path in the send handler; set after a successful pick or capture and
	 * cleared by the delete dialog.
	 */
	boolean isImageAttached = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle listBundle = getArguments();
		// getArguments() must return a bundle, and the list must be stored under this exact key by
		// whoever creates the fragment.
		selectedList = listBundle.getParcelableArrayList("selected_contacs");
		loggedInUserName = Utils.getStringPref(getActivity(),"userName");
		
		// With no contacts, groupName stays "" and groupID stays 0, since they are read only when
		// the list is non-empty.
		if(selectedList!=null && selectedList.size()>0){
			groupName = listBundle.getString("groupName");
			groupID = listBundle.getInt("groupId");
		}
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.composegroupmessage, container,
				false);

		expirytext = (TextView) view.findViewById(R.id.expirytext);
		// The default expiry comes from Utils and is shown in day-month-year form until the user
		// picks a date.
		expiryDate = Utils.utcTimeStampByExpiry(getActivity());
		expirytext.setText(Utils.getTimeInDDMMYY(expiryDate));
		composeText = (EditText) view.findViewById(R.id.composeText);
		composeText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard at once so the user can type without tapping the field.
		imm.showSoftInput(composeText, InputMethodManager.SHOW_FORCED);
		selectedImg = (ImageView) view.findViewById(R.id.selectedImg);
		sendMessage = (Button) view.findViewById(R.id.sendMessage);
		capture_image = (ImageView) view.findViewById(R.id.capture_image);
		capture_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog item index is matched against 0 for the gallery and 1 for the camera,
				// so the order of this string array matters.
				final CharSequence[] types = getActivity().getResources().getStringArray(R.array.attachtobroadcast);
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setItems(types, new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_PICK);
							// The result comes back to onActivityResult with request code
							// SELECT_PICTURE (1).
							startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
						
						} else if (which == 1) {
							Intent takePictureIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							if (takePictureIntent
									.resolveActivity(getActivity().getPackageManager()) != null) {
								try {
									// The file must exist before the camera starts so that its uri
									// can go in EXTRA_OUTPUT; if creation throws, photoFile keeps
									// its earlier value, and the camera starts only when that
									// value is non-null.
									photoFile = createImageFile();
								} catch (IOException ex) {
									ex.printStackTrace();
								}
								if (photoFile != null) {
									takePictureIntent.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(photoFile));
									// 106 is the request code that onActivityResult checks to
									// treat the result as a camera capture.
									startActivityForResult(takePictureIntent,
											106);
								}
							}
						}
						
					}
				});
            	builder.create();
            	builder.show();
			}
		});
	
		composeText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text still shows the button; the click handler trims the text
				// and shows the "Enter text" dialog in that case.
				if (s.toString().length() > 0) {
					sendMessage.setVisibility(Button.VISIBLE);
				} else {
					sendMessage.setVisibility(Button.GONE);
				}
			}

		});
		
		sendMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				String broadCastText = composeText.getText().toString().trim();
				if(!broadCastText.equalsIgnoreCase("")){
					
					// A photo takes the upload path offline too: its messages wait as pending (failed
					// at the next start) instead of the text going alone and the photo being lost.
					if(Utils.isConnected(getActivity()) || isImageAttached){
						sendMessage.setVisibility(Button.GONE);
					if(isImageAttached){
						
						// Message type 1 is passed for the photo; the returned comma-joined
						// message ids tell the upload service which stored rows belong to this
						// file.
						String messageIds = saveFileBroadcast(filePath,1,broadCastText,String.valueOf(groupID),groupName);
						System.out.println("messageIds ((((( "+messageIds+" filePath *** : "+filePath);
						Intent imageSendIntent = new Intent(getActivity(),SendImageService.class);
						imageSendIntent.putExtra("filePath", filePath);
						// The service reads the sender under the extra key "jobberId", but the
						// value sent is the logged-in user name.
						imageSendIntent.putExtra("jobberId", loggedInUserName);
						imageSendIntent.putExtra("messageIds", messageIds);
						getActivity().startService(imageSendIntent);
						
						hideKeyboard();
						
						getFragmentManager().beginTransaction()
						.replace(R.id.fragmentContainer, new ChatListFragment()).addToBackStack(null)
						.commit();
						
						// Notifies the host activity with 1 once the chat list has replaced this
						// screen; the other two send paths make the same call.
						mCallback.onFragmentAttached(1);
					}else{
						
						
						Utils.hideSoftKeyBoard(getActivity(),composeText);
						// The connected text path passes true as the fifth argument, while
						// sendMessage passes false for the same position.
						LeoForceApplication.getAppContxt().createChat(broadCastText,selectedList,getActivity(), expiryDate, true, groupID, groupName);
						hideKeyboard();
						
						
						getFragmentManager().beginTransaction()
						.replace(R.id.fragmentContainer, new ChatListFragment()).addToBackStack(null)
						.commit();
						
						mCallback.onFragmentAttached(1);
					
						
					   }
					
					}else{
						// Offline, text only: store the broadcast locally with its messages marked as failed
						String timeStamp = String.valueOf(new Date().getTime());
						// All rows of one send share this millisecond timestamp: the broadcast id
						// is user_timestamp and each message id is number_MSG_timestamp.
						String broadCastId = loggedInUserName+"_"+timeStamp;
						String lastUpdated = Utils.utcTimeStamp();
						String colorCodes = "";
						String broadcastReceivers = "";
						String isReplyAll;
						// Reply-all is the string "true" only with two or more recipients; one
						// recipient gives "false".
						if(selectedList.size() > 1)
							isReplyAll = "true";
						else
							isReplyAll = "false";
						DatabaseBrodcatMessageManager databaseBrodcatMessageManager = Utils.getBroadcastMessageManager(getActivity());
					        for(int i=0;i<selectedList.size();i++)
					        {
					        	// Math.random() is below 1, so the product is below 8 and the cast
					        	// truncates it to an index from 0 to 7 for Utils.getColor.
					        	int random = (int)(Math.random() * 8 + 0);
					        	int colorCode = Utils.getColor(random);
					        	
					        	String recipNum = selectedList.get(i).contactMobileNumber;
					        	// Only the last 10 characters of a longer number are kept, so
					        	// "+91 98xxxxxxxx"-style prefixes are dropped; a shorter one stays
					        	// whole.
					        	if (recipNum.length() > 10) recipNum = recipNum.substring(recipNum.length() - 10);
					        
					        	// Receivers and colours are joined with ":" in list order, so
					        	// position k in each string belongs to the same recipient; two
					        	// recipients give "n1:n2" and "c1:c2".
					        	if(i == 0) 
					        {	
					            colorCodes  = String.valueOf(colorCode);
					            broadcastReceivers = broadcastReceivers+recipNum;
					        }
					        else
					         {
					            broadcastReceivers = broadcastReceivers+":"+recipNum;
					            colorCodes = colorCodes+":"+String.valueOf(colorCode);
					        }
					        	String broadCastMessageId = recipNum+"_MSG_"+timeStamp;
					        	BroadcastMessage broadcastMsg = new BroadcastMessage(broadCastId, "0", "true", isReplyAll, "", lastUpdated, loggedInUserName, broadCastMessageId, recipNum, loggedInUserName, broadCastText);
					        	// Each row is stored as MSG_FAILED right away, since nothing is
					        	// sent on this path.
					        	broadcastMsg.setSentStatus("MSG_FAILED");
					        	int isAdded = databaseBrodcatMessageManager.addMessage(broadcastMsg);
					        	System.out.println("isAdded  BroadcastMessage**** " + isAdded);
					        }
					        // The broadcast row gets "0" and "" in the places where
					        // saveFileBroadcast passes the group id and name, and the text again
					        // as the last argument, where the photo path passes "Photo".
					        Broadcast broadCast = new Broadcast(broadCastId, null, expiryDate,colorCodes, broadcastReceivers, loggedInUserName, loggedInUserName, broadCastText,"0","",Utils.utcTimeStamp(),broadCastText);

							DatabaseBroadcastManager databaseBrodcatManager = Utils.getBroadcastManager(getActivity());
							int isAdded = databaseBrodcatManager.addBroadcast(broadCast);
							System.out.println("isAdded Broadcast **** " + isAdded);
							
							hideKeyboard();
							
							final ChatListFragment fragment = new ChatListFragment();
							Bundle bundle = new Bundle();
							// Only this offline path gives the chat list a "from" argument, with
							// the value "NewBroadcast".
							bundle.putString("from", "NewBroadcast");
							fragment.setArguments(bundle);
							getFragmentManager().beginTransaction()
									.replace(R.id.fragmentContainer, fragment).addToBackStack(null)
									.commit();

							mCallback.onFragmentAttached(1);

					}
				  }else{
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
						builder1.setMessage("Enter text")
						        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int id) {
						                	dialog.dismiss();
						                }
						         });
						AlertDialog alert11 = builder1.create();
						alert11.show();
					}
				
			}
		});
		
		LinearLayout datePickerLayout = (LinearLayout) view.findViewById(R.id.datePickerLayout);
		  datePickerLayout.setOnClickListener(new View.OnClickListener() {
	         
			@Override
			public void onClick(View arg0) {
				 Calendar c = Calendar.getInstance();
			        int year = c.get(Calendar.YEAR);
			        int month = c.get(Calendar.MONTH);
			        int day = c.get(Calendar.DATE);

			        DatePickerDialog dpd = new DatePickerDialog(getActivity(), ComposeGroupMesssage.this, year, month, day);
			        dpd.show();
				
			}
		});
	    
		return view;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// createTempFile adds a unique number between this prefix and ".jpg", so two captures in
		// the same second still get different files.
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(Constants.pathToBUISent);
		if (!storageDir.exists()) {
			// The mkdirs result is not checked; if the folder is still missing, createTempFile
			// throws IOException, which the caller catches.
			storageDir.mkdirs();
		}
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		return image;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		System.out.println("requestCode "+requestCode+" resultCode"+resultCode);
		if(requestCode == 106 && resultCode == Activity.RESULT_OK) {
			// This relies on photoFile having been set in this same fragment instance before the
			// camera was launched.
			filePath = photoFile.getAbsolutePath();
			
			Bitmap bitmap = getScaledBitmap();
			System.out.println("bitmap &&&&&&&&& "+bitmap);
			selectedImg.setVisibility(ImageView.VISIBLE);
			selectedImg.setImageBitmap(bitmap);
			isImageAttached = true;
			// A long press on the preview offers to remove the attachment; returning false leaves
			// the event unconsumed.
			selectedImg.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					createDeleteImageDialog();
					return false;
				}
			});
			
		} else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK
				&& data.getData() != null) {
			if (data == null) {
				return;
			}
			Uri uri = data.getData();
			System.out.println("uri path ***" + uri.getPath());
			String[] projection = { MediaStore.Images.Media.DATA };
			
			// The picked uri is queried for the MediaStore DATA column to turn a content uri into
			// a file path that File and ExifInterface can open.
			Cursor cursor = getActivity().getContentResolver().query(uri,
					projection, null, null, null);
			filePath = null;
			if (cursor != null) {
				// Only the first row of the query result is read for the file path; with no row
				// or no path column the uri's own path is taken, as with no cursor.
				int columnIndex = cursor
						.getColumnIndex(projection[0]);
				if (cursor.moveToFirst() && columnIndex >= 0)
					filePath = cursor.getString(columnIndex);
				System.out.println("uri path ***" + filePath);
				cursor.close();
			}
			// When the query gives no path, the uri's own path is used, which for a file uri is
			// the file path itself.
			if (filePath == null)
				filePath = uri.getPath();
			
			// getScaledBitmap returns null when no file exists at filePath, and then the preview
			// shows no image.
			Bitmap bitmap = getScaledBitmap();
			
			selectedImg.setVisibility(ImageView.VISIBLE);
			selectedImg.setImageBitmap(bitmap);
			isImageAttached = true;
			selectedImg.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					createDeleteImageDialog();
					return false;
				}
			});
		
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException when the host activity does not implement
		// OnFragmentCreated.
		mCallback = (OnFragmentCreated) activity;
		super.onAttach(activity);
	}
	
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token of composeText identifies the window whose keyboard is closed, so the
		// view must still be attached.
		imm.hideSoftInputFromWindow(composeText.getWindowToken(), 0);
	}

	@Override
	public void onDateSet(final DatePicker arg0, final int year, final int month, final int day) {
		
		 Calendar c = Calendar.getInstance();
		    int hour = c.get(Calendar.HOUR_OF_DAY);
		    int minute = c.get(Calendar.MINUTE);
		    int sec = c.get(Calendar.SECOND);
		    
		    Calendar now = Calendar.getInstance();
		    MyTimePickerDialog mTimePicker =new MyTimePickerDialog(getActivity(), new MyTimePickerDialog.OnTimeSetListener(){		    	
		        @Override
		        public void onTimeSet(TimePicker view, int hourOfDay, int minute,int seconds) {
		        	// DatePicker months start at 0, hence month+1, and no field is zero-padded:
		        	// month 0, day 5 at 9:07:03 gives "-1-5T9:7:3" after the year, which the
		        	// lenient parser below still accepts.
		        	expiryDate = year+"-"+(month+1)+"-"+day+"T"+hourOfDay+":"+minute+":"+seconds;
		        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		        	try {
						Date date = formatter.parse(expiryDate);
						Date currentDate = Calendar.getInstance().getTime();
						String currentDate1 = formatter.format(currentDate);
						// Formatting and parsing the current time with the same second-level
						// pattern drops its milliseconds, so both dates are compared to the
						// second.
						currentDate = formatter.parse(currentDate1);
						
						// A time in the past is clamped to now; either way expiryDate is rewritten
						// with a zone offset and the label is refreshed.
						if(date.before(currentDate)){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
							expiryDate = sdf.format(currentDate);
							expirytext.setText(Utils.getCurrentTime(currentDate));
						}else{
							SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
							expiryDate = sdf1.format(date);
							expirytext.setText(Utils.getCurrentTime(date));
						}
		        	} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		    }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),now.get(Calendar.SECOND), false);
		    mTimePicker.show();
	}
	
	
	/**
	 * Loads the image at filePath through Utils.getScaledBitmap, passing the file size in KB, then
	 * rotates it to match its EXIF orientation; other orientation values leave it unchanged.
	 */
	public Bitmap getScaledBitmap(){
		File file = null;
		Bitmap scaledBitmapImage = null;
		
		String name = filePath.substring(filePath.lastIndexOf('/') + 1);
		file = new File(filePath);

		try {
			if (file.exists()) {
				System.out.println("file.exists() **");
				// Integer division gives whole kilobytes: a 2,560,000-byte file gives 2500.
				long length = file.length() / 1024;
				scaledBitmapImage = Utils.getScaledBitmap(
						file.getAbsolutePath(), length);
				System.out.println("scaledBitmapImage ***** "+scaledBitmapImage);
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				System.out.println("image orientation **"+orientation);
				
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					System.out.println("in if **"+orientation);
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					// createBitmap with a rotation matrix returns a new rotated bitmap, so width
					// and height swap for 90 and 270 degrees.
					scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(),
							matrix, true); 
				}else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					Matrix matrix = new Matrix();
					matrix.postRotate(270);
					scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(),
							matrix, true); 
				}else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					Matrix matrix = new Matrix();
					matrix.postRotate(180);
					scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(),
					matrix, true);
				}
			}
			
			
		} catch (Exception e) {
			// Any failure is only printed, and the method returns whatever bitmap it had built so
			// far, which is null if scaling did not finish.
			e.printStackTrace();
		}
		return scaledBitmapImage;
		
	}
	
	private void createDeleteImageDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.delete_img_newbroadcast);
		builder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming hides the preview and clears the path and flag, so the next
						// send takes a text path; Cancel changes nothing.
						isImageAttached = false;
						selectedImg.setVisibility(ImageView.GONE);
						filePath = "";
						jobberId = "";
					}
				});
		builder.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create();
		builder.show();
	}
	
	
	/**
	 * Builds one Broadcast for the whole recipient list, then prepares one message string per
	 * recipient through Utils and saves each as pending. It returns their ids joined by commas,
	 * for example "n1_MSG_t,n2_MSG_t", or "" for an empty list.
	 */
	private String saveFileBroadcast(String photoPath,int messageType,String message,String groupId,String groupName) {
		System.out.println("listOfContacts "+selectedList.size());
		String broadcastMsgIdS = "";
		

		Date date = new Date();
		String timeStamp = String.valueOf(date.getTime());
		// The sender is read from the same "userName" preference that filled loggedInUserName in
		// onCreate.
		String messageFrom = Utils.getStringPref(getActivity(), "userName");
		String broadCastId = messageFrom+"_"+timeStamp;
		
		String colorCodes = "";
		String broadcastReceivers = "";
		for (int i = 0; i < selectedList.size(); i++) {
			int random = (int)( Math.random() * 8 + 0);
        	int colorCode = Utils.getColor(random);	        
        	String recipNum = selectedList.get(i).contactMobileNumber;
        	if (recipNum.length() > 10) recipNum = recipNum.substring(recipNum.length() - 10);
			if (i == 0) {
				colorCodes = String.valueOf(colorCode);
				broadcastReceivers = broadcastReceivers + recipNum;
			} else {
				broadcastReceivers = broadcastReceivers + ":" + recipNum;
				colorCodes = colorCodes+":"+String.valueOf(colorCode);
			}
		}
		String isReplyAll = "false";
		if (selectedList.size() > 1)
			isReplyAll = "true";
		
		// The timestamp is the epoch-millisecond string, unlike the UTC stamp used on the offline
		// path; "Photo" is passed as the last argument.
		Broadcast broadcast = new Broadcast(broadCastId, null, expiryDate,colorCodes, broadcastReceivers, messageFrom, messageFrom, message, groupId,groupName,timeStamp,"Photo");
		
		System.out.println("broadcast send user ID*** "+broadcast.getSenderUserId());
		for (int i = 0; i < selectedList.size(); i++) {

			try {
				 
				// The message id below is built from the full contact number, while toUser holds
				// at most its last 10 characters.
				String toUser = selectedList.get(i).getContactMobileNumber();
				
				if (toUser.length() > 10) toUser = toUser.substring(toUser.length() - 10);
				String broadCastMessageId = selectedList.get(i).getContactMobileNumber() + "_MSG_" + timeStamp;
				
				String broadcastMsg = Utils.prepareFileSendBroadcastForTemp("",broadcast, loggedInUserName, toUser, isReplyAll, messageType, photoPath, broadCastMessageId);
				
				System.out.println("broadcastMsg 1111111111111"+broadcastMsg);
				// Ids keep list order; a recipient whose step throws is left out of both the id
				// string and the database.
				if (broadcastMsgIdS.equalsIgnoreCase(""))
					broadcastMsgIdS = broadCastMessageId;
				else
					broadcastMsgIdS = broadcastMsgIdS + "," + broadCastMessageId;
				 System.out.println("broadcastMsgIdS ***" + broadcastMsgIdS);	
				saveFileIndividualBroadcastMsgToDB(broadcastMsg, messageType, "");

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Error Delivering block" + e.getMessage());
				
			}
		}
		// Observers hear "UPDATE_CHAT_INFO" once, after every recipient's row has been written.
		LeoForceApplication.getAppContxt().notifyObservers("UPDATE_CHAT_INFO");
		return broadcastMsgIdS;

	}
	
	
	/**
	 * Parses the prepared string back into a Broadcast, saves its first message as MSG_PENDING,
	 * and inserts the broadcast row only when no row with its id exists yet.
	 */
	private void saveFileIndividualBroadcastMsgToDB(String broadCastToSave,int messageType,String planeMsg) {
		try {
					Broadcast broadcast = Utils.parseBroadCast(broadCastToSave, planeMsg);
					BroadcastMessage msg = broadcast.getBroadcastList().get(0);
					msg.setSentStatus("MSG_PENDING");
					DatabaseBrodcatMessageManager databaseBrodcatMessageManager = Utils.getBroadcastMessageManager(getActivity());
					databaseBrodcatMessageManager.addMessage(msg);
					
					// Store the broadcast itself only if it is not in the database yet
					DatabaseBroadcastManager databaseBrodcatManager = Utils.getBroadcastManager(getActivity());
					List<Broadcast> broadcastList = databaseBrodcatManager.getBroadcastById(broadcast.getId());
					List<Broadcast> broadcasttoSet;
					// The first recipient of a send inserts the shared broadcast row, and later
					// recipients find it and skip it; a null lookup result also skips the insert.
					if(broadcastList!=null && broadcastList.size()==0){
						databaseBrodcatManager.addBroadcast(broadcast);
						broadcasttoSet = new ArrayList<>();
						broadcasttoSet.add(broadcast);
						LeoForceApplication.getAppContxt();
						// The data controller receives a one-item list only when the broadcast row
						// was newly inserted.
						LeoForceApplication.getDataController().setBroadCastData(broadcasttoSet);
					}
					
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	}
	
	/**
	 * Sends the composed message, reconnecting on a background thread first if the connection is down.
	 */
	public void sendChatToRecipients()
	{
		// With no connection object, nothing is sent and the screen stays open.
		if(LeoForceApplication.connecton != null)
		{
			if(!LeoForceApplication.connecton.isConnected())
			{
				 // Reconnection blocks, so it runs off the UI thread and sendMessage is posted
				 // to the UI thread only after it returns.
				 Thread thread = new Thread() {

					@Override
					public void run() {	
						try {
							// The stored credentials are read on the worker thread and passed to
							// the blocking reconnect.
							String uName = Utils.getStringPref(getActivity(), "userName");
							String upass = Utils.getStringPref(getActivity(), "userPassword");
							LeoForceApplication.getAppContxt().makeConnectionAvailable(uName, upass);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sendMessage();
								}
							});
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
			}
			else
			{
				sendMessage();
			}
		}
	}
	
	/**
	 * Sends the trimmed text through createChat with false as the fifth argument, then closes the
	 * keyboard and opens the chat list as the click handler does.
	 */
	public void sendMessage() {
		
		LeoForceApplication.getAppContxt().createChat(composeText.getText().toString().trim(),selectedList,getActivity(), expiryDate, false, groupID, groupName);
		
		hideKeyboard();	
	    
	    getFragmentManager().beginTransaction()
		.replace(R.id.fragmentContainer, new ChatListFragment()).addToBackStack(null)
		.commit();
	    
		mCallback.onFragmentAttached(1);
	}
}
