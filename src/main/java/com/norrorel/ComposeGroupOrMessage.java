/*
 * Shows the device's contacts in a searchable list, lets the user pick some, and hands the picked
 * contacts to a GroupCreate fragment. When the application's data controller already holds a
 * non-empty contact list, that list is shown directly. Otherwise GetContactType reads the device
 * contacts, posts them to the server, marks each one as registered or not, caches the result, and
 * then fills the list. Search text is passed to adapter.filter, and the adapter subclass copies
 * its selection into selectedContactList, which the group button reads.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norrorel.adapters.ContactListAdapterCompose;
import com.norrorel.model.Contact;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComposeGroupOrMessage extends Fragment
{

    private TextView group;
    private EditText contactSearch;
    private TextView cancelGroup;
    private ImageButton cancelText;
    private ListView listview;
    private ProgressDialog dialog;
    ContactListAdapterCompose adapter;
    /**
     * Set only from the adapter's updateSelectedList callback, so it stays null until the user
     * first changes a selection.
     */
    private ArrayList<Contact> selectedContactList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

         View view = inflater.inflate(R.layout.composegroupormessage, container, false);
        listview=(ListView)view.findViewById(R.id.contactList);
         group=(TextView)view.findViewById(R.id.group);
         contactSearch=(EditText)view.findViewById(R.id.contactSearch);
         cancelGroup=(TextView)view.findViewById(R.id.cancelGroup);
         cancelText =(ImageButton) view.findViewById(R.id.cancel);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field fires afterTextChanged, which filters with an empty string.
                contactSearch.setText("");

            }
        });

         contactSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The text is trimmed, so input made only of spaces takes the else branch, the
                // same as an empty field.
                String text = contactSearch.getText().toString().trim();
                System.out.println("text  *** "+text);
                if (!text.equalsIgnoreCase(""))
                {
                    adapter.filter(text);
                }
                else
                {
                    adapter.filter("");
                }
            }
        });
         group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // Nothing happens unless at least one contact is selected; the selection travels as
               // a parcelable list argument under the key selected_contacs.
               if(selectedContactList!=null&&selectedContactList.size()>0)
               {
                   Bundle bundle = new Bundle();
                   bundle.putParcelableArrayList("selected_contacs", selectedContactList);
                   GroupCreate groupCreate=new GroupCreate();
                   groupCreate.setArguments(bundle);

                   // The new fragment replaces this one in fragmentContainer; no addToBackStack
                   // call is made, so this transaction is not put on the back stack.
                   FragmentTransaction ft = getFragmentManager().beginTransaction();
                   ft.replace(R.id.fragmentContainer, groupCreate);
                   ft.commit();
               }
            }
        });
         cancelGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactsFragment contactFragment = new ContactsFragment();
                FragmentTransaction transaction= getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainer, contactFragment);
                transaction.commit();

            }
        });



        // The network fetch is skipped only when the cached DTO exists and holds at least one
        // contact; an empty cached list triggers a fresh fetch.
        if(LeoForceApplication.getDataController().getContactsDTO()!=null&&LeoForceApplication.getDataController().getContactsDTO().getContactsList().size()>0)
        {
            List<Contact> contactList=  LeoForceApplication.getDataController().getContactsDTO().getContactsList();
            System.out.println("contactList.size()"+ contactList.size());
            // The cached contacts are copied into a list the fragment owns, and that list is what
            // the adapter receives.
            contactHolder.clear();
            contactHolder.addAll(contactList);
            updateListView(contactHolder);

        }
        else
        {
            GetContactType getContactType= new GetContactType();
            getContactType.execute();;
        }
        return  view;
    }
    /**
     * Both loading paths clear and refill this list before passing it to updateListView.
     */
    List<Contact> contactHolder  = new ArrayList<>();
    public void updateListView(List<Contact> srverContactList)
    {
        System.out.println("updateListView ****" +srverContactList.size());

        // A new adapter is built on every call; the anonymous subclass stores each selection
        // change in selectedContactList before delegating to the base adapter.
        adapter=new ContactListAdapterCompose(getActivity(), srverContactList){

            @Override
            public void updateSelectedList(boolean add, ArrayList<Contact> selectedList)
            {
                selectedContactList = selectedList;
                super.updateSelectedList(add, selectedList);
            }
        };

        listview.setAdapter(adapter);
    }

    /**
     * Filled by GetContactType on the background thread and read in onPostExecute on the UI
     * thread.
     */
    List<Contact> contacts=new ArrayList<>();

    private class GetContactType extends AsyncTask<Void,Void,Void>
    {
        String response="";
        /**
         * Maps a ten-digit number to the server's registration flag, filled from the parsed
         * response.
         */
        HashMap<String,String> serverContactList=null;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setMessage("Fetching contacts...");
            if (dialog != null
                    && !dialog.isShowing())dialog.show ();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            contacts.clear();
            String registerUserNumber = Utils.getStringPref(getActivity(), "userName");
            contacts=Utils.getContacts(getActivity(),registerUserNumber);
            // The request body is built from the freshly read contacts and the stored user name.
            String postData=Utils.buildGetContactTypeRequestData(contacts,registerUserNumber);
            String KEY_URL = "http://" + Constants.API_SERVER + "/MessageApi/api/users?";
            String accessToken = Utils.getStringPref(getActivity(), "userAuthToken");
            String userName = Utils.getStringPref(getActivity(), "userName");
            String deviceIDStr = Utils.getAndroidId(getActivity());
            try
            {
                response = ServiceDeligate.postDataMethod(KEY_URL,postData,accessToken,deviceIDStr,userName);
                serverContactList = ResponseParser.parseGetContactTypeResponse(response);

                for (int i=0;i<contacts.size();i++)
                {
                       String number=contacts.get(i).getContactMobileNumber();
                       // compare by the last ten digits only
                       if(number.length()>10)
                       {
                           // For example, "+919876543210" (13 characters) becomes "9876543210";
                           // numbers of ten characters or fewer are looked up unchanged.
                           number=number.substring(number.length()-10);
                       }
                    // Numbers missing from the map keep their contactType; a flag of "true" in any
                    // case marks register, and any other value marks unregister.
                    if(serverContactList.containsKey(number))
                    {
                        if(serverContactList.get(number).equalsIgnoreCase("true"))
                        {
                            contacts.get(i).contactType="register";
                        }
                        else
                        {
                            contacts.get(i).contactType="unregister";
                        }
                    }
                }

                // Caching here lets later onCreateView calls skip the fetch. An exception earlier
                // in the try skips this step, yet onPostExecute still shows the contacts.
                LeoForceApplication.getDataController().setContactsData(contacts);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // onPostExecute runs on the UI thread, so the list view can be updated here.
            if (dialog != null
                    && dialog.isShowing()) dialog.dismiss();
            contactHolder.clear();
            contactHolder.addAll(contacts);
            updateListView(contactHolder);
            super.onPostExecute(aVoid);

        }
    }

}
