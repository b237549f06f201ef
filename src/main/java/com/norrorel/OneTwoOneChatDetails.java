/*
 * Shows one broadcast conversation and lets the user reply with text, photos, videos and voice
 * notes, and react with like, dislike or consider. onCreateView reads the broadcast id argument,
 * finds the broadcast in the app's data controller, loads its messages from the local database and
 * picks one of three modes stored in messageType: a plain thread, a reply-all summary with one row
 * per receiver, or a thread with a single receiver. The application calls update with
 * "UPDATE_CHAT_INFO" to redraw whichever mode is active. Attachments pass through a chain of
 * activity results: pick or capture, preview in ShowImagesAttached, then save pending rows and
 * hand the file to a send service or to the upload task.
 */
package com.norrorel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrorel.adapters.OnetoOneListAdapter;
import com.norrorel.adapters.ReplyAllListAdapter;
import com.norrorel.db.DatabaseBroadcastLikeManager;
import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;
import com.norrorel.model.LikeModel;
import com.norrorel.model.ReplyAllModel;
import com.norrorel.services.SendImageService;
import com.norrorel.services.SendVideoService;
import com.norrorel.utils.Constants;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.json.JSONObject;

/**
 * Added as an observer of the application object in onAttach and removed in onDetach, so update
 * only reaches this fragment while it is attached.
 */
public class OneTwoOneChatDetails extends Fragment implements AppObserver
{
	ListView detailsList, replyAllList;
	EditText composeMessage;
	ImageView composeButton;
	LinearLayout relativeLayout;
	TextView headerName;
	private LinearLayout bottomLayout;
	Broadcast broadcast;
	/**
	 * Scratch copy of the data controller's broadcast list; findObjectByBroadCastId clears and
	 * refills it on every lookup.
	 */
	List<Broadcast> list=new ArrayList<Broadcast>();
	private Observable observable = null;
       public LeoForceApplication mApp = null;
	OnetoOneListAdapter adapter;
	/**
	 * Set by updateDetails, the reply-all link and reply-all row taps; getRecipients and update
	 * both branch on it, so it must match the visible list before anything is sent.
	 */
	int messageType=0; //1 for Broadcast, 2 for ReplyAll, 3 for OneToOneChat
	  private boolean isReceiverRegistered;
	/**
	 * The one number a mode 3 thread talks with; set by getReplyAllList or by tapping a reply-all
	 * row, and used as the only recipient in that mode.
	 */
	String contactOfMessageList="";
	TextView isReplyAllTextView;
	/**
	 * Raw number behind the header, which may show a contact name instead; the header tap needs it
	 * to open ContactInfo.
	 */
	String headerDisplayContact = "";
	OnFragmentCreated mCallback;
	 /**
	  * Backing list of OnetoOneListAdapter; it is always cleared and refilled in place, so an
	  * existing adapter picks up changes through notifyDataSetChanged.
	  */
	 List<BroadcastMessage> OneToOneList=new ArrayList<BroadcastMessage>();
	String broadcastId ="";
	private ImageView like, dislike, consider, composeAudio,attachFile;
	/**
	 * Maps numbers to display names from the contacts data; stays null when no contacts are
	 * loaded, and is reloaded after a contact is added.
	 */
	private HashMap<String, String> hashNames = null;
	private View recordPanel  ;
	private View slideText;
	private TextView recordTimeText;
	private MediaRecorder mRecorder;
	private Timer timer;
	private float startedDraggingX = -1;
	/**
	 * dp multiplies by 1 and rounds up, so this holds 80.
	 */
	private float distCanMove = dp(80);
	/**
	 * MyTimerTask computes elapsed time as uptime minus startTime and shows timeSwapBuff plus that
	 * elapsed time.
	 */
	private long startTime = 0L;
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	private Boolean isRecordCancel= null;
	/**
	 * Set when an audio result arrives; SendVoiceFileAsynch reads this field, not its argument, to
	 * find the file it uploads.
	 */
	private String pathToStoreRecord = ""; 
	/**
	 * Output location given to the video camera; the CAMERAVEDIOREQUESTCODE result reads it from
	 * here instead of from the returned intent.
	 */
	private Uri fileUri = null;
	 /**
	  * Temporary file handed to the photo camera and read back on the REQUESTIMAGECAPTURE result.
	  */
	 File photoFile = null;
	 private DatabaseBrodcatMessageManager databaseBrodcatMessageManager;
	   private DatabaseBroadcastManager databaseBrodcatManager;
	   /**
	    * Local receiver for "FILE_SEND_COMPLETE"; as written it only logs.
	    */
	   private BroadcastReceiver mFileSentBroadcast = null;
	private String loggedInUserName ="";
	
