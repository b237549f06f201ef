/*
 * Composes a broadcast. Recipients are picked as chips in a comma-separated field, an expiry is
 * set, a photo may be attached, and the text is sent. Contacts come from the in-memory data
 * controller, else the contact database, else a server lookup, and each source ends in
 * updateListView. selectedContacts holds the recipients, and setSelectedContacts redraws the field
 * from it after every list tap, typed number or chip tap. composeTest flips the ViewSwitcher to
 * the compose pane and starts a registration check that fills unregisterContacts for the invite
 * dialog. Sending stores a photo as pending messages for SendImageService, sends online text
 * through the chat connection, or saves offline text as failed.
 */
package com.norrorel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.norrorel.adapters.ContactListAdapter;
import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.db.DatabaseContactManager;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;
import com.norrorel.model.Group;
import com.norrorel.model.GroupUser;
import com.norrorel.services.SendImageService;
import com.norrorel.utils.Constants;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnDateSetListener itself, so the date dialog opened from the expiry row reports
 * straight back to onDateSet, which then asks for a time.
 */
public class NewBroadcast extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Set in onAttach by casting the host activity. After each completed send it is told
     * onFragmentAttached(1), right after the ChatListFragment replacement is committed.
     */
    OnFragmentCreated mCallback;
    /**
     * Request code for the gallery chooser. The camera uses the literal 106 instead, and
     * onActivityResult tells the two results apart by these values.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Filled on the background thread of GetContactType with the device contacts and their server
     * tags, then copied into contactHolder on the UI thread in onPostExecute.
     */
    List<Contact> contacts = new ArrayList<Contact>();
    /**
     * Created only in updateListView. The search watcher and setSelectedContacts both call filter
     * on it, so they rely on a contact list having been built first.
     */
    ContactListAdapter adapter;

    ListView listview;
    ScrollView scroll;
    LinearLayout addImage;
    MultiAutoCompleteTextView searchEdit;
    RelativeLayout searchLayout;
    RelativeLayout groupTextLayout;
    ImageView prevButton, captureImage, selectedImg, chooseGallery;
    EditText composeText;
    Button composeTest, sendMessage;
    ViewSwitcher viewswitch;
    TextView header, expirytext, newBroadcastTitle;
    /**
     * The recipient list for the broadcast. It may arrive pre-filled from the "selected_contacs"
     * argument, and every chip redraw, send path and registration check reads from it.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
    ArrayList<Contact> selectedGroupNames = new ArrayList<Contact>();
    /**
     * Backs the list view. updateListView reorders this same list in place, so positions from item
     * clicks index it in the order groups, registered contacts, then the rest.
     */
    List<Contact> contactHolder = new ArrayList<Contact>();
    /**
     * Read by the text send path. It is set false when no selected contact needs a check or the
     * user accepts the invite, and true when the user declines it.
     */
    boolean hasInviteToUnregistered;
    /**
     * Reset and recounted on each composeTest press. A count above zero is what starts
     * GetRegisterStatus; otherwise the invite flag is simply cleared.
     */
    int noOfUnregisteredContacts = 0;
    /**
     * expiryDate starts as Utils.utcTimeStampByExpiry and is replaced from the date and time
     * pickers. Every stored or sent broadcast carries it. comingFrom names the screen that
     * backNavigation returns to.
     */
    String expiryDate = "", previoustext = "";
    /**
     * beforeChangeIndex is the cursor start captured before an edit of the search field, and
     * afterChangeIndex is the cursor end read after it.
     */
    private int beforeChangeIndex = 0, afterChangeIndex = 0, stringLength = 0;
    private String changeString = "";
    /**
     * isTextAdditionInProgress is raised while the field is rewritten and cleared by resetFlags or
     * the delayed runnable in deleteString. isTextDeletedFromTouch marks a chip removal so
     * afterTextChanged skips its deletion check.
     */
    public boolean isTextAdditionInProgress = false, isTextDeletedFromTouch = false;
    /**
     * prevString is the text before an edit and currentString the text after it. Comparing their
     * lengths is how onTextChanged spots a one-character deletion.
     */
    String prevString = "", currentString = "", comingFrom = "";

    DatabaseContactManager dbContactManager = null;
    String loggedInUserName = "";
    /**
     * Created before the camera intent starts, so that onActivityResult can read the captured
     * image from the same file afterwards.
     */
    File photoFile = null;
    /**
     * Decides the send path. While true, sending stores pending photo messages for the upload
     * service instead of sending text directly; the delete dialog sets it back to false.
     */
    boolean isImageAttached = false;
    /**
     * Path of whichever picture is attached. getScaledBitmap, saveFileBroadcast and the
     * SendImageService intent all read it, and the delete dialog empties it.
     */
    String filePath = "";
    String jobberId = "";
    /**
     * Numbers without registration, filled by GetRegisterStatus.onPostExecute. When it is
     * non-empty after a send click, the user is offered an SMS invite, and either answer clears
     * it.
     */
    List<String> unregisterContacts = new ArrayList<String>();
    /**
     * Shared by both AsyncTasks. Each creates a fresh non-cancelable progress dialog in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog dialog;

    /**
     * Restores the host's bottom UI, which setSelectedContacts hides while recipients are chosen,
     * so it does not stay hidden after this screen pauses.
     */
    @Override
    public void onPause() {
        ((HomeScreen) getActivity()).showBottomUI();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the view exists, because onCreateView, getGroupContacts and the offline send
        // path use the user name and the contact manager.
        loggedInUserName = Utils.getStringPref(getActivity(), "userName");
        dbContactManager = Utils.getContactManager(getActivity());
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // comingFrom is set only when arguments exist. With none it stays empty, and
            // backNavigation then falls back to ChatListFragment.
            comingFrom = bundle.getString("comingFrom");
            // Pan mode is applied only when arguments are given: the window pans to keep the
            // focused field visible instead of resizing the layout.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // A host activity that does not implement OnFragmentCreated fails here with a
        // ClassCastException, at attach time rather than at the first send.
        mCallback = (OnFragmentCreated) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int seconds = c.get(Calendar.SECOND);

        // The time picker opens at the current hour, minute and second. The expiry is set only in
        // its callback, so dismissing it leaves the earlier expiry unchanged.
        final Calendar now = Calendar.getInstance();

        com.norrorel.timepicker.MyTimePickerDialog mTimePicker = new com.norrorel.timepicker.MyTimePickerDialog(
                getActivity(), new com.norrorel.timepicker.MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(com.norrorel.timepicker.TimePicker timePicker, int selectedHour,
                                  int selectedMinute, int selectedSeconds) {
                System.out.println("hour: " + selectedHour + " minute: " + selectedMinute + "seconds: " + selectedSeconds);
                // DatePicker months are zero-based, hence the +1. Fields are not zero-padded, e.g.
                // month 0, day 5 at 9:07:03 gives "Y-1-5T9:7:3". SimpleDateFormat's numeric
                // parsing still accepts this.
                expiryDate = year + "-" + (month + 1) + "-" + day + "T" + selectedHour + ":" + selectedMinute + ":" + selectedSeconds;

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date date = formatter.parse(expiryDate);

                    // The current time is formatted and parsed back in the same pattern, so
                    // milliseconds drop out and both dates compare at whole-second precision.
                    Date currentDate = Calendar.getInstance().getTime();
                    String currentDate1 = formatter.format(currentDate);
                    currentDate = formatter.parse(currentDate1);
                    System.out.println("expiryDate*** " + expiryDate + " current date " + currentDate1);

                    // A time in the past is clamped to now, so the stored expiry is never earlier
                    // than the moment it was picked.
                    if (date.before(currentDate)) {
                        // The Z pattern appends the device's zone offset, so the stored string
                        // carries its offset while the label shows Utils.getCurrentTime of the
                        // same Date.
                        SimpleDateFormat sdf1 = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss Z");
                        expiryDate = sdf1.format(currentDate);

                        expirytext.setText(Utils.getCurrentTime(currentDate));
                    } else {
                        SimpleDateFormat sdf1 = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss Z");
                        expiryDate = sdf1.format(date);

                        expirytext.setText(Utils.getCurrentTime(date));
                    }

                } catch (Exception e1) {
                    // A parse failure is only printed. expiryDate then still holds the unpadded
                    // picker string built above, and the label keeps its previous text.
                    e1.printStackTrace();
                }
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), false);
        mTimePicker.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole screen: it binds the views, sets the default expiry, wires every
        // listener, and finally loads contacts from one of three sources.
        View view = inflater.inflate(R.layout.newbroadcast, container, false);

        listview = (ListView) view.findViewById(R.id.contactList);
        searchEdit = (MultiAutoCompleteTextView) view.findViewById(R.id.autoComplete);
        // Focus goes to the recipient field and the keyboard is forced open, so typing recipients
        // can start at once.
        searchEdit.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        searchLayout = (RelativeLayout) view.findViewById(R.id.searchBoxLayout);
        groupTextLayout = (RelativeLayout) view.findViewById(R.id.groupTextLayout);
        groupTextLayout.setVisibility(View.VISIBLE);
        composeText = (EditText) view.findViewById(R.id.composeText);
        header = (TextView) view.findViewById(R.id.header);
        scroll = (ScrollView) view.findViewById(R.id.scrollView);
        sendMessage = (Button) view.findViewById(R.id.sendMessage);
        // sendMessage starts hidden. The compose field's watcher shows it only while that field
        // holds text.
        if (sendMessage != null)
            sendMessage.setVisibility(View.GONE);
        composeTest = (Button) view.findViewById(R.id.composeTest);
        ((HomeScreen) getActivity()).showBottomUI();
        // composeTest is the button that moves to the compose pane. It stays hidden until
        // setSelectedContacts has at least one recipient.
        composeTest.setVisibility(View.GONE);

        LinearLayout line = (LinearLayout) view.findViewById(R.id.datePickerLayout);
        expirytext = (TextView) view.findViewById(R.id.expirytext);

        // The default expiry comes from Utils before any picker is used, so a broadcast sent
        // without touching the date row still carries one.
        expiryDate = Utils.utcTimeStampByExpiry(getActivity());
        expirytext.setText(Utils.getTimeInDDMMYY(expiryDate));
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Recipients passed in by the caller replace the empty list. They are drawn as chips
            // later, once the contact list and adapter exist.
            if (bundle.getParcelableArrayList("selected_contacs") != null)
                selectedContacts = bundle.getParcelableArrayList("selected_contacs");
        }

        line.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // The date dialog opens on today's date, and its result goes to onDateSet on this
                // fragment.
                DatePickerDialog datepickerObj = new DatePickerDialog(getActivity(), NewBroadcast.this, year, month, day);
                datepickerObj.show();
            }
        });
        prevButton = (ImageView) view.findViewById(R.id.backButton);
        viewswitch = (ViewSwitcher) view.findViewById(R.id.viewswitch);

        addImage = (LinearLayout) view.findViewById(R.id.addImage);
        selectedImg = (ImageView) view.findViewById(R.id.selectedImg);
        newBroadcastTitle = (TextView) view.findViewById(R.id.newBroadcastTitle);

        newBroadcastTitle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                backNavigation();
            }
        });


        addImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The choices come from R.array.attachtobroadcast. Index 0 opens the gallery
                // picker and index 1 the camera; any other index does nothing.
                CharSequence[] items = getActivity().getResources().getStringArray(
                        R.array.attachtobroadcast);

                Builder build = new AlertDialog.Builder(getActivity());

                build.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (item == 0) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            // The picked image comes back to onActivityResult under
                            // SELECT_PICTURE.
                            startActivityForResult(Intent.createChooser(intent,
                                    "Select Picture"), SELECT_PICTURE);

                        } else if (item == 1) {

                            // Ensure that there's a camera activity to handle the intent
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                // Create the File where the photo should go
                                try {
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {

                                    // EXTRA_OUTPUT makes the camera write the full image into
                                    // photoFile instead of returning a small thumbnail in the
                                    // result intent.
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(photoFile));
                                    // 106 is the request code that onActivityResult matches for
                                    // the camera, after which it reads the path from photoFile.
                                    startActivityForResult(takePictureIntent, 106);
                                }
                            }

                        }
                    }
                });

                build.create();
                build.show();
            }
        });

        composeText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // Only the final text matters here: any non-empty content shows sendMessage, and
                // an empty field hides it.
                if (s.toString().length() > 0) {
                    sendMessage.setVisibility(View.VISIBLE);

                } else {
                    sendMessage.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }


        });

        // Parses the comma-separated recipient text after each edit. Backspace over a trailing
        // comma removes a chip, a trailing comma shows the compose button, and anything else
        // filters the list by the last token.
        searchEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // The scroll is posted so it runs after layout, keeping the bottom of the growing
                // recipient field in view.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.fullScroll(View.FOCUS_DOWN);
                    }
                });

                afterChangeIndex = searchEdit.getSelectionEnd();

                if (!isTextDeletedFromTouch && s.toString().length() < changeString.length()) {
                    try {
                        String removedString = changeString.substring(afterChangeIndex, beforeChangeIndex);
                    } catch (Exception e) {
                    }
                }

            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
                // Snapshots the text and cursor before the edit, so onTextChanged and
                // afterTextChanged can compare against them.
                prevString = s.toString();
                beforeChangeIndex = searchEdit.getSelectionStart();
                changeString = s.toString();

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                currentString = s.toString();
                String text = s.toString().trim();
                // Positive when text was removed, e.g. "Ann,Bob," becoming "Ann,Bob" gives 1.
                int legthDiffrence = prevString.length() - currentString.length();

                // Backspace over the trailing comma, as in that example, counts as removing a chip
                // rather than editing a name.
                if (prevString.endsWith(",") && legthDiffrence == 1) {

                    isTextAdditionInProgress = true;
                    String[] contacts = text.split(",");

                    // When the remaining text is exactly ten characters, the whole selection is
                    // cleared and the list unfiltered instead of removing a single chip.
                    if (currentString.length() == 10) {
                        searchEdit.setText("");
                        adapter.filter("");
                        selectedContacts.clear();
                        ((HomeScreen) getActivity()).showBottomUI();
                        composeTest.setVisibility(View.GONE);
                    } else {
                        System.out.println("lenght &&&" + contacts.length);
                        // With recipients present, the list is trimmed and the chips are redrawn.
                        // With none, the compose button is hidden and the bottom UI restored.
                        if (selectedContacts.size() > 0) {
                            selectedContacts.remove(contacts.length - 1);
                            setSelectedContacts(selectedContacts, null);
                        } else {
                            ((HomeScreen) getActivity()).showBottomUI();
                            composeTest.setVisibility(View.GONE);
                        }
                    }
                } else if (text.endsWith(",")) {
                    // A trailing comma means the last token is complete: the list and header are
                    // hidden, the filter is reset, and the compose button is shown.
                    composeTest.setVisibility(View.VISIBLE);
                    listview.setVisibility(View.INVISIBLE);
                    header.setVisibility(View.INVISIBLE);
                    adapter.filter("");
                } else {

                    // A new token is being typed, so the list is shown and filtered by the text
                    // after the last comma, e.g. "Ann,Bo" filters by "Bo".
                    composeTest.setVisibility(View.INVISIBLE);
                    listview.setVisibility(View.VISIBLE);
                    header.setVisibility(View.INVISIBLE);

                    isTextAdditionInProgress = true;
                    String[] contacts = text.split(",");
                    String searchText = contacts[contacts.length - 1];
                    System.out.println("searchText ***" + searchText);

                    adapter.filter(searchText);

                    // A ten-character token that PhoneNumberUtils accepts is treated as a typed
                    // number and added as a recipient automatically, without a list tap.
                    if (searchText.length() == 10 && PhoneNumberUtils.isGlobalPhoneNumber(searchText)) {

                        // A number already selected stops the callback here, so typing the same
                        // number again never adds it twice.
                        for (int i = 0; i < selectedContacts.size(); i++) {
                            if (selectedContacts.get(i).getContactMobileNumber().equalsIgnoreCase(searchText)) {
                                System.out.println("already exist  ***");
                                return;
                            }

                        }

                        Contact cnt = null;

                        // Known contacts are searched by substring of their number, and the last
                        // match in contactHolder wins. With no contacts loaded, a Contact is built
                        // with the number as both name and number and no type.
                        if (contactHolder != null && contactHolder.size() > 0) {
                            for (int i = 0; i < contactHolder.size(); i++) {
                                if (contactHolder.get(i).getContactMobileNumber().contains(searchText)) {
                                    cnt = contactHolder.get(i);
                                }
                            }
                        } else {
                            cnt = new Contact(searchText, searchText, null, null);
                        }

                        // cnt stays null when contacts exist but none contains the number; in that
                        // case nothing is added.
                        if (cnt != null && !hasSelectedContact(cnt)) {
                            selectedContacts.add(cnt);
                            setSelectedContacts(selectedContacts, null);
                        }

                    }

                }
            }

        });

        prevButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                backNavigation();

            }
        });

        composeTest.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String unknownCotacts = "";
                String knownContacts = "";
                noOfUnregisteredContacts = 0;

                // Splits recipients by type. A null type, as with a typed number, goes to the
                // unknown list and "unregister" to the known list. Each keeps its last ten
                // characters, comma-joined, e.g. "A,B" for two numbers.
                for (int i = 0; i < selectedContacts.size(); i++) {

                    if (selectedContacts.get(i).getContactType() == null) {
                        noOfUnregisteredContacts += 1;
                        String contact = selectedContacts.get(i).getContactMobileNumber();
                        contact = contact.substring(contact.length() - 10);
                        if (!unknownCotacts.equalsIgnoreCase(""))
                            unknownCotacts += "," + contact;
                        else
                            unknownCotacts += contact;
                    } else if (selectedContacts.get(i).getContactType().equalsIgnoreCase("unregister")) {
                        noOfUnregisteredContacts += 1;
                        String contact = selectedContacts.get(i).getContactMobileNumber();
                        contact = contact.substring(contact.length() - 10);
                        if (!knownContacts.equalsIgnoreCase(""))
                            knownContacts += "," + contact;
                        else
                            knownContacts += contact;
                }
            }

                // With recipients chosen, the switcher shows the compose pane. The title becomes
                // the first name plus a count of the others, e.g. three recipients give "Ann...2",
                // and the photo row appears.
                if (selectedContacts.size() > 0) {
                    viewswitch.showNext();
                    if(selectedContacts.size()>1 )
                    newBroadcastTitle.setText(selectedContacts.get(0).getContactName()+"..."+(selectedContacts.size()-1));
                    else
                        newBroadcastTitle.setText(selectedContacts.get(0).getContactName());
                    addImage.setVisibility(View.VISIBLE);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(composeText,InputMethodManager.SHOW_IMPLICIT);
                    sendMessage.setVisibility(View.GONE);
                    // The server is asked only when some recipient may be unregistered; otherwise
                    // the invite flag is cleared straight away.
                    if (noOfUnregisteredContacts > 0) {
                        GetRegisterStatus getRegisterStatus = new GetRegisterStatus(unknownCotacts, knownContacts);
                        getRegisterStatus.execute();
                    } else {
                        hasInviteToUnregistered = false;
                    }

                } else {
                    // With an empty selection, the pane does not change and only this alert is
                    // shown.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Atleast one contact should be selected to initiate broadcast")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    Dialog dialog = builder.create();
                    dialog.show();
                }

        }
        });

        sendMessage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Text that is empty after trimming only shows an alert. Otherwise the send path
                // depends on isImageAttached and connectivity, as below.
                String broadCastText = composeText.getText().toString().trim();
                if(!broadCastText.equalsIgnoreCase("")) {
                    // A photo takes the upload path offline too: its messages wait as pending
                    // instead of the text going alone and the photo being lost.
                    if (Utils.isConnected(getActivity()) || isImageAttached) {
                            sendMessage.setVisibility(View.GONE);
                            if (isImageAttached) {
                                // Stores one pending message per expanded recipient and returns
                                // their ids joined by commas. Those ids go to SendImageService
                                // together with the file path and user name.
                                String messageIds = saveFileBroadcast(filePath, 1, broadCastText);

                                System.out.println("messageIds ((((( " + messageIds + " filePath *** : " + filePath);
                                Intent imageSendIntent = new Intent(getActivity(), SendImageService.class);
                                imageSendIntent.putExtra("filePath", filePath);
                                imageSendIntent.putExtra("jobberId", loggedInUserName);
                                imageSendIntent.putExtra("messageIds", messageIds);
                                getActivity().startService(imageSendIntent);
                                hideKeyboard();
                                // After the upload is handed off, the screen is replaced by
                                // ChatListFragment on the back stack and the host is notified.
                                getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new ChatListFragment()).addToBackStack(null).commit();
                                mCallback.onFragmentAttached(1);

                        } else {
                            // An online text-only send goes through sendChatToRecipients, which
                            // reconnects first if needed.
                            sendChatToRecipients(hasInviteToUnregistered);
                        }


                    } else {
                        // Offline text: the broadcast and one message per recipient are written
                        // locally with MSG_FAILED status instead of being sent. The ids share one
                        // millisecond timestamp: user_timestamp for the broadcast and
                        // number_MSG_timestamp per message.
                        String timeStamp = String.valueOf((new Date()).getTime());
                        String broadCastId = loggedInUserName + "_" + timeStamp;
                        String lastUpdated = Utils.utcTimeStamp();
                        String colorCodes = "";
                        String broadcastReceivers = "";
                        String isReplyAll = "";
                        // Groups are expanded into their members and duplicates dropped. More than
                        // one resulting recipient sets isReplyAll to "true", otherwise "false".
                        ArrayList<Contact> listOfContacts = getGroupContacts(selectedContacts);
                        if (listOfContacts.size() > 1)
                            isReplyAll = "true";
                        else
                            isReplyAll = "false";

                        DatabaseBrodcatMessageManager databaseBrodcatMessageManager = Utils.getBroadcastMessageManager(getActivity());
                        for (int i = 0; i < listOfContacts.size(); i++) {

                            // Each recipient gets a random index from 0 to 7, mapped by
                            // Utils.getColor. Codes and receiver numbers are ':'-joined in the
                            // same order, e.g. "c1:c2" and "n1:n2".
                            int random = (int) (Math.random() * 8 + 0);
                            int colorCode = Utils.getColor(random);
                            String recipNum = listOfContacts.get(i).contactMobileNumber;
                            // Only the last ten characters of each number are stored and used in
                            // the message id, matching the keys used elsewhere in this file.
                            recipNum = recipNum.substring(recipNum.length() - 10);
                            if (i == 0) {
                                colorCodes += colorCode;
                                broadcastReceivers += recipNum;
                            } else {
                                broadcastReceivers += ":" + recipNum;
                                colorCodes += ":" + colorCode;
                            }

                            String broadCastMessageId = recipNum + "_MSG_" + timeStamp;
                            BroadcastMessage broadcastMsg = new BroadcastMessage(broadCastId, "0", "true", isReplyAll, "", lastUpdated, loggedInUserName, broadCastMessageId, recipNum, loggedInUserName, broadCastText);
                            broadcastMsg.setSentStatus("MSG_FAILED");
                            int isAdded = databaseBrodcatMessageManager.addMessage(broadcastMsg);
                            System.out.println("isAdded  BroadcastMessage**** " + isAdded);
                        }
                        // The header is stored after all its messages. It uses the same broadcast
                        // id and ':'-joined lists, with the message text in two fields.
                        Broadcast broadcast = new Broadcast(broadCastId, null, expiryDate, colorCodes, broadcastReceivers, loggedInUserName, loggedInUserName, broadCastText, "0", "", Utils.utcTimeStamp(), broadCastText);
                        DatabaseBroadcastManager databaseBroadcastManager = Utils.getBroadcastManager(getActivity());
                        int isAdded = databaseBroadcastManager.addBroadcast(broadcast);
                        System.out.println("isAdded Broadcast **** " + isAdded);

                        hideKeyboard();
                        ChatListFragment chatListFragment = new ChatListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("from", "NewBroadcast");
                        chatListFragment.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, chatListFragment).addToBackStack(null).commit();
                        mCallback.onFragmentAttached(1);
                    }

                } else {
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
                // Runs after every send click, including one rejected for empty text, so a pending
                // invite list from GetRegisterStatus is offered once and then cleared by either
                // dialog button.
                if (unregisterContacts != null && unregisterContacts.size() > 0) {
                    dialogforUnregistered(unregisterContacts);
                }

            }
        });

        // Contacts are taken from memory first, then from the database, which also refills the
        // cache. Only when both are empty is the server asked, behind a progress dialog.
        if (LeoForceApplication.getDataController().getContactsDTO() != null && LeoForceApplication.getDataController().getContactsDTO().getContactsList().size() > 0) {

            List<Contact> contactList = LeoForceApplication.getDataController().getContactsDTO().getContactsList();
            contactHolder.clear();
            contactHolder.addAll(contactList);
            updateListView(contactHolder);
            // Preselected recipients are drawn only after updateListView, because
            // setSelectedContacts calls adapter.filter.
            if(selectedContacts != null && selectedContacts.size()>0){
                setSelectedContacts(selectedContacts,null);
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
        } else {
            List<Contact> contactList = dbContactManager.getAllContactLists();
            if (contactList != null && contactList.size() > 0) {

                LeoForceApplication.getDataController().deleteAllContacts();
                LeoForceApplication.getDataController().setContactsData(contactList);
                contactHolder.clear();
                contactHolder.addAll(contactList);
                updateListView(contactHolder);
                if(selectedContacts != null && selectedContacts.size()>0){
                    setSelectedContacts(selectedContacts,null);
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
            } else {
                // The server path builds the list itself in onPostExecute once the lookup returns.
                GetContactType getContactType = new GetContactType();
                getContactType.execute();
            }

        }

        return view;

    }

    public void backNavigation() {

        System.out.println("viewswitch.getDisplayedChild()*** " + viewswitch.getDisplayedChild());
        // Back acts on two levels. From the compose pane it returns to recipient picking; from the
        // picking pane it leaves for the screen named in comingFrom, defaulting to
        // ChatListFragment.
        if (viewswitch.getDisplayedChild() == 0) {

            if (comingFrom.equalsIgnoreCase("BroadcastFragment")) {
                getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new BroadcastFragment()).addToBackStack(null).commit();
            } else if (comingFrom.equalsIgnoreCase("ChatListFragment")) {
                getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new ChatListFragment()).addToBackStack(null).commit();
            } else if (comingFrom.equalsIgnoreCase("ContactsFragment")) {
                getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new ContactsFragment()).addToBackStack(null).commit();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new ChatListFragment()).addToBackStack(null).commit();
            }
        } else if (viewswitch.getDisplayedChild() == 1) {
            // Going back to picking resets the title and hides the send button and photo row.
            // Non-empty message text is copied onto the composeTest label.
            viewswitch.showPrevious();
            newBroadcastTitle.setText(R.string.new_broadcast_title);
            sendMessage.setVisibility(View.GONE);
            String textEntered =  composeText.getText().toString();
            if(!textEntered.equalsIgnoreCase(""))
                composeTest.setText(textEntered);
            addImage.setVisibility(View.GONE);
        }

    }

    /**
     * Matches by mobile number ignoring case, so a Contact object other than the one in the list
     * still counts as selected.
     */
    public boolean hasSelectedContact(Contact cnt) {
        boolean hasSelectedContact = false;
        for (int i = 0; i < selectedContacts.size(); i++) {
            if (selectedContacts.get(i).getContactMobileNumber().equalsIgnoreCase(cnt.getContactMobileNumber())) {
                hasSelectedContact = true;
                break;
            }
        }
        return hasSelectedContact;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Bitmap bitmap = null;

        System.out.println("requestCode " + requestCode + " resultCode" +
                resultCode);
        // 106 matches the camera request started from the attach dialog. Both branches end alike:
        // the preview is shown, isImageAttached is set, and a long press offers removal.
        if (requestCode == 106 && resultCode == Activity.RESULT_OK) {


            filePath = photoFile.getAbsolutePath();
            bitmap = getScaledBitmap();
            System.out.println("bitmap &&&&&&&&& " + bitmap);
            selectedImg.setVisibility(View.VISIBLE);
            selectedImg.setImageBitmap(bitmap);
            isImageAttached = true;
            selectedImg.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    createDeleteImageDialog();
                    return false;
                }
            });
        } else if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

            if (data == null)
                return;
            Uri uri = data.getData();

            System.out.println("uri path ***" + uri.getPath());

            // The gallery Uri is resolved to a file path through the MediaStore DATA column,
            // because getScaledBitmap and the upload service work on a path.
            String[] projection = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            filePath = null;
            if (cursor != null) {

                // Get the column index of MediaStore.Images.Media.DATA
                int column_index = cursor.getColumnIndex(projection[0]);

                // Gets the String value in the column of the first row; with no row or no path
                // column the uri's own path is taken, as with no cursor
                if (cursor.moveToFirst() && column_index >= 0)
                    filePath = cursor.getString(column_index);
                System.out.println("uri path ***" + filePath);
                cursor.close();
            }
            if (filePath == null) {
                filePath = uri.getPath();
            }


            bitmap = getScaledBitmap();

            selectedImg.setVisibility(View.VISIBLE);
            selectedImg.setImageBitmap(bitmap);
            isImageAttached = true;
            selectedImg.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    createDeleteImageDialog();
                    return false;
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createDeleteImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_img_newbroadcast);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Confirming only detaches the picture: the flag, preview and path are
                        // cleared, so the next send takes the text path.
                        isImageAttached = false;
                        selectedImg.setVisibility(View.GONE);
                        filePath = "";
                        jobberId = "";
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });
        builder.create();
        builder.show();
    }

    public void sendChatToRecipients(boolean isUnregisterCount) {

        // If the shared connection exists but is down, login runs on a new thread with the stored
        // credentials, and the send is posted back to the UI thread afterwards.
        if (LeoForceApplication.connecton != null) {
            if (!LeoForceApplication.connecton.isConnected()) {
                    Thread th = new Thread() {
                        @Override
                        public void run() {
                            try {
                                String uName = Utils.getStringPref(getActivity(), "userName");
                                String upass = Utils.getStringPref(getActivity(), "userPassword");
                                LeoForceApplication.getAppContxt().makeConnectionAvailable(uName, upass);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMessage();
                                    }
                                });
                            } catch (Exception e) {
                                // If the connect throws, the exception is printed and no send is
                                // posted, so the screen stays as it is.
                                e.printStackTrace();
                            }
                        }
                    };
                    th.start();
            } else {
                sendMessage();
            }
        }
    }

    public void sendMessage() {

                // Sends the trimmed compose text to every expanded recipient through createChat
                // with the current expiryDate, then closes the keyboard and returns to the chat
                // list.
                ArrayList<Contact> contactsWithGroup = getGroupContacts(selectedContacts);

                LeoForceApplication.getAppContxt().createChat(composeText.getText().toString().trim(), contactsWithGroup, getActivity(), expiryDate, false, 0, "");

                hideKeyboard();
                getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new ChatListFragment()).addToBackStack(null).commit();
                mCallback.onFragmentAttached(1);
            }


    /**
     * Flattens the selection into Contacts that carry only a number. A group adds each member's
     * user name except the logged-in user; anything else adds its mobile number.
     */
    public ArrayList<Contact> getGroupContacts(List<Contact> contacts) {

        ArrayList<Contact> contactsWithGroup = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            if (contact.getContactType() != null && contact.getContactType().equalsIgnoreCase("group")) {
                List<GroupUser> groupUserList = contact.getGroupInfo().getGropUsers();
                for (GroupUser groupUser : groupUserList) {
                    System.out.println(".groupUser.getUserName()() ***" + groupUser.getUserName());
                    // isDuplicate compares the last ten characters, so a group member who was also
                    // picked directly appears only once.
                    if (!groupUser.getUserName().equalsIgnoreCase(loggedInUserName)) {
                        if (!isDuplicate(groupUser.getUserName(), contactsWithGroup)) {
                            Contact cnt = new Contact("", groupUser.getUserName(), "", new Group());
                            contactsWithGroup.add(cnt);
                }
                    }
                }
            } else {
                System.out.println("contact.getContactMobileNumber() ***" + contact.getContactMobileNumber());
                Contact cnt = new Contact("", contact.getContactMobileNumber(), "", new Group());
                if (!isDuplicate(contact.getContactMobileNumber(), contactsWithGroup))
                    contactsWithGroup.add(cnt);
            }

        }

        return contactsWithGroup;
    }

    /**
     * Compares the last ten characters of both numbers, e.g. "001234567890" and "1234567890"
     * match. Both strings need at least ten characters, or substring throws.
     */
    private boolean isDuplicate(String cnt, List<Contact> list) {
        boolean hasDuplicate = false;
        for (int i = 0; i < list.size(); i++) {

            String number = list.get(i).getContactMobileNumber();
            number = number.substring(number.length() - 10);
            // cnt is cut inside the loop, but cutting an already ten-character string again leaves
            // it unchanged.
            cnt = cnt.substring(cnt.length() - 10);
            System.out.println("number ********** " + number);
            if (number.equalsIgnoreCase(cnt)) {
                hasDuplicate = true;
                break;
            }

        }

        return hasDuplicate;

    }

    /**
     * Reorders the given list in place: groups first, then registered contacts, then all others.
     * It builds a new adapter with the group count and the registered count.
     */
    public void updateListView(List<Contact> serverContactList) {

        List<Contact> tempContactList = new ArrayList<Contact>();
        List<Contact> registredContactList = new ArrayList<Contact>();
        List<Contact> groupContacts = new ArrayList<Contact>();
        int groupContactsSize = 0;

        // Groups come from the data controller and are wrapped as Contacts typed "group", with the
        // group attached and its name used twice.
        if (LeoForceApplication.getDataController().getGroupsDTO() != null) {
            List<Group> groupsList = new ArrayList<>();
            groupsList.addAll(LeoForceApplication.getDataController().getGroupsDTO().getGroupsList());
            if (groupsList != null && groupsList.size() > 0) {
                for (int i = 0; i < groupsList.size(); i++) {
                    Group group = groupsList.get(i);
                    Contact cont = new Contact(group.getGroupName(), group.getGroupName(), "group", group);
                    groupContacts.add(cont);
                }

                if(groupContacts != null && groupContacts.size() > 0) {
                    groupContactsSize = groupContacts.size();
                }

            }
        }

        tempContactList.addAll(serverContactList);
        // Every contact needs a non-null type here, because equalsIgnoreCase is called on it
        // directly.
        for (int i = 0; i < tempContactList.size(); i++) {
            if (tempContactList.get(i).getContactType().equalsIgnoreCase("register")) {
                registredContactList.add(tempContactList.get(i));
            }
        }

        // removeAll leaves the non-registered contacts in their original relative order.
        tempContactList.removeAll(registredContactList);

        // Clearing and refilling the argument changes contactHolder itself when that is what was
        // passed, and the item click listener relies on this for positions.
        serverContactList.clear();
        if(groupContactsSize > 0)
        serverContactList.addAll(groupContacts);
        serverContactList.addAll(registredContactList);
        serverContactList.addAll(tempContactList);

        System.out.println("updateListView ****" + serverContactList.size());
        adapter = new ContactListAdapter(getActivity(), serverContactList,groupContactsSize, registredContactList.size()) {
            @Override
            public void updateView(boolean value, ArrayList<Contact> selectedList) {
                System.out.println("value ***+" + value + "selectedList" + selectedList.size());
                if (value) {
                    System.out.println("in if nextTextView  ***+" + value);
                }
                super.updateView(value, selectedList);
            }
        };
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long arg3) {

                System.out.println("contactHolder.get(i).getContactType() ******" + contactHolder.get(position).getContactType());
                // A tap toggles selection: an unselected contact is added, a selected one removed,
                // then the chips are redrawn. contains uses Contact's equals, unlike the number
                // match in hasSelectedContact.
                if (!selectedContacts.contains(contactHolder.get(position))) {
                    selectedContacts.add(contactHolder.get(position));
                    setSelectedContacts(selectedContacts, null);
                } else {
                    selectedContacts.remove(contactHolder.get(position));
                    setSelectedContacts(selectedContacts, null);

                }

            }
        });
        listview.setOnScrollListener(new OnScrollListener() {
            int firstVisibleItemListView = 1;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change in scroll state hides the keyboard tied to composeText.
                Utils.hideSoftKeyBoard(getActivity(), composeText);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {


            }
        });

    }

    /**
     * Posting with zero delay defers the replacement until the current watcher callback has
     * returned. The cursor then moves to the end, and resetFlags ends the code-driven edit.
     */
    public void setSpannableText(final Spannable ssb) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                searchEdit.setText(ssb);
                searchEdit.setSelection(searchEdit.getText()
                        .toString().length());
                resetFlags();
            }
        }, 0);

    }

    public void resetFlags() {
        isTextAdditionInProgress = false;
        System.out.println("resetFlags  isTextAdditionInProgress  ***+"
                + isTextAdditionInProgress);
    }

    // Displays the selected contact names separated by commas, each as a chip
    public void setSelectedContacts(List<Contact> selectedContacts,
                                    List<Contact> selectedGroups) {
        // Rebuilds the whole field every time. An empty list clears it and hides the compose
        // button; otherwise the bottom UI is hidden and the compose button shown.
        System.out.println("selectedContacts ****" + selectedContacts.size());
        if (selectedContacts.size() == 0) {
            searchEdit.setText("");
            ((HomeScreen) getActivity()).showBottomUI();
            composeTest.setVisibility(View.GONE);
        } else {
            ((HomeScreen) getActivity()).hidebottomUI();
            composeTest.setVisibility(View.VISIBLE);
            // Each name, or a group's name, has commas stripped and a comma appended, e.g.
            // "Ann,Bob,". This keeps the split below aligned with the list.
            String spannableString = "";
            for (int i = 0; i < selectedContacts.size(); i++) {
                if (selectedContacts.get(i).getContactType() != null && selectedContacts.get(i).getContactType().equalsIgnoreCase("group")) {
                    String contactToBeAdded = selectedContacts.get(i).getGroupInfo().getGroupName().replace(",", "");
                    spannableString += contactToBeAdded + ",";
                } else {
                    String contactToBeAdded = selectedContacts.get(i)
                            .getContactName().replace(",", "");
                    spannableString += contactToBeAdded + ",";
                }
            }

            System.out.println("spannableString ****" + spannableString);

            // Spans follow the comma layout: chip j covers its name, and startSpan skips the
            // comma, e.g. "Ann,Bob," gives spans 0 to 3 and 4 to 7.
            SpannableStringBuilder ssb = new SpannableStringBuilder(spannableString);
            String[] spannableContacts = spannableString.split(",");
            BitmapDrawable bmpDrawable = null;
            int startSpan = 0;
            System.out.println("spannableContacts ****" + spannableContacts.length);
            for (int j = 0; j < spannableContacts.length; j++) {

                // Registered and group recipients are drawn with the type-0 layout and all others
                // with the gray one. Index j is shared with selectedContacts.
                if (selectedContacts.get(j).getContactType() != null && (selectedContacts.get(j).getContactType().equalsIgnoreCase("register") || selectedContacts.get(j).getContactType().equalsIgnoreCase("group"))) {
                    bmpDrawable = getBitmapFromText(spannableContacts[j], 0);

                } else {
                    bmpDrawable = getBitmapFromText(spannableContacts[j], 1);

                }
                bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());
                int endSpan = startSpan + spannableContacts[j].length();
                ssb.setSpan(new ImageSpan(bmpDrawable), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                searchEdit.setMovementMethod(LinkMovementMethod.getInstance());
                // Each chip is also clickable. A tap calls deleteString, which removes the chip at
                // the cursor position.
                ClickableSpan clickSpan = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        deleteString();

                    }
                };
                ssb.setSpan(clickSpan, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startSpan = endSpan + 1;
            }
            setSpannableText(ssb);
            // The filter is reset after every selection change, so all contacts show again.
            adapter.filter("");
        }

    }

    private void deleteString() {

        // Removes the chip at the cursor. The text from the cursor up to the next comma is taken
        // as the name and dropped from selectedContacts, then cut from the field with its comma.
        int[] selectionStartEnd = getSelectionStartAndEnd();
        int i = selectionStartEnd[0];
        int j = selectionStartEnd[1];
        isTextDeletedFromTouch = true;
        isTextAdditionInProgress = true;
        System.out.println("searchEdit.getText().toString() ***"
                + searchEdit.getText().toString() + "  i: " + i + " j: " + j);
        final SpannableStringBuilder sb = new SpannableStringBuilder(
                searchEdit.getText());
        String deletedSubString = sb.subSequence(Math.min(i, j),
                Math.max(i, j)).toString();
        System.out.println("deletedSubString***"
                + deletedSubString);
        deleteFromSelectedList(deletedSubString);
        boolean hasCommaAtLast = false;
        try {
            // The result is discarded; only the bounds check matters. It succeeds when j+1 lies
            // within the text, which decides whether the comma after the name is cut too.
            sb.subSequence(Math.min(i, j + 1), Math.max(i, j + 1)).toString();
            hasCommaAtLast = true;
        } catch (Exception e) {
            hasCommaAtLast = false;
        }
        sb.replace(Math.min(i, hasCommaAtLast ? j + 1 : j), Math.max(i,
                hasCommaAtLast ? j + 1 : j), "");

        // The new text is set after 10 ms and the flags cleared 50 ms later, so watcher calls
        // caused by setText still see the touch-deletion flags.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                searchEdit.setText(sb);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isTextAdditionInProgress = false;
                        isTextDeletedFromTouch = false;
                        searchEdit
                                .setMovementMethod(LinkMovementMethod
                                        .getInstance());

                    }
                }, 50);

            }
        }, 10);
    }

    public void deleteFromSelectedList(String selectedString) {
        System.out.println("selectedString *****" + selectedString);
        for (int i = 0; i < selectedContacts.size(); i++) {
            String name = selectedContacts.get(i).getContactName();
            System.out.println("name ******" + name);
            // Matches on the exact contact name, case-sensitive, and removes only the first match.
            // The break also stops the loop right after remove(i) shifts the indexes.
            if (selectedString.equals(name)) {
                selectedContacts.remove(i);
                if (selectedContacts.size() == 0) {
                    System.out.println("selectedContacts ******" + name);
                    ((HomeScreen) getActivity()).showBottomUI();
                    composeTest.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    private int[] getSelectionStartAndEnd() {

        int[] startEnd = new int[2];
        // The start is the cursor position, floored at 0.
        startEnd[0] = searchEdit.getSelectionStart() < 0 ? 0 : searchEdit
                .getSelectionStart();
        String str = searchEdit.getText().toString();
        // The end is the index of the next comma from the start, or -1 when none follows, e.g.
        // "Ann,Bob," with the cursor at 4 gives {4, 7}.
        startEnd[1] = str.indexOf(",", startEnd[0]);
        System.out.println("startEnd[1] ****** " + startEnd[1]);

        return startEnd;
    }

    private BitmapDrawable getBitmapFromText(String message, int type) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        TextView tv = null;
        if (type == 0) {
            tv = (TextView) getActivity().getLayoutInflater().inflate(
                    R.layout.textview, null);
        } else {
            tv = (TextView) getActivity().getLayoutInflater().inflate(
                    R.layout.textviewgray, null);
        }
        // Text size steps with screen density: up to 1 gets 20, up to 2 gets 25, up to 3 gets 40,
        // and up to 4 gets 50. Above 4, the layout's own size is kept.
        if (density <= 1.0F) {
            tv.setTextSize(20.0F);
        } else if ((density <= 2.0F) && (density > 1.0F)) {
            tv.setTextSize(25.0F);
        } else if ((density <= 3.0F) && (density > 2.0F)) {
            tv.setTextSize(40.0F);
        } else if ((density <= 4.0F) && (density > 3.0F)) {
            tv.setTextSize(50.0F);
        }
        tv.setText(message);
        tv.setTag(Integer.valueOf(1));
        // Utils renders the styled TextView into a drawable, which setSelectedContacts then bounds
        // to its intrinsic size and wraps in an ImageSpan.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) Utils.extractBitmapFromTextView(tv);
        return bitmapDrawable;
    }

    public void dialogforUnregistered(final List<String> unregisterContacts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Yes opens the SMS app with all numbers comma-joined in "address" and the invite text as
        // the body. No records the refusal in hasInviteToUnregistered.
        builder.setMessage(unregisterContacts.size() + " " + getResources().getString(R.string.alert_new_contact))
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                String msgToContacts = "";
                                for (int i = 0; i < unregisterContacts.size(); i++) {

                                    if (!msgToContacts.equalsIgnoreCase(""))
                                        msgToContacts += "," + unregisterContacts.get(i);
                                    else
                                        msgToContacts += unregisterContacts.get(i);
                                }
                                // Both buttons clear the list, so the same numbers are not offered
                                // again on the next send.
                                unregisterContacts.clear();
                                hasInviteToUnregistered = false;
                                Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
                                smsVIntent.setType("vnd.android-dir/mms-sms");
                                System.out.println("msgToContacts ****" + msgToContacts);
                                smsVIntent.putExtra("address", (msgToContacts));
                                smsVIntent.putExtra("sms_body", getResources().getString(R.string.invite_msg_text));
                                // Without an app for the SMS intent, startActivity throws; the
                                // exception is caught here and a toast reports it.
                                try {
                                    startActivity(smsVIntent);
                                } catch (Exception ex) {
                                    Toast.makeText(getActivity(), "Your sms has failed...",
                                            Toast.LENGTH_LONG).show();
                                    ex.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                unregisterContacts.clear();
                                hasInviteToUnregistered = true;
                            }
                        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using composeText's window token, which is the window of this whole
        // screen.
        imm.hideSoftInputFromWindow(composeText.getWindowToken(), 0);

    }

    /**
     * Reads the device contacts, asks the server which of them are registered, and tags them. All
     * UI work stays in onPreExecute and onPostExecute on the main thread.
     */
    private class GetContactType extends AsyncTask<Void, Void, Void> {
        HashMap<String, String> serverContactList;
        String response = "";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setMessage("Fetching contacts...");
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String registerUserNumber = Utils.getStringPref(getActivity(), "userName");
            // Preferences and device contacts are read on the background thread through
            // getActivity.
            contacts = Utils.getContacts(getActivity(), registerUserNumber);
            String postData = Utils.buildGetContactTypeRequestData(contacts, registerUserNumber);
            String URL = "http://" + Constants.SERVER + "/MessageApi/api/users?";
            String accessToken = Utils.getStringPref(getActivity(), "userAuthToken");
            String userName = Utils.getStringPref(getActivity(), "userName");
            String deviceID = Utils.getAndroidId(getActivity());
            try {
                response = ServiceDeligate.postDataMethod(URL, postData, accessToken, deviceID, userName);
                serverContactList = ResponseParser.parseGetContactTypeResponse(response);
                // Server keys are the last ten characters. The value "true" tags a contact as
                // register and anything else as unregister; numbers absent from the reply keep
                // their type.
                for (int i = 0; i < contacts.size(); i++) {
                    String number = contacts.get(i).getContactMobileNumber();
                    if (number.length() > 10)
                        number = number.substring(number.length() - 10);
                    if (serverContactList.containsKey(number)) {
                        if (serverContactList.get(number).equalsIgnoreCase("true")) {
                            contacts.get(i).contactType = "register";
                        } else {
                            contacts.get(i).contactType = "unregister";
                        }
                    }
                }

                // The tagged list is cached in the data controller, so the next time this screen
                // opens it takes the in-memory path.
                LeoForceApplication.getDataController().setContactsData(contacts);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The list is rebuilt from the tagged contacts, and the keyboard is forced open for
            // the search field.
            contactHolder.clear();
            contactHolder.addAll(contacts);
            updateListView(contactHolder);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Clears unregisterContacts and asks the server about typed numbers only. onPostExecute then
     * collects typed numbers reported as "false" plus every known unregistered number.
     */
    private class GetRegisterStatus extends AsyncTask {

        String[] unKnownContacts;
        String[] knownContacts = null;

        GetRegisterStatus(String unKnownContacts, String knownContacts) {
            if (unregisterContacts != null && unregisterContacts.size() > 0)
                unregisterContacts.clear();
            System.out.println("unKnownContacts *** +" + unKnownContacts + "  knownContacts" + knownContacts);
            // An empty string leaves its array null rather than holding one empty entry, which is
            // what split would give.
            if (!unKnownContacts.equalsIgnoreCase(""))
                this.unKnownContacts = unKnownContacts.split(",");

            if (!knownContacts.equalsIgnoreCase(""))
                this.knownContacts = knownContacts.split(",");

        }

        HashMap<String, String> unKnownContactList = null;
        String response = "";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setMessage("Please wait...");
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A server reply lets typed numbers reported as "false" be added. Known unregistered
            // numbers are added in both branches without any server check.
            if (unKnownContactList != null && unKnownContacts.length > 0) {

                for (int i = 0; i < unKnownContacts.length; i++) {
                    if (unKnownContactList.containsKey(unKnownContacts[i])) {
                        if (unKnownContactList.get(unKnownContacts[i]).equalsIgnoreCase("false")) {
                            System.out.println("unKnownContacts[i]  " + unKnownContacts[i]);
                            unregisterContacts.add(unKnownContacts[i]);
                        }
                    }

                }
                if (knownContacts != null && knownContacts.length > 0) {
                    for (int i = 0; i < knownContacts.length; i++) {
                        System.out.println("knownContacts  " + knownContacts[i]);
                        unregisterContacts.add(knownContacts[i]);
                    }
                }
            } else {

                if (knownContacts != null && knownContacts.length > 0) {

                    if (knownContacts != null && knownContacts.length > 0) {
                        for (int i = 0; i < knownContacts.length; i++) {
                            System.out.println("knownContacts  " + knownContacts[i]);
                            unregisterContacts.add(knownContacts[i]);
                        }
                    }
                }

            }
            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {

            // With no typed numbers, nothing is posted and unKnownContactList stays null, so
            // onPostExecute takes its second branch.
            if (unKnownContacts != null && unKnownContacts.length > 0) {

                String registerUserNumber = Utils.getStringPref(getActivity(), "userName");

                String postData = Utils.buildUnknownContactRequestData(unKnownContacts, registerUserNumber);

                System.out.println("postData ***" + postData);
                String URL = "http://" + Constants.SERVER + "/MessageApi/api/users?";
                String accessToken = Utils.getStringPref(getActivity(), "userAuthToken");
                String userName = Utils.getStringPref(getActivity(), "userName");
                String deviceID = Utils.getAndroidId(getActivity());
                try {
                    response = ServiceDeligate.postDataMethod(URL, postData, accessToken, deviceID, userName);
                    unKnownContactList = ResponseParser.parseGetContactTypeResponse(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

    }

    /**
     * Creates the target directory if it is missing, then creates an empty .jpg. createTempFile
     * adds random digits after the timestamp prefix, so names are unique.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Constants.pathToBUISent);
        if (!storageDir.exists())
            storageDir.mkdirs();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Builds one Broadcast header for the photo, with receivers and colors ':'-joined. Then, for
     * each recipient, a message string is prepared by Utils and stored as pending.
     */
    private String saveFileBroadcast(String filePath, int messageType, String title) {
        ArrayList<Contact> listOfContacts = getGroupContacts(selectedContacts);
        System.out.println("listOfContacts " + listOfContacts.size());
        String broadcastMsgIdS = "";
        Date date = new Date();
        String timeStamp = String.valueOf(date.getTime());
        String messageFrom = Utils.getStringPref(getActivity(), "userName");
        String broadCastId = messageFrom + "_" + timeStamp;
        String colorCodes = "";
        String broadcastReceivers = "";
        for (int i = 0; i < listOfContacts.size(); i++) {

            int random = (int) (Math.random() * 8 + 0);
            int colorCode = Utils.getColor(random);
            String recipNum = listOfContacts.get(i).contactMobileNumber;

            if (i == 0) {
                colorCodes += colorCode;
                broadcastReceivers += recipNum.substring(recipNum.length() - 10);
            } else {
                broadcastReceivers += ":" + recipNum.substring(recipNum.length() - 10);
                colorCodes += ":" + colorCode;
            }
        }

        String isReplyAll = "";
        isReplyAll = "false";
        if (listOfContacts.size() > 1)
            isReplyAll = "true";


        // The header uses the raw millisecond timestamp where the offline text path uses
        // Utils.utcTimeStamp.
        Broadcast broadcast = new Broadcast(broadCastId, null, expiryDate, colorCodes, broadcastReceivers, messageFrom, messageFrom, title, "0", "", timeStamp, "Photo");
        System.out.println("broadcast send user ID*** " + broadcast.getSenderUserId());
        for (int i = 0; i < listOfContacts.size(); i++) {
            try {
                String contact = listOfContacts.get(i).getContactMobileNumber();
                contact = contact.substring(contact.length() - 10);
                // The message id uses the full stored number, while the recipient passed along is
                // its last ten characters.
                String broadCastMessageId = listOfContacts.get(i).getContactMobileNumber() + "_MSG_" + timeStamp;

                String broadcastMsg = Utils.prepareFileSendBroadcastForTemp("", broadcast, loggedInUserName, contact, isReplyAll, messageType, filePath, broadCastMessageId);
                System.out.println("broadcastMsg 1111111111111" + broadcastMsg);
                // Returns the ids comma-joined, e.g. "n1_MSG_t,n2_MSG_t". If preparing a message
                // throws, that recipient's id is skipped and the loop continues.
                if (broadcastMsgIdS.equalsIgnoreCase("")) {
                    broadcastMsgIdS = broadCastMessageId;
                } else {
                    broadcastMsgIdS += "," + broadCastMessageId;

                }

                // saveFileBroadcastMsgToDB catches its own exceptions, so a failed store still
                // leaves the id in the returned list.
                saveFileBroadcastMsgToDB(broadcastMsg, messageType, "");

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Error Delivering block" + e.getMessage());

            }
        }

        // Observers are told only after every recipient's rows are written.
        LeoForceApplication.getAppContxt().notifyObservers("UPDATE_CHAT_INFO");

        return broadcastMsgIdS;
    }

    private void saveFileBroadcastMsgToDB(String broadCastToSave, int messageType, String planeMsg) {
        try {
            // Parses the prepared string back into a Broadcast and stores its first message as
            // MSG_PENDING.
            Broadcast broadcast = Utils.parseBroadCast(broadCastToSave, planeMsg);
            BroadcastMessage msg = broadcast.getBroadcastList().get(0);
            System.out.println("msg  saveFileBroadcastMsgToDB && " + msg);
            msg.setSentStatus("MSG_PENDING");

            DatabaseBrodcatMessageManager databaseBrodcatMessageManager = Utils.getBroadcastMessageManager(getActivity());
            databaseBrodcatMessageManager.addMessage(msg);

            DatabaseBroadcastManager databaseBrodcatManager = Utils.getBroadcastManager(getActivity());
            List<Broadcast> broadcastList = databaseBrodcatManager.getBroadcastById(broadcast.getId());

            // The header is added only if no broadcast with this id exists yet. The first
            // recipient creates it and also pushes it into the data controller; later recipients
            // only add messages.
            if (broadcastList != null && broadcastList.size() == 0) {
                databaseBrodcatManager.addBroadcast(broadcast);

                List<Broadcast> broadcasttoSet = new ArrayList<Broadcast>();
                broadcasttoSet.add(broadcast);

                LeoForceApplication.getAppContxt();
                LeoForceApplication.getDataController().setBroadCastData(broadcasttoSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public Bitmap getScaledBitmap() {
        Bitmap scaledBitmapImage = null;
        File file = new File(filePath);
        try {

            if (file.exists()) {
                System.out.println("file.exists() **");
                // Loads filePath scaled by Utils, passing the file size in KB. The method returns
                // null when the file is missing or loading throws.
                long size = file.length() / 1024;
                scaledBitmapImage = Utils.getScaledBitmap(file.getAbsolutePath(), size);
                System.out.println("scaledBitmapImage ***** " + scaledBitmapImage);

                ExifInterface exif = new ExifInterface(file.getAbsolutePath());

                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                System.out.println("image orientation **" + orientation);
                // Rotates according to the EXIF orientation tag for 90, 180 or 270 degrees. Other
                // values, including mirrored ones, leave the bitmap as loaded.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    System.out.println("in if **" + orientation);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);
                    scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180);
                    scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scaledBitmapImage;
    }
    public class CustomCommaTokenizer extends MultiAutoCompleteTextView.CommaTokenizer {

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Drops the last character of the base tokenizer's result, so a name terminated as
            // "name, " becomes "name,". A token already ending in a comma loses that comma.
            CharSequence charSequence = super.terminateToken(text);
            return charSequence.subSequence(0, charSequence.length() - 1);
        }
    }

}
