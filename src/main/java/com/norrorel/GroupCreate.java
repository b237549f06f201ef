/*
 * Lets the user pick contacts for a chat group, shows them as tappable chips in a search field,
 * and sends a create or update request to the chat group service. Contacts enter selectedContacts
 * in three ways: from the fragment arguments, from taps on list rows, or by typing a ten-character
 * phone number. Every change to that list is drawn back into the field by setSelectedContacts, and
 * tapping a chip removes it again through deleteString. The search field's TextWatcher keeps the
 * chip text and selectedContacts in step when the user backspaces over a trailing comma. The
 * Create/Update button label picks the background task, which posts XML, stores the returned group
 * locally and returns to ContactsFragment.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrorel.adapters.ContactListAdapter;
import com.norrorel.db.DatabaseGroupManager;
import com.norrorel.db.DatabaseGroupUserManager;
import com.norrorel.model.Contact;
import com.norrorel.model.Group;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.json.XML;

/**
 * The fields below are shared by onCreateView's listeners, the chip builder and the two background
 * tasks, all of which read or change selectedContacts directly.
 */
public class GroupCreate extends Fragment {
    ListView listview;
    MultiAutoCompleteTextView searchEdit;
    ImageView backNav;
    TextView createGroup;
    EditText groupEditName,groupCreateName;
    ContactListAdapter adapter;
    /**
     * Contacts currently chosen for the group, in chip order; index j here must match the j-th
     * comma-separated token in the search field, which both setSelectedContacts and the backspace
     * handling rely on.
     */
    List<Contact> selectedContacts = new ArrayList<Contact>();
    ScrollView scroll;
    /**
     * Working copy of the cached contact list, reordered in place by updateListView so registered
     * contacts come first; list row positions index into it.
     */
    List<Contact> contactHolder = new ArrayList<Contact>();
    /**
     * Group name received from the arguments in edit mode; it only seeds the edit field.
     */
    String prevGroupName ="";
    String newGroupName ="";
    /**
     * Server id of the group being edited; stays 0 in create mode and is sent as groupid by the
     * edit task.
     */
    int groupId;
    String isEdit = "";
    HashMap<String, String> hashNames = null;

    /**
     * Cursor positions captured before and after each edit of the search field, used to locate the
     * characters removed by a keyboard deletion.
     */
    private int beforeChangeIndex = 0;
    private int afterChangeIndex = 0;
    private int stringLength = 0;
    /**
     * Full field text captured in beforeTextChanged, compared with the new length in
     * afterTextChanged to detect a deletion.
     */
    private String changeString = "";
    public boolean isTextAdditionInProgress = false;
    public boolean isTextDeletedFromTouch = false;



    /**
     * Text before and after the latest change; their length difference tells onTextChanged whether
     * exactly one character was removed.
     */
    String prevString = "";
    String currentString = "";


    /**
     * Characters the group name fields refuse; the filter below compares incoming text against
     * this set as one whole string.
     */
    private String blockCharacterSet = "\":;.@~#^|$%&*!?/+-_*=\u00f7,'<>\u00a3[]{})(\u201c\u201d\u00ab\u00bb\u20ac\u00b6\"\u00d7\u00ff\u00f8\u00b5\u00eb\u00fa\u00f9\u00fd\u00ff\u00fc\u00a5\u00a9|\u00eb\u00e6\u00d1\u00b0\u00bf\u00a1\u00b7\u00b4\u0413\u00ac\u03bc\u00a7`\u00a4\u20b9\u17db\u20aa";


    /**
     * Shared by both name fields. Returning "" discards the incoming text and returning null
     * accepts it unchanged, following the InputFilter contract.
     */
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            System.out.println("InputFilter  ******* "+source);