	/**
	 * Request code for the add-contact screen; its result triggers a contact re-sync whatever the
	 * result code is.
	 */
	private final static int ADD_CONTACT = 100;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Names are loaded before any view exists so the header lookups during onCreateView can
		// use them.
		if(LeoForceApplication.getDataController().getContactsDTO() != null){
			hashNames = LeoForceApplication.getDataController().getContactsDTO().getHasgNames();
		}
		// Resize mode shrinks the window when the keyboard opens, which keeps the compose bar
		// visible.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		     databaseBrodcatMessageManager = Utils.getBroadcastMessageManager(getActivity());
		    databaseBrodcatManager = Utils.getBroadcastManager(getActivity());
		    mFileSentBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					System.out.println("Local Broadcast receiver called mFileSentBroadcast ");
				}
			};
			// Registered here and again in onResume; the isReceiverRegistered flag keeps this to
			// one registration.
			registerFileSendReceiver();
		super.onCreate(savedInstanceState);
	}
	/**
	 * The flag pairs with onDestroy, which unregisters the receiver and clears it so a later call
	 * can register again.
	 */
	public void registerFileSendReceiver(){
        if(!isReceiverRegistered){
        	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileSentBroadcast, new IntentFilter("FILE_SEND_COMPLETE"));
        	isReceiverRegistered = true;
        }
    }
	/**
	 * When state is being restored and the contacts data is missing, the user is sent to
	 * HomeScreen and this activity is finished.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			if(LeoForceApplication.getDataController().getContactsDTO() == null){
				Intent intent = new Intent(getActivity(), HomeScreen.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no broadcast data loaded, the activity is replaced by SplashScreen.
		if(LeoForceApplication.getDataController().getBroadcastDTO() == null){
			Intent i = new Intent(getActivity(), SplashScreen.class);
			startActivity(i);
			getActivity().finish();
		}
		
		if (getActivity() != null) {
			// Read once here; every later comparison with sender ids uses this value,
			// case-insensitively.
			loggedInUserName = Utils.getStringPref(getActivity(), "userName");
		}
		
		View view = inflater.inflate(R.layout.onetoonechatdetails, container, false);
		detailsList = (ListView) view.findViewById(R.id.chatDetailList);
		replyAllList=(ListView) view.findViewById(R.id.replyAllList);
		isReplyAllTextView=(TextView) view.findViewById(R.id.replyAll);
		bottomLayout=(LinearLayout) view.findViewById(R.id.bottomLayout);
		attachFile=(ImageView) view.findViewById(R.id.attachFile);
		relativeLayout = (LinearLayout) view.findViewById(R.id.likeLinear);
		like = (ImageView) view.findViewById(R.id.likeImage);
		dislike = (ImageView) view.findViewById(R.id.disLikeImage);
		consider = (ImageView) view.findViewById(R.id.considerImage);
		
		recordPanel = view.findViewById(R.id.record_panel);
		recordTimeText = (TextView) view.findViewById(R.id.recording_time_text);
		slideText = view.findViewById(R.id.slideText);
		composeAudio = (ImageView) view.findViewById(R.id.composeAudio);
		 TextView slideToCancelTextView = (TextView) view.findViewById(R.id.slideToCancelTextView);
		 slideToCancelTextView.setText("Slide to cancel");
		
		// All three reaction buttons go to likeBroadcast, which tells them apart by view id.
		like.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				likeBroadcast(v);

			}
		});
		dislike.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				likeBroadcast(v);

			}
		});
		consider.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				likeBroadcast(v);

			}
		});
		attachFile.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				CharSequence plusItems[];
				
				// The broadcast's sender gets filesharingtypes and everyone else gets
				// filesharingtypeswithlike; in both lists only indexes 0, 1 and 2 are handled
				// below, so any other choice does nothing.
				if (loggedInUserName.equalsIgnoreCase(broadcast.getSenderUserId())) {
					plusItems = getActivity().getResources().getStringArray(R.array.filesharingtypes);
				}else {
					plusItems = getActivity().getResources().getStringArray(R.array.filesharingtypeswithlike);
				}
				  
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setItems(plusItems, new DialogInterface.OnClickListener() {
		        
		            public void onClick(DialogInterface dialog, int which) {
		            	System.out.println(" which ***" + which);
		            	// A picked item comes back as SELECT_PICTURE and is routed by the MIME
		            	// type guessed from its file path.
		            	if (which == 0) {
		            		Intent intent = new Intent();
		                    intent.setType("image/*, video/*");
		                    intent.setAction(Intent.ACTION_PICK);
		                    startActivityForResult(Intent.createChooser(intent,
		                            "Select Picture"), SELECT_PICTURE);
							dialog.dismiss();
						} else if (which == 1) {
							System.out.println("user selected video recording  ******");
							Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							
							// Kept in a field for the result step; getOutputMediaFileUri only
							// builds a file for type 2, named VID_ plus a timestamp with the .mp4
							// extension.
							fileUri = getOutputMediaFileUri(2, getActivity());
							System.out.println("fileUri ******"+fileUri.getPath());
						    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						    // Quality 0 asks the camera for its low-quality setting.
						    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						    startActivityForResult(intent, CAMERAVEDIOREQUESTCODE);
							dialog.dismiss();
						}else if(which == 2){
							// The camera opens only when some activity can take the intent and the
							// temporary file was created; otherwise the tap does nothing.
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						    
						        try {
						        	photoFile = createImageFile();
						        } catch (IOException ex) {
						            ex.printStackTrace();
						        }
							        if (photoFile != null) {
								        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								                Uri.fromFile(photoFile));
								        startActivityForResult(takePictureIntent, REQUESTIMAGECAPTURE);
							        }
						    }
						}
		            }
		        });
		        builder.create();
		        builder.show();
			
			}
		});
		
		composeAudio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// AudioCapture returns a fileName; onActivityResult turns it into a path under the
				// voice folder.
				Intent i = new Intent(getActivity(), AudioCapture.class);
		    		
		    		startActivityForResult(i, SHOWATTACHED_AUDIO_REQUESTCODE);
			}
		});
		

		
		
		headerName = (TextView) view.findViewById(R.id.userName);
		headerName.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				// A header made of digits only means no name was found, so the tap offers to add
				// the number as a contact; a number shown with a leading + fails the pattern and
				// goes to the other branch.
				String headerNameTxt = headerName.getText().toString().trim();
				
				if (headerNameTxt.matches("[0-9]+")) {
					
					 Intent intent = new Intent(Intent.ACTION_INSERT);
					    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					    intent.putExtra(ContactsContract.Intents.Insert.PHONE, headerNameTxt);
					    startActivityForResult(intent, ADD_CONTACT);
				}else {
					// ContactInfo opens only when both the shown name and the raw number are
					// non-empty.
					if (!(headerNameTxt.equalsIgnoreCase("")) && !(headerDisplayContact.equalsIgnoreCase(""))) {
						Intent newIntent = new Intent(getActivity(), ContactInfo.class);
						newIntent.putExtra("name", headerNameTxt);
						newIntent.putExtra("number", headerDisplayContact);
						startActivity(newIntent);
					}
					System.out.println("name and number: "+headerNameTxt+" "+ headerDisplayContact);
				}
			}
		});
		
		
		
		// The caller must supply the "broadCastId" argument; without arguments getArguments
		// returns null.
		broadcastId=this.getArguments().getString("broadCastId");
		if (getActivity() != null) {
			// Stores 0 under the broadcast id; update repeats this on every notification while the
			// screen is open.
			Utils.saveIntPref(getActivity(), broadcastId, 0);
		}
		DatabaseBroadcastLikeManager databaseBroadcastLikeManager = Utils.getLikeManager(getActivity());
		// Restores a stored reaction by setting only the matching icon; the other two keep their
		// layout defaults.
		LikeModel likeModel =  databaseBroadcastLikeManager.isLikeExist(broadcastId, loggedInUserName);
		if (likeModel != null) {
			if (likeModel.getLikeType() == 1) {
				like.setBackgroundResource(R.drawable.liked);
			}else if (likeModel.getLikeType() == 2) {
				dislike.setBackgroundResource(R.drawable.disliked);
			}else if (likeModel.getLikeType() == 3) {
				consider.setBackgroundResource(R.drawable.concidered);
			}
		}
		// Runs before composeMessage is looked up; only the scroll listeners use that field, and
		// they read it when a scroll happens.
		updateDetails(broadcastId);

		// Switching to the reply-all summary hides this link; it shows again when a single thread
		// is opened.
		isReplyAllTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				messageType=2;
				displayReplyAll();
				isReplyAllTextView.setVisibility(View.GONE);
			}
		});
		composeMessage = (EditText) view.findViewById(R.id.composeMessage);
		Typeface thinfont = Typeface.createFromAsset(getActivity().getAssets(), "aileron-regular.otf");
		composeMessage.setTypeface(thinfont);
		composeButton = (ImageView) view.findViewById(R.id.composeButton);


		composeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The field is cleared before sending so a second tap cannot resend it, and blank
				// input is dropped after trimming.
				final String message = composeMessage.getText().toString().trim();
				composeMessage.setText("");
				if (!message.equalsIgnoreCase("")) {
					// Recipients are taken on the UI thread at tap time, so a later mode change
					// cannot alter who the background send addresses.
					final List<String> recepients = getRecipients();
					if (Utils.isConnected(getActivity())) {
						System.out.println("isConnected ***"); 
						// Three outcomes: with a connected, authenticated session the chat is sent
						// now; with a session object that is down, a background thread reconnects
						// and then sends; with no session or no network the message is stored as
						// pending.
						if (LeoForceApplication.connecton != null)
						{
							if (LeoForceApplication.connecton.isConnected() && LeoForceApplication.connecton.isAuthenticated()) {
								LeoForceApplication.getAppContxt().createChatToSend(message, recepients, broadcast, getActivity(), 0, "");
							}else{
								// Reconnect in the background before sending
								Thread thread = new Thread(){
									@Override
									public void run(){
										try {
											// Credentials come from preferences so the session can
											// be rebuilt off the UI thread.
											String uName = Utils.getStringPref(getActivity(), "userName");
											String upass = Utils.getStringPref(getActivity(), "userPassword");
											LeoForceApplication.getAppContxt().makeConnectionAvailable(uName, upass);
											LeoForceApplication.getAppContxt().createChatToSend(message, recepients, broadcast, getActivity(), 0, "");
										} catch (Exception e) {
											e.printStackTrace();
											// Nothing went out: kept as failed, as offline, for SendFailedMessages
											Utils.saveBroadcastAsPending(message, recepients, broadcast, LeoForceApplication.getContext());
										}
									}
								};
								thread.start();
								
							}
						}else {
							// No XMPP connection yet: kept as failed, as offline, for SendFailedMessages
							Utils.saveBroadcastAsPending(message, recepients, broadcast, getActivity());
						}
					}else {
						System.out.println("saveBroadcastAsPending ***"); 
						 Utils.saveBroadcastAsPending(message, recepients, broadcast, getActivity());
					}
				
				}
			}
		});
		return view;
	
	}
	/**
	 * Chooses recipients from the visible list and the mode together. With receivers
	 * "111:222:333", mode 2 yields all three; in mode 1 the sender gets all three while anyone
	 * else gets only the sender id; mode 3 yields contactOfMessageList. A mismatch, such as the
	 * reply-all list visible in mode 3, yields an empty list.
	 */
	public List<String> getRecipients(){
		List<String> recepients = new ArrayList<String>();
		if (detailsList.getVisibility() == View.VISIBLE && (messageType == 3)) {
			recepients.add(contactOfMessageList);
		}else if (replyAllList.getVisibility() == View.VISIBLE && (messageType == 2)) {
			// Receivers are stored as one colon-separated string.
			String[] list = broadcast.getReceivers().split(":");
			for (int i = 0; i < list.length; i++) {
				recepients.add(list[i]);
			}
			
			
		}else if (detailsList.getVisibility() == View.VISIBLE && (messageType == 1)) {
			String messageFrom = loggedInUserName;
			if (messageFrom.equalsIgnoreCase(broadcast.getSenderUserId())) {
				String[] list = broadcast.getReceivers().split(":");
				for (int i = 0; i < list.length; i++) {
					recepients.add(list[i]);
				}
			}else {
				recepients.add(broadcast.getSenderUserId());
			}
		}
		return recepients;
	}
	
	/**
	 * Each request code marks one step of the attach chain; preview screens return RESULT_OK with
	 * the final filePath and jobberId.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SHOWATTACHED_AUDIO_REQUESTCODE = 104;
	private static final int SHOWIMAGESATTACHEDREQUESTCODE = 101;
	private static final int SHOWVIDEOATTACHEDREQUEST = 103;
	private static final int SHOWCAMERAIMAGEATTACHEDREQUEST = 107;
	private static final int SELECTVIDEOPICKER = 105;
	private static final int CAMERAVEDIOREQUESTCODE = 102;
	private static final int REQUESTIMAGECAPTURE = 106;
	/**
	 * Returns the DATA column of the first row for the Uri; getColumnIndexOrThrow throws when that
	 * column is absent.
	 */
	private String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("requestCode**"+requestCode+" resultCode** "+resultCode);
		// GetContactType re-syncs contacts with the server so a newly added name can replace the
		// raw number in the header.
		if (requestCode == ADD_CONTACT) {
			GetContactType getContactType = new GetContactType();
  		  getContactType.execute();
		}else if ((requestCode == SELECT_PICTURE) && (resultCode == Activity.RESULT_OK) && (data.getData() != null)) {
			  if(null == data) return;
			
			 Uri uri = data.getData();
			 System.out.println("uri path ***"+uri.getPath());
			 String filePath = "";
			 String[] projection = { MediaStore.MediaColumns.DATA };
			 // The file path is read from the DATA column; when the resolver returns no cursor the
			 // Uri's own path is used.
			 Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
			 if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(projection[0]);
					// No row or no path column: no path
					if (cursor.moveToFirst() && columnIndex >= 0)
						filePath = cursor.getString(columnIndex);
					 System.out.println("uri path ***"+filePath);
			 } else {
				 filePath = uri.getPath();
			 }
			 
		     // No path, or a name of no known type: nothing to preview, as for any other type
		     String mimeType = filePath == null ? null : URLConnection.guessContentTypeFromName(filePath);
		     System.out.println("mimeType **"+mimeType);
			    // The MIME type is guessed from the file name only, so "photo.jpg" gives
			    // "image/jpeg" and opens the image preview with filetype 1, while video types open
			    // it with filetype 4.
			    if (mimeType != null && mimeType.startsWith("image"))
			    {
			    	Intent intent = new Intent(getActivity(),ShowImagesAttached.class);
		    		intent.putExtra("urlPath", filePath);
		    		intent.putExtra("filetype", 1);
		    		startActivityForResult(intent, SHOWIMAGESATTACHEDREQUESTCODE);
			    }
			    else if (mimeType != null && mimeType.startsWith("video"))
			    {
			    	Intent intent = new Intent(getActivity(),ShowImagesAttached.class);
		    		intent.putExtra("urlPath", filePath);
		    		intent.putExtra("filetype", 4);
		    		startActivityForResult(intent, SHOWVIDEOATTACHEDREQUEST);
			    }
			 
			// Closed only after routing, since filePath was already copied out of it.
			if(cursor != null){
				cursor.close();
			}
		
		}
		else if((requestCode == SELECTVIDEOPICKER) && (resultCode == Activity.RESULT_OK) && (data.getData() != null)) {
			 // Same DATA-column lookup for a picked video, which goes straight to the video
			 // preview.
			 Uri uri = data.getData();
			 String[] projection = { MediaStore.MediaColumns.DATA };

				Cursor cursor = getActivity().getContentResolver().
				                        query(uri, projection, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(projection[0]);
				String videoPath = cursor.getString(columnIndex);
				cursor.close();
			 System.out.println("uri path ***"+videoPath);
			 if (videoPath != null)
			 {
				Intent intent = new Intent(getActivity(),ShowImagesAttached.class);
			 	intent.putExtra("urlPath", videoPath);
			 	intent.putExtra("filetype", 4);
			 	startActivityForResult(intent, SHOWVIDEOATTACHEDREQUEST);
			 }
		}else if(requestCode == SHOWIMAGESATTACHEDREQUESTCODE && resultCode == Activity.RESULT_OK){
			// saveFileBroadcast stores one pending row per recipient and returns their ids joined
			// by commas; the service receives them with the file and jobberId.
			String filePath = data.getStringExtra("filePath");
			String jobberId = data.getStringExtra("jobberId");
			String messageIds = saveFileBroadcast(filePath, 1);
			Intent imageSendIntent = new Intent(getActivity(),	SendImageService.class);
			imageSendIntent.putExtra("filePath", filePath);	
			imageSendIntent.putExtra("jobberId", jobberId);
			imageSendIntent.putExtra("messageIds", messageIds);
			getActivity().startService(imageSendIntent);
		}else if (requestCode == CAMERAVEDIOREQUESTCODE && resultCode == Activity.RESULT_OK) {
			// Uses the Uri chosen at launch; camera video previews with filetype 3, picked video
			// with 4.
			if (fileUri.getPath() != null) {
				Intent intent = new Intent(getActivity(),ShowImagesAttached.class);
			 	intent.putExtra("urlPath", fileUri.toString());
			 	intent.putExtra("filetype", 3);
			 	startActivityForResult(intent, SHOWVIDEOATTACHEDREQUEST);
			}
		}else if (requestCode == SHOWVIDEOATTACHEDREQUEST && resultCode == Activity.RESULT_OK) {
			String filePath = data.getStringExtra("filePath");
			String jobberId = data.getStringExtra("jobberId");
			String messageIds = saveFileBroadcast(filePath, 3);
			Intent videoSendIntent = new Intent(getActivity(), SendVideoService.class);
			videoSendIntent.putExtra("filePath", filePath);
			videoSendIntent.putExtra("jobberId", jobberId);
			videoSendIntent.putExtra("messageids", messageIds);
			getActivity().startService(videoSendIntent);
		}else if (requestCode == SHOWATTACHED_AUDIO_REQUESTCODE && resultCode == Activity.RESULT_OK) {
			System.out.println("SHOWATTACHED_AUDIO_REQUESTCODE *****");
			String fileName = data.getStringExtra("fileName");
			System.out.println("fileName *****"+fileName);
			// The path is rebuilt from the voice folder and the name with a .3gp extension, then
			// kept in the field the upload task reads.
			pathToStoreRecord = Constants.pathToBUIVoiceSent + "/"+fileName+".3gp";
			String messageIds = saveFileBroadcast(pathToStoreRecord, 2);
			System.out.println("pathToStoreRecord ***"+pathToStoreRecord);
			SendVoiceFileAsynch sendVoiceFileAsynch = new SendVoiceFileAsynch(getActivity(), messageIds);
			sendVoiceFileAsynch.execute(pathToStoreRecord);
		}
		else if (requestCode == REQUESTIMAGECAPTURE && resultCode == Activity.RESULT_OK) {
			System.out.println("REQUEST_IMAGE_CAPTURE ***"+data);
			Intent intent = new Intent(getActivity(),ShowImagesAttached.class);
    		// The photo path is the temporary file made at launch; the preview returns under
    		// SHOWCAMERAIMAGEATTACHEDREQUEST.
    		intent.putExtra("urlPath", photoFile.getAbsolutePath());
    		intent.putExtra("filetype", 1);
    		startActivityForResult(intent, SHOWCAMERAIMAGEATTACHEDREQUEST);
		}else if(requestCode == SHOWCAMERAIMAGEATTACHEDREQUEST && resultCode == Activity.RESULT_OK){
			String filePath = data.getStringExtra("filePath");
			String jobberId = data.getStringExtra("jobberId");
			String messageIds = saveFileBroadcast(filePath, 1);
			Intent imageSendIntent = new Intent(getActivity(),	SendImageService.class);
			imageSendIntent.putExtra("filePath", filePath);	
			imageSendIntent.putExtra("jobberId", jobberId);
			imageSendIntent.putExtra("messageIds", messageIds);
			getActivity().startService(imageSendIntent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * All recipients share one millisecond timestamp, so ids read recipient + "_MSG_" + time;
	 * recipients "111" and "222" at time 5000 give "111_MSG_5000,222_MSG_5000". An exception while
	 * building one recipient's message skips only that recipient and its id.
	 */
	private String saveFileBroadcast(String filePath, int messageType){
		List<String> recepients = getRecipients();
		System.out.println("filePath ***"+filePath+"recepient size **"+recepients.size());
		String broadcastMsgIdS = "";
		Date date = new Date();
	 	String timeStamp		= String.valueOf(date.getTime());
		for (int i = 0; i < recepients.size(); i++) {
			try {
				String isReplyAll = "";
				// Marked reply-all whenever the current user sent the broadcast; the value is the
				// same for every recipient.
				if (loggedInUserName.equalsIgnoreCase(broadcast.getSenderUserId())) {
					isReplyAll = "true";
				}else {
					isReplyAll = "false";
				}
				String broadCastMessageId = recepients.get(i)+"_MSG_"+timeStamp;
				String broadcastMsg = Utils.prepareFileSendBroadcastForTemp("", broadcast, loggedInUserName, recepients.get(i), isReplyAll, messageType, filePath, broadCastMessageId);
				if (broadcastMsgIdS.equalsIgnoreCase("")) {
					broadcastMsgIdS = broadCastMessageId;
				}else {
					broadcastMsgIdS = broadcastMsgIdS+","+broadCastMessageId;
				}
				System.out.println("broadcastMsgIdS ***"+broadcastMsgIdS);
				saveFileBroadcastMsgToDB(broadcastMsg, messageType, "");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Error Delivering block" + e.getMessage());
			}
		}
		// Observers are told once after all rows are stored, so the open screen redraws with the
		// pending rows included.
		LeoForceApplication.getAppContxt().notifyObservers("UPDATE_CHAT_INFO");
		return broadcastMsgIdS;
	}
	
	/**
	 * Parses the prepared text into a Broadcast, stores its first message as MSG_PENDING, then
	 * sets the stored broadcast's last-message label to Photo, Audio or Video by type and stamps
	 * the update time. Any failure, such as no stored broadcast with that id, is printed and
	 * ignored.
	 */
	private void saveFileBroadcastMsgToDB(String broadCastToSave, int messageType, String planeMsg) {
		try {
			Broadcast broadcast = Utils.parseBroadCast(broadCastToSave, planeMsg);
			BroadcastMessage msg = broadcast.getBroadcastList().get(0);
			msg.setSentStatus("MSG_PENDING");
      		databaseBrodcatMessageManager.addMessage(msg);
      		Broadcast broadcastFromDb = (databaseBrodcatManager.getBroadcastById(broadcast.getId())).get(0);
      		if (messageType == 1) {
      			broadcastFromDb.setLastMessageUpdated("Photo");
			}else if (messageType == 2) {
				broadcastFromDb.setLastMessageUpdated("Audio");
			}else if (messageType == 3) {
				broadcastFromDb.setLastMessageUpdated("Video");
			}
      		
   			broadcastFromDb.setLastUpdated(Utils.utcTimeStamp());
   			databaseBrodcatManager.updateBroadcast(broadcastFromDb);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private void sendFileBroadcast(int messageType, String response){
	}
	
	/**
	 * Builds one summary row per receiver from the newest message exchanged with that receiver; a
	 * receiver with no messages gets a row with empty text.
	 */
	public void displayReplyAll()
	{
		List<BroadcastMessage> listOfMessages =  databaseBrodcatMessageManager.getBroadcastMessagesById(broadcastId);
		int position = -1;
		String[] list = broadcast.getReceivers().split(":");
		List<ReplyAllModel> replyAllMessages = new ArrayList<ReplyAllModel>();
		String uName = loggedInUserName;
		for (int i = 0; i < list.length; i++) {
			position = findPositionForNumber(listOfMessages, list[i]);
			ReplyAllModel replyAllModel = getReplyAllObj(position, uName, listOfMessages,
					list[i]);
			replyAllMessages.add(replyAllModel);
		}
		updateReplayAllList(replyAllMessages);
	}
	
	

	// Index of the latest message from or to the number, or -1
	public int findPositionForNumber(List<BroadcastMessage> list, String number) {
		for (int i = list.size()-1; i >= 0; i--) {
			if (list.get(i).getMessageFrom().equalsIgnoreCase(number) ||  list.get(i).getMessageTo().equalsIgnoreCase(number) )
				return i;
		}
		return -1; 
	}
	/**
	 * The row shows the other party of that message: its recipient if the user sent it, else its
	 * sender. Content type "0" shows the text, "1" Photo, "2" Audio, "3" Video, and any other type
	 * falls back to the text. Position -1 gives the given contact with empty text.
	 */
	public ReplyAllModel getReplyAllObj(int position,String uName,
			List<BroadcastMessage> listOfMessages, String contact) {
		ReplyAllModel replyAllModel;
		if (position != -1) {
			String number;
			if (uName.equalsIgnoreCase(listOfMessages.get(position).getMessageFrom())) {
				number = listOfMessages.get(position).getMessageTo();
				
			}else {
				number = listOfMessages.get(position).getMessageFrom();
			}
			String message;
			if (listOfMessages.get(position).getContentType()
					.equalsIgnoreCase("0")) {
				message = listOfMessages.get(position)
						.getMessageText();
			} else if (listOfMessages.get(position).getContentType()
					.equalsIgnoreCase("1")) {
				message = "Photo";

			} else if (listOfMessages.get(position).getContentType()
					.equalsIgnoreCase("2")) {
				message = "Audio";
			} else if (listOfMessages.get(position).getContentType()
					.equalsIgnoreCase("3")) {
				message = "Video";
			} else {
				message = listOfMessages.get(position)
						.getMessageText();
			}
			replyAllModel = new ReplyAllModel(number,
					message);
		}else{
			replyAllModel = new ReplyAllModel(contact,
					"");
		}
		return replyAllModel;
	}

	/**
	 * A broadcast with more than one receiver that the user sent uses reply-all handling; any
	 * other broadcast becomes a plain thread in mode 1. For receivers "111:222" sent by the user,
	 * if the newest non-reply-all message came from "222", mode 3 opens with 222; if no such
	 * message exists, the summary opens in mode 2. An unknown id changes nothing.
	 */
	public void updateDetails(String broadcastId){
		broadcast=findObjectByBroadCastId(broadcastId);
		if(broadcast!=null){
			DatabaseBrodcatMessageManager dbMsgManager = Utils.getBroadcastMessageManager(getActivity());
			List<BroadcastMessage> msgList =  dbMsgManager.getBroadcastMessagesById(broadcastId);
			if(LeoForceApplication.getDataController().getBroadcastDTO() != null){
				// Pushes the database messages into the in-memory broadcast so the controller's
				// copy matches the database.
				LeoForceApplication.getDataController().getBroadcastDTO().addBroadcastMessageToBroadcast((ArrayList<BroadcastMessage>) msgList, broadcast.getId());
			}
			
			String[] list = broadcast.getReceivers().split(":");
			String  uName = loggedInUserName;
			if (list.length > 1 && broadcast.getSenderUserId().equalsIgnoreCase(uName)) {
				
				int isReplayAll = isReplyAll(msgList);
				if (isReplayAll == -1) {
					List<ReplyAllModel> replyAllMessages = new ArrayList<ReplyAllModel>();
					int position = -1;
					for (int i = 0; i < list.length; i++) {
						position = findPositionForNumber(msgList, list[i]);
						ReplyAllModel replyAllModel = getReplyAllObj(position, uName, msgList,
								list[i]);
						replyAllMessages.add(replyAllModel);
					
					}
					
					updateReplayAllList(replyAllMessages);
					messageType=2;
				}else{
					OneToOneList.clear();
					OneToOneList.addAll(getReplyAllList(isReplayAll,  msgList));
					messageType=3;
					
					isReplyAllTextView.setVisibility(View.VISIBLE);
					updateOneToOneChatView(OneToOneList);
					String displayName = msgList.get(isReplayAll).getMessageFrom();
					// CHAT_WITH holds the number currently being chatted with; onDetach clears it.
					Utils.saveStringPref(getActivity(), "CHAT_WITH",displayName);
					headerDisplayContact = displayName;
					// Header name lookup order: the contacts map, then the device contacts, then
					// the raw number.
					if((hashNames != null) && hashNames.containsKey(displayName)){
						headerName.setText(hashNames.get(displayName));
					}else{
						String contactName = Utils.getContactName(getActivity(), displayName);
						if (contactName != null && !(contactName.equalsIgnoreCase(""))) {
							headerName.setText(contactName);
						}else{
							headerName.setText(displayName);
						}
					}
				}
				
				
				
				
			}else{
				messageType= 1;
				 updateChatView(broadcast);
			
			}
		 
		}
	}
	// Index of the latest message that is not a reply-all, or -1
	public int isReplyAll(List<BroadcastMessage> msgList){
		for (int i = msgList.size()-1; i >=0 ; i--) {
			// Any flag other than "false", including "true", is skipped.
			if (msgList.get(i).getIsReplyAll().equalsIgnoreCase("false")) {
				
				return i;
			}
			
		}
		return -1;
		
		
	}
	/**
	 * As a side effect sets contactOfMessageList to the sender of the message at position, then
	 * returns every message to or from that number in the original order.
	 */
	public List<BroadcastMessage> getReplyAllList(int position, 	List<BroadcastMessage> msgList){
		List<BroadcastMessage> replayAllList = new ArrayList<BroadcastMessage>();
		contactOfMessageList = msgList.get(position).getMessageFrom();
		for (int i = 0; i < msgList.size(); i++) {
			if (msgList.get(i).getMessageTo().equalsIgnoreCase(contactOfMessageList) || msgList.get(i).getMessageFrom().equalsIgnoreCase(contactOfMessageList) ) {
				replayAllList.add(msgList.get(i));
				
			}
			
		}
		return replayAllList;
		
	}

	@Override
	public void onDetach()
	{
		// Stops notifications and clears CHAT_WITH, since this screen no longer shows that chat.
		mApp.deleteObserver(this);
		Utils.saveStringPref(getActivity(), "CHAT_WITH", "");
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity)
	{
		// The host activity must implement OnFragmentCreated, or this cast throws
		// ClassCastException.
		mCallback=(OnFragmentCreated) activity;
                            mApp=LeoForceApplication.getAppContxt();
                        mApp.addObserver(this);
		super.onAttach(activity);
	}
	
	/**
	 * Mode 1 view: fills OneToOneList with every message of the broadcast. The sender sees no
	 * reaction bar and the receivers string as header; anyone else sees the bar and the sender as
	 * header.
	 */
	public void updateChatView(Broadcast broadcast){
		System.out.println("updateChatView *******");
		detailsList.setVisibility(ListView.VISIBLE);
		replyAllList.setVisibility(ListView.GONE);
		if(broadcast!=null)
		{  
			List<BroadcastMessage> msgList = Utils.getBroadcastMessageManager(getActivity()).getBroadcastMessagesById(broadcast.getId());
			OneToOneList.clear();
			OneToOneList.addAll(msgList);
			String displayName = null;
			String userName = loggedInUserName;
			if (userName.equalsIgnoreCase(broadcast.getSenderUserId())) {
				System.out.println("user is admin ****");
				relativeLayout.setVisibility(LinearLayout.GONE);
				// The receivers string may hold several colon-joined numbers; it is used whole for
				// the header lookup.
				displayName = broadcast.getReceivers();
			}else{
				System.out.println("user is admin 1111****");
				relativeLayout.setVisibility(LinearLayout.VISIBLE);
				// Queries the stored reaction with type 1 only.
				LikeModel likeModel = getLikeStatusByType(broadcastId, loggedInUserName, 1);
				if (likeModel != null) {
					if (likeModel.getLikeType() == 1) {						
						like.setBackgroundResource(R.drawable.liked);
					}else if (likeModel.getLikeType() == 2) {
						dislike.setBackgroundResource(R.drawable.disliked);
					}else if (likeModel.getLikeType() == 3) {
						consider.setBackgroundResource(R.drawable.concidered);
					}
				}
				displayName = broadcast.getSenderUserId();
			}
			Utils.saveStringPref(getActivity(), "CHAT_WITH",displayName );
			headerDisplayContact = displayName;
			System.out.println("headerDisplayContact &&&&&&&&&"+headerDisplayContact);
			if(hashNames != null && (hashNames.containsKey(displayName))){
				headerName.setText(hashNames.get(displayName));
			}else{
				String contactName = Utils.getContactName(getActivity(), displayName);
				System.out.println("headerDisplayContact &&&&&&&&&"+contactName);
				if (contactName != null && !(contactName.equalsIgnoreCase(""))) {
					headerName.setText(contactName);
				}else{
					headerName.setText(displayName);
				}
			}
			// A reused adapter is refreshed, then after layout the selection moves two rows below
			// the first visible one; with first visible 5 and 20 rows it becomes 7.
			if(adapter != null){
				adapter.notifyDataSetChanged();
				
				detailsList.post(new Runnable() {
			        @Override
			        public void run() {
			        	int position = detailsList.getFirstVisiblePosition();
			    		int count = adapter.getCount();
			    		if(count > position){
			    			detailsList.setSelection(position + 2 );
			    		}
			        }
			    });
			}else{
				String title = "";
				if(broadcast != null){
					title = broadcast.getTitle();
				}
				// The first build posts the jump to the last row so it runs after the list has
				// laid out its new adapter.
				adapter = new OnetoOneListAdapter(getActivity(), OneToOneList, Utils.getStringPref(getActivity(), "userName"), "", title);
				detailsList.setAdapter(adapter);
				detailsList.post(new Runnable() {
			        @Override
			        public void run() {
			            // Select the last row so it will scroll into view...
			        	detailsList.setSelection(adapter.getCount() - 1);
			        }
			    });
				detailsList.setOnScrollListener(new AbsListView.OnScrollListener() {
					int firstVisibleItemListView = 1;

				    @Override
				    public void onScrollStateChanged(AbsListView absListView, int i) {
				    	Utils.hideSoftKeyBoard(getActivity(), composeMessage);
				    }

				    @Override
				    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				    }

				});
			}
		}
	}
	/**
	 * Shows the summary list with the group name as header unless that is "(null)" or empty, then
	 * the title. A row tap reloads messages to or from that row's number and switches to mode 3.
	 */
	public void updateReplayAllList(final List<ReplyAllModel> list){
		replyAllList.setVisibility(ListView.VISIBLE);
		detailsList.setVisibility(ListView.GONE);
		String uName = loggedInUserName;
		if (!(broadcast.getGroupName().equalsIgnoreCase("(null)")) && !(broadcast.getGroupName().equalsIgnoreCase(""))) {
			headerName.setText(broadcast.getGroupName());
		}else{
			headerName.setText(broadcast.getTitle());
		}
		String colorCodes = broadcast.getColor();
		ReplyAllListAdapter replyAllAdapter = new ReplyAllListAdapter(getActivity(), list,uName, hashNames, colorCodes);
		replyAllList.setAdapter(replyAllAdapter);
		replyAllList.setOnScrollListener(new AbsListView.OnScrollListener() {

		    @Override
		    public void onScrollStateChanged(AbsListView absListView, int i) {
		    	Utils.hideSoftKeyBoard(getActivity(), composeMessage);
		    }

		    @Override
		    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    }

		});
		replyAllList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				List<BroadcastMessage> templist = (Utils.getBroadcastMessageManager(getActivity())).getBroadcastMessagesById(broadcastId);
				contactOfMessageList = list.get(i).getNumber();
				headerDisplayContact = contactOfMessageList;
				OneToOneList.clear();
				broadcast=findObjectByBroadCastId(broadcastId);
				for (int j = 0; j < templist.size(); j++) {
					if (templist.get(j).getMessageFrom().equalsIgnoreCase(contactOfMessageList) || templist.get(j).getMessageTo().equalsIgnoreCase(contactOfMessageList) ) {
						OneToOneList.add(templist.get(j));
					}
					
				}
				messageType=3;
				isReplyAllTextView.setVisibility(View.VISIBLE);
				 // Cleared so updateOneToOneChatView builds a new adapter carrying this contact
				 // instead of refreshing one made for another list.
				 adapter=null;
				 updateOneToOneChatView(OneToOneList);
				 
				 if((hashNames != null) && hashNames.containsKey(contactOfMessageList)){
						headerName.setText(hashNames.get(contactOfMessageList));
					}else{
						String contactName = Utils.getContactName(getActivity(), contactOfMessageList);
						if (contactName != null && !(contactName.equalsIgnoreCase(""))) {
							headerName.setText(contactName);
						}else{
							headerName.setText(contactOfMessageList);
						}
					
			}
			}

		

		});

		
		
	}



	
	
	/**
	 * listToDisplay is used only when a new adapter is built; an existing adapter is just
	 * refreshed, so it must already be backed by OneToOneList.
	 */
	public void updateOneToOneChatView(List<BroadcastMessage> listToDisplay){
		System.out.println("updateOneToOneChatView ********");
		replyAllList.setVisibility(ListView.GONE);
		detailsList.setVisibility(ListView.VISIBLE);
		String title = "";
		if(broadcast != null){
			title = broadcast.getTitle();
		}
		if (detailsList != null) {
			if(adapter != null){
				adapter.notifyDataSetChanged();
				detailsList.post(new Runnable() {
			        @Override
			        public void run() {
			        	int position = detailsList.getFirstVisiblePosition();
			    		int count = adapter.getCount();
			    		if(count > position){
			    			detailsList.setSelection(position + 2 );
			    		}
			        }
			    });
			}else{
				adapter = new OnetoOneListAdapter(getActivity(), listToDisplay,Utils.getStringPref(getActivity(), "userName"),contactOfMessageList, title);
				detailsList.setAdapter(adapter);
				detailsList.post(new Runnable() {
			        @Override
			        public void run() {
			            // Select the last row so it will scroll into view...
			        	detailsList.setSelection(adapter.getCount() - 1);
			        }
			    });
				
				detailsList.setOnScrollListener(new AbsListView.OnScrollListener() {
					

				    @Override
				    public void onScrollStateChanged(AbsListView absListView, int i) {
				    	Utils.hideSoftKeyBoard(getActivity(), composeMessage);
				    }

				    @Override
				    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				    }

				});
			}
			
		}

	}
	
	/**
	 * Refills the scratch list and returns the first broadcast whose id matches
	 * case-insensitively, or null when no data is loaded or nothing matches.
	 */
	public Broadcast findObjectByBroadCastId(String broadCastId){
		list.clear();
		if(LeoForceApplication.getDataController().getBroadcastDTO() != null){
			list.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
		}
		 Broadcast broadcast;
		for(int i=0;i<list.size();i++){
			if(list.get(i).getId().equalsIgnoreCase(broadCastId)){
				broadcast=list.get(i);
				return broadcast;
			}
		}
		return null;
	}
	
	/**
	 * Multiplies by 1 and rounds up, so dp(80) is 80 and dp(2.5f) is 3; no screen density is
	 * applied.
	 */
	public static int dp(float value) {
		return (int) Math.ceil(1 * value);
	}
	
	
	public void uploadVoiceToServer(final String fileName) {
	}
	
	/**
	 * Shows a blocking dialog while device contacts are sent to the server for registration
	 * status, replaces all stored contacts with the result, then refreshes the header name.
	 */
	private class GetContactType extends AsyncTask<Void,Void,Void>{
		
		String response = "";
		HashMap<String, String> serverContactList = null;
		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.setMessage("loading...");
			if (dialog != null) {
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			List<Contact> simpleContactList = new ArrayList<Contact>();
			String registerUserNumber = loggedInUserName;
			simpleContactList = Utils.getContacts(getActivity(), registerUserNumber);
			String postData = Utils.buildGetContactTypeRequestData(simpleContactList, registerUserNumber);
			
			String URL = "http://" + Constants.SERVER + "/MessageApi/api/users?";
			String accessToken = Utils.getStringPref(getActivity(), "userAuthToken");
			String userName = loggedInUserName;
			String deviceID = Utils.getAndroidId(getActivity());
	    	try{
	    		 response = ServiceDeligate.postDataMethod(URL, postData, accessToken, deviceID, userName);
	    		 serverContactList = ResponseParser.parseGetContactTypeResponse(response);
	    		 //update simpleContactList with register and unregister user
	    		 for (int i = 0; i < simpleContactList.size(); i++) {
					 String number = simpleContactList.get(i).getContactMobileNumber();
					 // The last 10 digits form the lookup key, so "+44" followed by ten digits
					 // becomes those ten. A number shorter than 10 characters throws, the outer
					 // catch ends the loop, and nothing is saved.
					 number = number.substring(number.length()- 10);
					 if (serverContactList.containsKey(number)) {
						 // The server value "true" marks the contact registered and any other
						 // value unregistered; numbers missing from the response keep their
						 // existing type.
						 if (serverContactList.get(number).equalsIgnoreCase("true")) {
							 simpleContactList.get(i).contactType = "register";
						 }else{
							 simpleContactList.get(i).contactType = "unregister";
						 }
					
					}
				}
	    		 if(LeoForceApplication.getDataController() != null){
					 LeoForceApplication.getDataController().deleteAllContacts();
					 LeoForceApplication.getDataController().setContactsData(simpleContactList);
				 }
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void voids) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The header is replaced only when its text is a key in the reloaded map, that is when
			// it still shows a raw number.
			hashNames = LeoForceApplication.getDataController().getContactsDTO().getHasgNames();
			if(headerName != null){
				String key = headerName.getText().toString();
				if(hashNames.containsKey(key)){
					headerName.setText(hashNames.get(key));
				}
			}
			super.onPostExecute(voids);
		}
	}
	
	/**
	 * arg is cast to String and only "UPDATE_CHAT_INFO" triggers a redraw, done on the UI thread.
	 * Mode 1 reruns updateDetails, which may switch modes; mode 3 refilters by
	 * contactOfMessageList; mode 2 rebuilds the summary.
	 */
	@Override
	public synchronized void update(AppObservable o, Object arg)
	{
		System.out.println("update called *****");
		if(!broadcastId.equalsIgnoreCase("") && getActivity() != null){
			Utils.saveIntPref(getActivity(), broadcastId, 0);
		}
		String qualifier = null;
		qualifier = (String) arg;
		if (qualifier.equals(("UPDATE_CHAT_INFO")))
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (messageType==1) {
						updateDetails(broadcastId);
					}else if (messageType==3) {
						broadcast=findObjectByBroadCastId(broadcastId);
						DatabaseBrodcatMessageManager dbMsgManager = Utils.getBroadcastMessageManager(getActivity());
						List<BroadcastMessage> msgList =  dbMsgManager.getBroadcastMessagesById(broadcastId);
		
						OneToOneList.clear();
						for (int i = 0; i < msgList.size(); i++) {
							if (msgList.get(i).getMessageTo().equalsIgnoreCase(contactOfMessageList) || msgList.get(i).getMessageFrom().equalsIgnoreCase(contactOfMessageList) ) {
								OneToOneList.add(msgList.get(i));
								
							}
							
						}
						updateOneToOneChatView(OneToOneList);
				
					}else if(messageType == 2){
						broadcast=findObjectByBroadCastId(broadcastId);
						String[] list = broadcast.getReceivers().split(":");
						DatabaseBrodcatMessageManager dbMsgManager = Utils.getBroadcastMessageManager(getActivity());
						List<BroadcastMessage> msgList =  dbMsgManager.getBroadcastMessagesById(broadcastId);
						
						List<ReplyAllModel> replyAllMessages = new ArrayList<ReplyAllModel>();
						String uName = loggedInUserName;
						for (int i = 0; i < list.length; i++) {
							int position = findPositionForNumber(msgList, list[i]);
							ReplyAllModel replyAllModel = getReplyAllObj(position, uName, msgList,
									list[i]);
							replyAllMessages.add(replyAllModel);
						}
						updateReplayAllList(replyAllMessages);
					}
				}
			});
		}
		
	}
	
	private static Uri getOutputMediaFileUri(int type, Context context){
	      return Uri.fromFile(getOutputMediaFile(type, context));
	}
	
	/** Create a File for saving a video */
	private static File getOutputMediaFile(int type, Context context){
	    File mediaStorageDir = new File(Constants.pathToBUIVideoSent);

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.d("MyCameraVideo", "Failed to create directory MyCameraVideo.");
	            return null;
	        }
	    }

	    // Create a media file name
	    Date date = new Date();
	 	// Names have one-second resolution, so two captures in the same second get the same file
	 	// name.
	 	String timeStamp		= new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
	    File mediaFile;
	    // Only type 2 yields a file; any other type returns null.
	    if(type == 2) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }

	    return mediaFile;
	}
	
	/**
	 * Vibrates for 200 ms; any failure, such as a missing vibrator service, is printed and
	 * ignored.
	 */
	private void vibrate() {
    	try {
    		((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		// Registers the receiver again after onDestroy has cleared the flag; otherwise the flag
		// makes this a no-op.
		registerFileSendReceiver();
		super.onResume();
	} 
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileSentBroadcast);
		isReceiverRegistered = false;
		super.onDestroy();
	}
	
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = new File(Constants.pathToBUISent);
	    if (!storageDir.exists()) {
	    	storageDir.mkdirs();
	    }
	    // createTempFile inserts a unique part between the prefix and ".jpg", so names made in the
	    // same second do not collide.
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	    return image;
	}
	
	/**
	 * The lookup keys come from the fragment's broadcastId and loggedInUserName fields.
	 */
	private LikeModel getLikeStatusByType(String bid, String uid, int likeType) {
		DatabaseBroadcastLikeManager databaseBroadcastLikeManager = Utils.getLikeManager(getActivity());
		System.out.println("databaseBroadcastLikeManager &&&&&& "+databaseBroadcastLikeManager);
		LikeModel likeModel = (Utils.getLikeManager(getActivity())).getByLikeId(broadcastId, loggedInUserName, likeType);
		return likeModel;
		
	}
	/**
	 * Each button checks whether the same reaction is already stored and shows a dialog if so;
	 * otherwise, when online, SendLikeStatus sends code 1 for like, 2 for dislike or 3 for
	 * consider.
	 */
	public void likeBroadcast(View v){
		switch (v.getId()) {
		case R.id.likeImage:
			LikeModel likeModel2 = getLikeStatusByType(broadcastId, loggedInUserName, 1);
			if (likeModel2 != null) {
				Utils.createDialog(getActivity(), "You already liked");
			}else {
				if (Utils.isConnected(getActivity())) {
					SendLikeStatus sendLikeStatus = new SendLikeStatus();
					sendLikeStatus.execute(Integer.valueOf(1));
				}else{
					Utils.createDialog(getActivity(), getString(R.string.nointernet));
				}
			}
			
			break;
		case R.id.disLikeImage:				
			LikeModel likeModel1 = getLikeStatusByType(broadcastId, loggedInUserName, 2);
			if (likeModel1 != null) {	
				Utils.createDialog(getActivity(), "You already disliked");
			}else {
				if (Utils.isConnected(getActivity())) {
					SendLikeStatus sendLikeStatus = new SendLikeStatus();
					sendLikeStatus.execute(Integer.valueOf(2));
				}else{
					Utils.createDialog(getActivity(), getString(R.string.nointernet));
				}
			}
			
			break;
		case R.id.considerImage:
			LikeModel likeModel = getLikeStatusByType(broadcastId, loggedInUserName, 3);
			if (likeModel != null) {	
				Utils.createDialog(getActivity(), "You already considered");
			}else {
				if (Utils.isConnected(getActivity())) {
					SendLikeStatus sendLikeStatus = new SendLikeStatus();
					sendLikeStatus.execute(Integer.valueOf(3));
				}else{
					Utils.createDialog(getActivity(), getString(R.string.nointernet));
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	

	/**
	 * Posts the reaction as JSON to the BroadcastLike endpoint with a "user:token:device" header.
	 * On a "true" reply it updates the single stored reaction for this user and broadcast, or adds
	 * one, so a new reaction replaces the old one.
	 */
	private class SendLikeStatus extends AsyncTask{
		private String response;
		private int likeType = 0;
		@Override
		protected Object doInBackground(Object[] arg0) {
			
				String broadcastId = broadcast.getId();
				
				likeType = (Integer) arg0[0];
				String userId = loggedInUserName;
				String broadcastSenderId = broadcast.getSenderUserId();
				String accessToken  = Utils.getStringPref(getActivity(), "userAuthToken");
		    	String deviceID = Utils.getAndroidId(getActivity());
		    	String authorisationToken = userId + ":"+ accessToken + ":" +deviceID;
		    	
		    	JSONObject postJson = new JSONObject();
				try {
					postJson.put("userId", userId);
					postJson.put("broadcastId", broadcastId);
					postJson.put("likeType" , likeType);
					postJson.put("broadcastSenderId",broadcastSenderId);
					response = ServiceDeligate.getPostRequest(postJson.toString(), "http://" + Constants.SERVER + "/MessageApi/api/BroadcastLike?", authorisationToken);
					System.out.println("response for like broadcast "+response);
					
					if (response.equalsIgnoreCase("true")) {
						DatabaseBroadcastLikeManager databaseBroadcastLikeManager = Utils.getLikeManager(getActivity());
						LikeModel model = new LikeModel(broadcastId, userId, likeType);
						 LikeModel likeModel =  databaseBroadcastLikeManager.isLikeExist(broadcastId, userId);
						 if (likeModel != null) {
							 likeModel.setLikeType(likeType);
							 databaseBroadcastLikeManager.updateLikeStatus(likeModel);
						 }else{
							 databaseBroadcastLikeManager.addLike(model);
						 }
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// response stays null when an exception came before the request returned, and then no
			// icons change.
			if (response != null) {
				if (response.equalsIgnoreCase("true")) {
					// All three icons are set, so only the chosen reaction shows as selected.
					if (likeType == 1) {
						like.setBackgroundResource(R.drawable.liked);
						dislike.setBackgroundResource(R.drawable.dislike);
						consider.setBackgroundResource(R.drawable.concider);
					}else if (likeType == 2) {
						like.setBackgroundResource(R.drawable.like);
						dislike.setBackgroundResource(R.drawable.disliked);
						consider.setBackgroundResource(R.drawable.concider);
					}else if (likeType == 3) {
						like.setBackgroundResource(R.drawable.like);
						dislike.setBackgroundResource(R.drawable.dislike);
						consider.setBackgroundResource(R.drawable.concidered);
					}
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Formats updatedTime as mm:ss with minutes wrapping each hour; 125000 ms gives 2 minutes and
	 * 125 - 120 = 5 seconds, shown as "02:05". The text is set on the UI thread because the timer
	 * runs on its own thread.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;

			String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)), 
					TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
			long lastsec = TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes(updatedTime));
			System.out.println(lastsec+" hms "+hms);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (recordTimeText != null)
							recordTimeText.setText(hms);
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	/**
	 * Uploads the recorded voice file as multipart part "voice" to the File endpoint with
	 * filetype=2, then passes the server reply with the pending message ids to
	 * sendPendingFileBroadcasts, or shows a dialog when the reply is "not valid size".
	 */
	public class SendVoiceFileAsynch extends AsyncTask {

		private String filePath;
		OutgoingFileTransfer transfer;
		String responseString = "";
		private Context context;
		String messageIds = "";
		public SendVoiceFileAsynch(Context ctx, String messageIDs) {
			context = ctx;
			messageIds = messageIDs;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			filePath = arg0[0].toString();
			String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
			File dir = new File(Constants.pathToBUIVoiceSent);
    		if(!dir.exists()){
    			dir.mkdirs();
    		}
    		
    		// Reads the field set in onActivityResult; if that file is missing no request is made,
    		// responseString stays empty, and onPostExecute does nothing.
    		File fileInSent = new File(pathToStoreRecord);
    		if (fileInSent.exists()) {
    			String url = "http://" + Constants.SERVER + "/MessageApi/api/File?userid=" +loggedInUserName+"&filetype=2";
    			System.out.println("url ******" + url);

    			HttpClient httpclient = new DefaultHttpClient();
    			HttpPost httppost = new HttpPost(url);
    			try {

    				MultipartEntity entity = new MultipartEntity();

    				entity.addPart("voice", new FileBody(fileInSent));
    				httppost.setEntity(entity);

    				HttpResponse response = httpclient.execute(httppost);
    				HttpEntity r_entity = response.getEntity();

    				// A 200 status keeps the body as the reply; any other status produces a text
    				// carrying the code.
    				int statusCode = response.getStatusLine().getStatusCode();
    				if (statusCode == 200) {
    					responseString = EntityUtils.toString(r_entity);

    				} else {
    					responseString = "Error occurred! Http Status Code: "
    							+ statusCode;
    				}

    			} catch (ClientProtocolException e) {
    				e.printStackTrace();
    				responseString = e.toString();
    			} catch (IOException e) {
    				responseString = e.toString();
    			}catch (Exception e) {
    				responseString = e.toString();
				}
    			// The client's connections are shut down after each upload, since a new client is
    			// made per task.
    			httpclient.getConnectionManager().shutdown();

    		} 
			
				System.out.println("responseString ******" + responseString);
		
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (responseString != null && !(responseString.equalsIgnoreCase(""))) {
				if (!(responseString.equalsIgnoreCase("not valid size"))) {
					Utils.sendPendingFileBroadcasts(responseString, getActivity(), messageIds , 2);
					
				}else if(responseString.equalsIgnoreCase("not valid size")){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Video size is more than 10 mb")
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int id) {

											dialog.dismiss();
										}
									});
					// Create the AlertDialog

					Dialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}
	/**
	 * Sends a delete request for a message id (first argument) in a broadcast (second argument),
	 * then removes that message from the in-memory broadcast list.
	 */
	private class DeleteBroadCaseMessage extends AsyncTask {

		String response = "";
		String msgId = "";
		String broadCastId = "";
		@Override
		protected String doInBackground(Object[] objects) {
			msgId = objects[0].toString();
			broadCastId = objects[1].toString();
			
			String userName = loggedInUserName;
			String authToken = Utils.getStringPref(getActivity(), "userAuthToken");
			String deviceID = Utils.getAndroidId(getActivity());
			String tokenHeader = userName + ":" + authToken + ":" + deviceID;
			String URL = "http://" + Constants.SERVER + "/MessageApi/api/chathistory?messageid="+msgId;
			response = ServiceDeligate.deleteBroadcastOrMessage(URL, tokenHeader);
			return response;
		}

		@Override
		protected void onPostExecute(Object objects) {
			int position =deleteBroadCastMessage(msgId, broadCastId);
			
			if (position != -1) {	
				
			}
			super.onPostExecute(objects);
		}
		
		/**
		 * Removes the first message with that id from the matching broadcast's in-memory list and
		 * returns that broadcast's index, or -1 when none matches.
		 */
		private int deleteBroadCastMessage(String msgId, String broadCastId) {
			list = LeoForceApplication.getDataController().getBroadcastDTO()
					.getBroadCastList();
			for (int i = 0; i < list.size(); i++) {
				if (broadCastId.equals(list.get(i).getId())) {
					List<BroadcastMessage> messageList = list.get(i)
							.getBroadcastList();
					for (int j = 0; j < messageList.size(); j++) {
						if (msgId.equals(messageList.get(j).getMessageID())) {
							messageList.remove(j);
							return i;
						}
					}
				}

			}
			return -1;
		}
	}
	
}