            // Any surrogate code unit means the input includes a character outside the Basic
            // Multilingual Plane, such as most emoji, and the whole insertion is dropped.
            for (int i = start; i < end; i++) {
                if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                    return "";
                }
            }

            // The test is a substring match of the entire inserted text. A single typed character
            // is rejected when it occurs anywhere in the set, while multi-character input is
            // rejected only when it appears there as one contiguous run. A deletion has an empty
            // source, which also matches and yields the same empty replacement.
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };

    /**
     * Number of registered contacts, which updateListView places at the front of the list; the
     * adapter receives it to tell the two groups apart.
     */
    int registredContectsSize =0;

    /**
     * Inflates the layout and sets up create or edit mode from the arguments. It then wires the
     * back, create/update and search listeners, fills the contact list from the cached data and
     * shows any passed-in contacts as chips.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.creategroup, container, false);
        listview = (ListView)view.findViewById(R.id.contactList);
        createGroup = (TextView)view.findViewById(R.id.createGroup);
        groupEditName = (EditText)view.findViewById(R.id.groupEditName);
        groupEditName.setFilters(new InputFilter[]{filter});
        groupCreateName = (EditText) view.findViewById(R.id.groupCreateName);
        groupCreateName.setFilters(new InputFilter[]{filter});
        backNav = (ImageView)view.findViewById(R.id.backNav);
        scroll = (ScrollView)view.findViewById(R.id.scrollView);
        // In edit mode the arguments carry the preselected contacts, the marker "EditContacts",
        // the current name and the group id; with arguments but no edit marker, the label and
        // field visibility stay as the layout defines them.
        Bundle bundle = getArguments();
        if(bundle!=null){
            selectedContacts = bundle.getParcelableArrayList("selected_contacs");
            isEdit =  bundle.getString("EditContacts");
            System.out.println("size of contacts &&&&&"+selectedContacts.size()+ "isEdit "+isEdit);
            if(isEdit!=null && isEdit.equalsIgnoreCase("EditContacts")){
                prevGroupName = bundle.getString("groupName");
                groupId = bundle.getInt("groupId");
                groupEditName.setVisibility(View.VISIBLE);
                groupCreateName.setVisibility(View.GONE);
                groupEditName.setText(prevGroupName);
                // The label doubles as the mode flag: the click handler below treats any text
                // other than "Create" as an update.
                createGroup.setText("Update");
                System.out.println("groupName *** "+prevGroupName + " groupId " +groupId);

            }
        }else{
            createGroup.setText("Create");
            groupEditName.setVisibility(View.GONE);
            groupCreateName.setVisibility(View.VISIBLE);

        }

        backNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back by replacing the container with a fresh ContactsFragment and pushes
                // this screen onto the back stack rather than popping it.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, new ContactsFragment()).addToBackStack(null).commit();
            }
        });

        createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a connection only a message is shown and nothing is sent.
                if(!Utils.isConnected(getActivity())) {
                    Utils.createDialog(getActivity(), getActivity().getResources().getString(R.string.nointernet));
                }
                else {
                    if (createGroup.getText().toString().equalsIgnoreCase("Create")) {


                        // create a new group
                        String groupName = groupCreateName.getText().toString();
                        // Turns Java escape sequences typed into the name into real characters, so
                        // a typed backslash followed by n becomes a newline before the name is
                        // escaped again as XML for the request.
                        groupName = StringEscapeUtils.unescapeJava(groupName);
                        // Checks run in this order, so with an empty name and no contacts only the
                        // name prompt appears.
                        if (selectedContacts.size() > 0 && !groupName.equalsIgnoreCase("")) {

                            Utils.hideSoftKeyBoard(getActivity(), groupCreateName);

                            // Shadows the button field of the same name within this block only.
                            CreateGroupAsyncTask createGroup = new CreateGroupAsyncTask(groupName);
                            createGroup.execute();

                        } else if (groupName.equalsIgnoreCase("")) {
                            createDialog("Please enter group name");
                        } else if (selectedContacts.size() == 0) {
                            createDialog("Please add atleast one contact");
                        }


                    } else {


                        // The update path sends the name as typed, without the unescaping applied
                        // on creation, and leaves the keyboard open.
                        String groupName = groupEditName.getText().toString();

                        if (selectedContacts.size() > 0 && !groupName.equalsIgnoreCase("")) {
                            EditGroupAsyncTask editGroupAsyncTask = new EditGroupAsyncTask(groupName);
                            editGroupAsyncTask.execute();
                        } else if (groupName.equalsIgnoreCase("")) {
                            createDialog("Please enter group name");
                        } else if (selectedContacts.size() == 0) {
                            createDialog("Please add atleast one contact");
                        }
                    }

                }



            }
        });

        searchEdit = (MultiAutoCompleteTextView)view.findViewById(R.id.autoComplete);
        // Interprets edits in the chip field. Backspacing over a trailing comma drops the last
        // chip, and a trailing comma resets the list filter. Otherwise the last token filters the
        // list and may add a contact when it is a ten-character phone number.
        searchEdit.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                System.out.println("onTextChanged &&&&&&&&&&"+cs.toString());

                currentString = cs.toString();

                String text = cs.toString().trim();

                // Positive when text was removed; 1 means exactly one character went, typically a
                // backspace.
                int legthDiffrence = prevString.length() - currentString.length();
                System.out.println("prevString " + prevString+"legthDiffrence "+legthDiffrence+" currentString "+currentString);
                // Example: with chips "Ann,Bob," a backspace leaves "Ann,Bob"; splitting gives two
                // tokens, so selectedContacts index 1 (Bob) is removed and the remaining chips are
                // rebuilt.
                if(prevString.endsWith(",") && legthDiffrence == 1){

                    isTextAdditionInProgress = true;
                    String[] contacts = text.split(",");
                    // A remaining length of ten is taken to mean the field held a single
                    // ten-character entry, so the field, list filter and whole selection are
                    // cleared instead of removing by index; the setText call re-enters this
                    // watcher before the current call returns.
                    if(currentString.length() == 10){
                        searchEdit.setText("");
                        if(adapter!=null){
                            adapter.filter("");
                        }
                        selectedContacts.clear();

                    }else {

                        System.out.println("lenght &&&" + contacts.length);
                        selectedContacts.remove(contacts.length - 1);

                        // Chips are rebuilt only when contacts remain; the rebuild itself sets the
                        // field text asynchronously.
                        if (selectedContacts.size() > 0)
                            setSelectedContacts(selectedContacts);
                    }
                }
                else if(text.endsWith(",") && adapter!=null){
                    // Right after a comma no token is being typed, so the full list is shown
                    // again.
                    adapter.filter("");
                }else {

                    isTextAdditionInProgress = true;
                    String[] contacts = text.split(",");
                    // The text after the last comma is the token being typed; for "Ann,98765" it
                    // is "98765". This branch only runs when the trimmed text does not end with a
                    // comma, so the last token is never the empty string that split would drop.
                    String searchText = contacts[contacts.length - 1];

                    System.out.println("searchText ***"+searchText);


                    if (adapter != null) {
                        adapter.filter(searchText);
                    }
                    // Only a ten-character token that the platform accepts as a global phone
                    // number is turned into a contact.
                    if (searchText.length() == 10) {

                        if(PhoneNumberUtils.isGlobalPhoneNumber(searchText)){
                            // Returns early when a chosen contact already has exactly this number,
                            // ignoring case.
                            for (int i = 0; i < selectedContacts.size(); i++) {
                                if (selectedContacts.get(i).getContactMobileNumber().equalsIgnoreCase(searchText)) {
                                    System.out.println("already exist  ***");
                                    return;
                                }
                            }


                            Contact cnt = null;
                            // Searches the cached contacts for a number containing the token, and
                            // the last match in list order wins, so "+919876543210" matches token
                            // "9876543210". When cached contacts exist but none matches, nothing
                            // is added. Only with no cached contacts is a contact created on the
                            // spot, using the number as both name and number.
                            if (contactHolder != null && contactHolder.size() > 0) {
                                for (int i = 0; i < contactHolder.size(); i++) {
                                    if (contactHolder.get(i).getContactMobileNumber().contains(searchText)) {
                                        cnt = contactHolder.get(i);
                                    }
                                }
                            } else {
                                cnt = new Contact(searchText, searchText, null, null);
                            }

                            if (cnt != null && !hasSelectedContact(cnt)) {
                                selectedContacts.add(cnt);


                                setSelectedContacts(selectedContacts);
                            }
                        }

                    }
                }



            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int sindex,int arg2, int arg3)
            {



                // Captures the pre-change text and cursor before the edit is applied, since
                // onTextChanged and afterTextChanged only see the result.
                prevString = arg0.toString();
                beforeChangeIndex = searchEdit.getSelectionStart();
                changeString = arg0.toString();
            }

            @Override
            public void afterTextChanged(Editable content){


                System.out.println("afterTextChanged ***"+content.toString());

                // Posting defers the scroll to a later message on the UI thread, after the text
                // change has been processed, so the last line of chips stays visible.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.fullScroll(View.FOCUS_DOWN);
                    }
                });


                System.out.println("isTextAdditionInProgress *** "+isTextAdditionInProgress+"isTextDeletedFromTouch** "+isTextDeletedFromTouch);
                afterChangeIndex = searchEdit.getSelectionEnd();

                // Example: "Ann,Bob" with the cursor at 7 and one backspace gives cursor 6, so the
                // removed text is changeString.substring(6, 7), "b". Any exception from
                // out-of-range indices is swallowed, and the result is only logged.
                if (!isTextDeletedFromTouch && content.toString().length() < changeString.length()) {
                    // text deleted from Keyboard
                    try {
                        String deletedString = changeString.substring(afterChangeIndex, beforeChangeIndex);
                        System.out.println("deletedString ***" + deletedString);
                    } catch (Exception e) {

                    }


                } else {

                    System.out.println("afterTextChanged 22222222***"+content.toString());

                }

            }


        });


        // Seeds contactHolder from the shared contact cache and hands it to updateListView, which
        // reorders it in place, so list rows and contactHolder indices address the same contacts.
        if(LeoForceApplication.getDataController().getContactsDTO()!=null && LeoForceApplication.getDataController().getContactsDTO().getContactsList().size()>0) {

            List<Contact> contactList = LeoForceApplication.getDataController().getContactsDTO().getContactsList();
            System.out.println("contactList.size()"+contactList.size());
            contactHolder.clear();
            contactHolder.addAll(contactList);
            updateListView(contactHolder);


        }else{
            System.out.println("else case **");
        }
        // Contacts passed in the arguments appear as chips as soon as the view is created.
        if(selectedContacts.size()>0){
            setSelectedContacts(selectedContacts);
        }



        return view;
    }

    /**
     * Membership is decided by mobile number ignoring case, not by object identity; the first
     * match ends the scan.
     */
    public boolean hasSelectedContact(Contact cnt){

        boolean hasSelectedContact = false;
        for (int i = 0; i < selectedContacts.size() ; i++) {
            if(selectedContacts.get(i).getContactMobileNumber().equalsIgnoreCase(cnt.getContactMobileNumber())){
                hasSelectedContact = true;
                break;
            }

        }
        return hasSelectedContact;

    }

    /**
     * Shows a message with a single OK button that only dismisses it.
     */
    public void createDialog(String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });
        Dialog dialog =builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Reorders the given list in place so contacts whose type is "register" (any case) come first,
     * each group keeping its original order. It then builds a fresh adapter and row click handler
     * over the list. Example: [A other, B register, C other] becomes [B, A, C] with
     * registredContectsSize 1. Because the list object itself is rewritten, callers holding it,
     * such as contactHolder, see the new order.
     */
    public void updateListView(List<Contact> serverContactList){

        if(serverContactList!=null && serverContactList.size()>0){
            List<Contact> tempContactList = new ArrayList<>();
            List<Contact> registredContactList = new ArrayList<>();

            tempContactList.addAll(serverContactList);

            for (int i = 0; i < tempContactList.size(); i++) {
                if(tempContactList.get(i).getContactType().equalsIgnoreCase("register")){
                    registredContactList.add(tempContactList.get(i));
                }
            }

            // For an empty list the partition is skipped and the previous count is kept.
            registredContectsSize = registredContactList.size();

            // removeAll uses Contact equality, so when each contact appears once exactly the
            // non-registered entries remain.
            tempContactList.removeAll(registredContactList);
            serverContactList.clear();
            serverContactList.addAll(registredContactList);
            serverContactList.addAll(tempContactList);



        }
        System.out.println("updateListView ****"+serverContactList.size());
        // The override only logs before delegating, so the adapter behaves as the base
        // ContactListAdapter.
        adapter = new ContactListAdapter(getActivity(),serverContactList,0, registredContectsSize){
            @Override
            public void updateView(boolean value, ArrayList<Contact> selectedList) {

                System.out.println("value ***+"+value+"selectedList"+selectedList.size());
                super.updateView(value, selectedList);
            }
        };
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Row taps toggle membership using the list's equality check: an unchosen contact
                // is appended, a chosen one removed, and the chips are rebuilt either way. The row
                // position i is used directly as an index into contactHolder.
                if(!selectedContacts.contains(contactHolder.get(i))) {
                    System.out.println("name " + contactHolder.get(i).getContactName()+"  number "+contactHolder.get(i).getContactMobileNumber());
                    selectedContacts.add(contactHolder.get(i));
                    System.out.println("name "+selectedContacts.get(selectedContacts.size()-1).getContactName());
                    setSelectedContacts(selectedContacts);
                }else{
                    selectedContacts.remove(contactHolder.get(i));
                    setSelectedContacts(selectedContacts);
                }
            }
        });
    }

    /**
     * Replaces the field text 20 ms later on the current thread's looper, so the change lands
     * after the TextWatcher callback that triggered it has returned; the cursor then moves to the
     * end so typing continues after the last chip.
     */
    public void setSpannableText(final Spannable ssb){




        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchEdit.setText(ssb);
                searchEdit.setSelection(searchEdit.getText().toString().length());
            }
        }, 20);



    }

    /**
     * Renders the selection as "Name1,Name2," with an image chip over each name and a click span
     * over the same range. Commas are stripped from names first, so splitting the text yields one
     * token per contact and token j lines up with selectedContacts j. An empty selection just
     * clears the field, which the watcher then sees as an ordinary edit.
     */
    public void setSelectedContacts(List<Contact> selectedContacts){

        if(selectedContacts.size()==0){
            searchEdit.setText("");
        }else {
            if(LeoForceApplication.getDataController().getContactsDTO()!=null) {
                hashNames = LeoForceApplication.getDataController().getContactsDTO().getHasgNames();
            }
            System.out.println("selectedContacts ****"+selectedContacts.size());
            String spannableString = "";
            for(int i=0; i < selectedContacts.size(); i++){
                String contactToBeAdded = selectedContacts.get(i).getContactName().replace(",","");
                spannableString +=contactToBeAdded+",";

            }

            // Example: "Ann,Bob," gives spans over 0..3 and 4..7; startSpan skips each comma by
            // adding one, so the commas themselves carry no chip.
            SpannableStringBuilder ssb = new SpannableStringBuilder(spannableString);
            String[] spannableContacts = spannableString.split(",");
            BitmapDrawable bmpDrawable;
            int startSpan = 0 ;
            for(int j=0;j <spannableContacts.length ; j++){



                    // Registered contacts use the first chip style (type 0) and all others the
                    // gray one (type 1).
                    if(selectedContacts.get(j).getContactType()!=null && selectedContacts.get(j).getContactType().equalsIgnoreCase("register")){
                        bmpDrawable = getBitmapFromText(spannableContacts[j],0);
                    }else {
                        bmpDrawable = getBitmapFromText(spannableContacts[j],1);
                    }

                // An ImageSpan needs explicit bounds; the intrinsic size keeps the chip image
                // unscaled.
                bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());

                int endSpan = startSpan+spannableContacts[j].length();

                ssb.setSpan(new ImageSpan(bmpDrawable), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // LinkMovementMethod is what routes taps to the ClickableSpan; setting it inside
                // the loop repeats the same assignment.
                searchEdit.setMovementMethod(LinkMovementMethod.getInstance());
                // When a chip is touched, LinkMovementMethod sets the selection to this span's
                // range, which deleteString then reads to find the chip.
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        // remove the tapped contact from the field

                        deleteString();
                    }
                };
                ssb.setSpan(clickSpan,startSpan,endSpan,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                startSpan = endSpan+1;


            }

            setSpannableText(ssb);

            // Clears the list filter so the full contact list shows after each change.
            if(adapter!=null) {
                adapter.filter("");
            }
        }
    }

    /**
     * Removes the tapped chip. The current selection marks its range, and the matching contact is
     * dropped from selectedContacts by name. The chip and its trailing comma are then cut from a
     * copy of the text that keeps the other chips' spans. Example: "Ann,Bob," with Bob selected at
     * 4..7 removes 4..8, leaving "Ann,".
     */
    private void deleteString() {

        int[] startAndEnd = getSelectionStartAndEnd();

        int startOfString = startAndEnd[0];
        int endOfString = startAndEnd[1];

        SpannableStringBuilder sb = new SpannableStringBuilder(searchEdit.getText());

        String clickedString = sb.subSequence(Math.min(startOfString,endOfString) ,Math.max(startOfString,  endOfString)).toString();


        deleteFromSelectedList(clickedString);


        // also remove the trailing comma if there is one
        boolean isCommaIsAtlast = true;
        // subSequence throws when end + 1 runs past the text, meaning the chip has no character
        // after it; only then is the deletion limited to the chip itself.
        try {
            clickedString = sb.subSequence(Math.min(startOfString,endOfString+1)  ,Math.max(startOfString,  endOfString+1)).toString();
        }
        catch(Exception e) {
            isCommaIsAtlast = false;
        }



        int startDeleteIndex = Math.min(startOfString,isCommaIsAtlast? endOfString+1 : endOfString);
        int endDeleteIndex = Math.max(startOfString,isCommaIsAtlast? endOfString+1 : endOfString);

        sb.replace(startDeleteIndex,  endDeleteIndex, "");


        // The new text is applied 10 ms later and the movement method is re-set 50 ms after that.
        // setText fires the watcher; in the example the drop from 8 to 4 characters, ending in a
        // comma, only resets the list filter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                searchEdit.setText(sb);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchEdit.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }, 50);
            }
        }, 10);


    }


    /**
     * Removes only the first contact whose name equals the chip text exactly, case-sensitively;
     * contacts sharing that name stay selected.
     */
    public void deleteFromSelectedList(String selectedString) {

        for (int i = 0; i < selectedContacts.size(); i++) {

            String name = selectedContacts.get(i).getContactName();

            if (selectedString.equals(name)) {
                selectedContacts.remove(i);
                break;
            }
        }

    }


    /**
     * A selection end of -1 means there is no selection; both ends are clamped to 0 so callers can
     * index the text.
     */
    private int[] getSelectionStartAndEnd() {
        int[] selectionStartAndEnd = new int[2];
        selectionStartAndEnd[0] = searchEdit.getSelectionStart() < 0 ? 0:searchEdit.getSelectionStart(); // to handle negative indices
        selectionStartAndEnd[1] = searchEdit.getSelectionEnd() >= 0 ? searchEdit.getSelectionEnd():0;
        return selectionStartAndEnd;
    }
    /**
     * Renders a chip by inflating a styled TextView (type 0 for registered, otherwise gray),
     * sizing its text by screen density and turning it into a bitmap through Utils. setTextSize
     * takes scaled pixels. Densities up to 1 get 20, above 1 to 2 get 25, above 2 to 3 get 40 and
     * above 3 to 4 get 50. For example, 2.625 gives 40, and above 4 the layout's own size is kept.
     */
    private BitmapDrawable getBitmapFromText(String text,int type) {


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        TextView textView;
        if(type==0){
            textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.textview, null);
        }else{
            textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.textviewgray, null);
        }

        if(density<=1){
            textView.setTextSize(20);
        }else if(density<=2 && density>1){
            textView.setTextSize(25);
        }else if(density<=3 && density>2){
            textView.setTextSize(40);
        }else if(density<=4 && density>3){
            textView.setTextSize(50);
        }

        textView.setText(text);
        textView.setTag(1);

        // The Utils result is cast, so it must be a BitmapDrawable.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)Utils.extractBitmapFromTextView(textView);


        return bitmapDrawable;


    }

    /**
     * Sends the edited group to the server and, on success, syncs the local database, the
     * in-memory group list and the screen. It is a raw AsyncTask with no parameters or result;
     * onPreExecute and onPostExecute run on the UI thread around doInBackground.
     */
    private class EditGroupAsyncTask extends AsyncTask{
        ProgressDialog ringProgressDialog;
        String groupName= "";

        EditGroupAsyncTask(String grpName) {

            groupName = grpName;
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it, which
            // always happens because doInBackground catches every exception.
            ringProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            ringProgressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Group group;

            String URL = "http://" + Constants.SERVER + "/MessageApi/api/chatgroup";
            String name = Utils.getStringPref(getActivity(), "userName");

            // groupName is XML-escaped; newGroupName and the phone numbers are inserted as they
            // are.
            String postData = "<groupchat><groupid>"+groupId+"</groupid><groupname>"
                    +StringEscapeUtils.escapeXml10(groupName)+"</groupname><groupnewname>"+newGroupName+"</groupnewname><groupusers>";

            // The current user goes first with isNew 1 and everyone else gets isNew 0; a contact
            // whose number equals the stored user name, ignoring case, is skipped so the user is
            // not listed twice.
            postData = postData + "<groupuser><isNew>"+1+"</isNew><username>" + Utils.getStringPref(getActivity(),"userName") + "</username></groupuser>";


            for (int i = 0; i < selectedContacts.size(); i++) {

                if(!selectedContacts.get(i).getContactMobileNumber().equalsIgnoreCase(name)) {
                    postData = postData + "<groupuser><isNew>" + 0 + "</isNew><username>" + selectedContacts.get(i).getContactMobileNumber() + "</username></groupuser>";

                }
            }

            postData = postData + "</groupusers></groupchat>";
            System.out.println("postData *****"+postData);

            try {
                String auth = Utils.getStringPref(getActivity(),"userAuthToken");
                // The request carries the auth token, the Android id and the user name. The XML
                // reply is converted to JSON, and its groupchatresponse element must hold a Status
                // field; otherwise the exception is caught and nothing changes.
                String response = ServiceDeligate.postDataMethod(URL, postData,auth, Utils.getAndroidId(getActivity()),name);

                JSONObject jo = XML.toJSONObject(response);
                System.out.println("jo***"+jo);
                JSONObject groupResponse = jo.getJSONObject("groupchatresponse");
                String status =   groupResponse.getString("Status");
                // A successful update is reported with the same "Created" status as creation.
                if(status.equalsIgnoreCase("Created")){
                    group = ResponseParser.parseGroupCreateResponse(jo);
                    DatabaseGroupManager databaseGroupManager = Utils.getGroupManager(getActivity());

                    DatabaseGroupUserManager databaseGroupUserManager = Utils.getGroupUserManager(getActivity());
                    List<Group> dbGroupList =  databaseGroupManager.getGroupById(group.getGroupId());

                    // Only a group already stored locally is updated: its name is replaced, then
                    // its members are deleted and re-added from the reply in that order, so
                    // removed members disappear.
                    if (dbGroupList.size() > 0) {

                        Group dbGroup = dbGroupList.get(0);
                        dbGroup.setGroupName(group.getGroupName());

                        databaseGroupManager.updateGroup(dbGroup);

                        databaseGroupUserManager.deleteGroupUsers(group.getGroupId());
                        databaseGroupUserManager.addGroupUsersAll(group.getGropUsers());
                    }

                    List<Group> groupsList = LeoForceApplication.getDataController().getGroupsDTO().getGroupsList();


                    // Replaces each cached group with the same id in place by removing and
                    // reinserting at index i, which keeps list order; the loop continues past a
                    // match.
                    for(int i =0; i < groupsList.size() ; i++){
                        Group groupItem = groupsList.get(i);
                        if(groupItem.getGroupId() == group.getGroupId()){
                            groupsList.remove(i);
                            groupsList.add(i,group);
                        }
                    }

                    // Returns to the contact list without adding to the back stack.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, new ContactsFragment());
                    transaction.commit();
                }else if(status.equalsIgnoreCase("Error")) {

                    // A server-side failure carries a Reason, shown through runOnUiThread because
                    // doInBackground runs off the UI thread; both buttons only dismiss.
                    final String reason = groupResponse.getString("Reason");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(reason)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                        }
                                    })
                                    .setTitle("Delete Broadcast");
                            Dialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread once the background work ends.
         */
        @Override
        protected void onPostExecute(Object o) {
            if(ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Creates a new group by posting its name and members. On success it stores the returned group
     * and its users locally, publishes the group to the shared data controller and returns to the
     * contact list.
     */
    private class CreateGroupAsyncTask extends AsyncTask{
        ProgressDialog ringProgressDialog;
        String serverResponse = "";
        String groupName = "";


        CreateGroupAsyncTask(String grpName){

            groupName = grpName;
        }


        @Override
        protected void onPreExecute() {
            ringProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            ringProgressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String authToken = Utils.getStringPref(getActivity(),"userAuthToken");


            String userName= Utils.getStringPref(getActivity(), "userName");
            String deviceID= Utils.getAndroidId(getActivity());

            String url = "http://" + Constants.SERVER + "/MessageApi/api/chatgroup";

            // Group id 0 is sent for a new group; the name is XML-escaped and the current user is
            // listed first with isNew 1.
            String postData = "<groupchat><groupid>"+0+"</groupid><groupname>"+StringEscapeUtils.escapeXml10(groupName)+"</groupname><groupusers>"+
                    "<groupuser><isNew>"+1+"</isNew><username>"+userName+"</username></groupuser>";

            for(int i=0; i < selectedContacts.size(); i++){
                String contact =  selectedContacts.get(i).getContactMobileNumber();
                // Numbers longer than ten characters keep only their last ten, so "+919876543210"
                // is sent as "9876543210". Unlike the edit task, the current user is not filtered
                // out of the member list here.
                if (contact.length() > 10) contact = contact.substring(contact.length() - 10);

                postData += "<groupuser><isNew>0</isNew><username>"+contact+"</username></groupuser>";
            }
            postData += "</groupusers></groupchat>";
            System.out.println("postData ****"+postData);




            try {

                serverResponse = ServiceDeligate.postDataMethod(url, postData, authToken, deviceID, userName);
                JSONObject jo = XML.toJSONObject(serverResponse);
                JSONObject groupResponse = jo.getJSONObject("groupchatresponse");
                // Reason is read before Status, so the reply must carry both fields; if either is
                // missing, the JSONException is caught and neither branch runs.
                String reason =   groupResponse.getString("Reason");
                String status =   groupResponse.getString("Status");
                if(status.equalsIgnoreCase("Created")){

                    // The group parsed from the reply, not the local input, is what gets stored,
                    // including its member list.
                    Group group = ResponseParser.parseGroupCreateResponse(jo);

                    List<Group> groupList = new ArrayList<Group>();
                    groupList.add(group);
                    DatabaseGroupManager databaseGroupManager =Utils.getGroupManager(getActivity());
                    databaseGroupManager.addGroup(group);
                    DatabaseGroupUserManager databaseGroupUserManager = Utils.getGroupUserManager(getActivity());
                    System.out.println("group.getGropUsers() ****"+group.getGropUsers().size());
                    databaseGroupUserManager.addGroupUsersAll(group.getGropUsers());
                    // The data controller receives a one-element list holding only the new group.
                    LeoForceApplication.getDataController().setGroupsData(groupList);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentContainer, new ContactsFragment());
                    transaction.commit();

                }else if(status.equalsIgnoreCase("Error")) {

                    // reason is effectively final, so the runnable can capture it; the dialog is
                    // built on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(reason)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                        }
                                    });
                            Dialog dialog =builder.create();
                            dialog.show();
                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if(ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
            super.onPostExecute(o);
        }
    }






}
