/*
 * Shows one chat group's name and members and offers to message, edit or delete it. The group is
 * found by the "groupID" argument in the group list held by the application's data controller.
 * Each action swaps in another fragment in the fragmentContainer view. getSelectedContacts turns
 * the group's GroupUser entries into Contact objects by matching user names against contact mobile
 * numbers. Deleting asks for confirmation and checks connectivity, then runs DeleteGroup: it calls
 * the server, parses the XML reply, and on success removes the group from both database managers
 * and from the in-memory list before returning to the contacts screen.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrorel.adapters.DisplayGroupusersAdapter;
import com.norrorel.db.DatabaseGroupManager;
import com.norrorel.db.DatabaseGroupUserManager;
import com.norrorel.model.Contact;
import com.norrorel.model.Group;
import com.norrorel.model.GroupUser;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.XML;

public class GroupInfoFragment extends Fragment {

    private ListView userListView;
    private TextView groupNameTextView, editGroup, sendMessage, deleteGroup;
    /**
     * Set only when the group is found in onCreateView, and later URL-encoded into the delete
     * request.
     */
    private String groupName;
    /**
     * Read once from the arguments in onCreateView; every click handler and DeleteGroup use this
     * value.
     */
    private int groupId;
    /**
     * Assigned in onAttach from the host activity, so the host must implement OnFragmentCreated.
     */
    OnFragmentCreated mCallback;
    Group group;
    ImageView backNav;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.groupinfo, container, false);
        userListView = (ListView) v.findViewById(R.id.groupUsersList);
        groupNameTextView = (TextView) v.findViewById(R.id.groupName);
        editGroup = (TextView) v.findViewById(R.id.editGroup);
        sendMessage = (TextView) v.findViewById(R.id.sendMessage);
        deleteGroup = (TextView) v.findViewById(R.id.deleteGroup);
        backNav = (ImageView) v.findViewById(R.id.backNav);
        // The arguments bundle must exist and should carry an int under "groupID"; if the key is
        // missing, Bundle returns 0.
        groupId = getArguments().getInt("groupID");

        backNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation pushes a fresh ContactsFragment onto the back stack rather than
                // popping this one.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, new ContactsFragment())
                        .addToBackStack(null).commit();

            }
        });


        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The group is looked up again at click time, so the handler uses the current
                // state of the in-memory group list.
                Group group = getGroupByGroupID(groupId);
                ComposeGroupMesssage contactGroup = new ComposeGroupMesssage();
                Bundle args = new Bundle();
                // The key spellings "selected_contacs", "groupId" and "groupName" are what the
                // receiving fragment reads, so they must stay as written.
                args.putParcelableArrayList("selected_contacs", getSelectedContacts(group));
                args.putInt("groupId", groupId);
                args.putString("groupName", group.getGroupName());
                contactGroup.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, contactGroup)
                        .addToBackStack(null).commit();

                // The host is notified only after the transaction is committed; the code value is
                // passed through unchanged.
                mCallback.onFragmentAttached(8);

            }
        });

        deleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to delete this group?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The confirmation dialog is closed before the connectivity check,
                                // so an offline notice or the progress dialog appears on its own.
                                dialog.dismiss();

                                // When offline, only the "no internet" dialog is shown and no
                                // request is sent.
                                if (!Utils.isConnected(getActivity())) {
                                    Utils.createDialog(getActivity(), getResources().getString(R.string.nointernet));
                                } else {
                                    System.out.println("deleteGroup ****" + deleteGroup);
                                    DeleteGroup deleteGroup = new DeleteGroup();
                                    deleteGroup.execute();
                                }




                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();


            }

        });
        // If no group matches, the name, the member list and the edit handler are all left unset.
        Group group = getGroupByGroupID(groupId);
        if (group != null) {
            groupName = group.getGroupName();
            groupNameTextView.setText(groupName);
            List<GroupUser> groupUsers = group.getGropUsers();

            // New users are listed first
            ArrayList<GroupUser> tempList = new ArrayList<>();
            // Non-new users are appended while new ones are inserted at index 0. For example,
            // A(old), B(new), C(old), D(new) becomes D, B, A, C, so new users end up in reverse
            // order ahead of the others.
            for (int i = 0; i < groupUsers.size(); i++) {
                System.out.println("groupUsers.get(i).isNew() ****" + groupUsers.get(i).isNew());
                if (groupUsers.get(i).isNew() != 1) {
                    tempList.add(groupUsers.get(i));
                } else {
                    tempList.add(0, groupUsers.get(i));
                }
            }


            DisplayGroupusersAdapter displayGroupusersAdapter = new DisplayGroupusersAdapter(getActivity(), R.layout.displaygroupuserslayout, tempList);
            userListView.setAdapter(displayGroupusersAdapter);


            // The listener captures the local group found above, not the field of the same name.
            // The "EditContacts" marker tells GroupCreate to open in edit mode.
            editGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    GroupCreate groupCreate = new GroupCreate();
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("selected_contacs", getSelectedContacts(group));
                    args.putString("EditContacts", "EditContacts");
                    args.putInt("groupId", groupId);
                    args.putString("groupName", group.getGroupName());
                    groupCreate.setArguments(args);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, groupCreate)
                            .addToBackStack(null).commit();



                }
            });
        }
        return v;
    }

    /**
     * Builds the contact list handed to the compose and edit screens. Users flagged isNew() == 1
     * are skipped.
     */
    private ArrayList<Contact> getSelectedContacts(Group group) {

        List<GroupUser> usersList = group.getGropUsers();
        ArrayList<Contact> selectedContacts = new ArrayList<>();
        List<Contact> contactList = null;
        // contactList stays null when the contacts DTO is absent or empty; in that case every user
        // falls through to the unregistered branch below.
        if (LeoForceApplication.getDataController().getContactsDTO() != null) {
            if (LeoForceApplication.getDataController().getContactsDTO().getContactsList().size() > 0) {
                contactList = LeoForceApplication.getDataController().getContactsDTO().getContactsList();
            }
        }
        boolean isNumberAdded = false;

        for (int i = 0; i < usersList.size(); i++) {
            if (usersList.get(i).isNew() != 1) {
                GroupUser groupUser = usersList.get(i);
                isNumberAdded = false;
                for (int j = 0; contactList != null && j < contactList.size(); j++) {
                    System.out.println("mobile number **" + contactList.get(j).getContactMobileNumber() + " groupUser.getUserName " + groupUser.getUserName());
                    // This is a substring test. A contact number "+15551234" matches user name
                    // "5551234", and the first matching contact is taken before the loop breaks.
                    if (contactList.get(j).getContactMobileNumber().contains(groupUser.getUserName())) {
                        isNumberAdded = true;
                        // Both branches add the same contact and stop searching, whatever the
                        // contact type is.
                        if (!contactList.get(j).getContactType().equalsIgnoreCase("")) {
                            selectedContacts.add(contactList.get(j));
                            break;
                        } else {
                            selectedContacts.add(contactList.get(j));
                            break;
                        }

                    }
                }
                if (!isNumberAdded) {
                    // With no matching contact, a placeholder is built using the user name for the
                    // first two fields and "unregister" as the third.
                    Contact cnt = new Contact(groupUser.userName, groupUser.userName, "unregister", null);
                    selectedContacts.add(cnt);
                }
            }

        }

        System.out.println("selectedContacts *** sixe " + selectedContacts.size());

        return selectedContacts;
    }

    /**
     * Scans the whole list without breaking, so if ids repeat the last match is returned. Returns
     * null when nothing matches.
     */
    public Group getGroupByGroupID(int id) {
        Group group = null;
        List<Group> groupList = LeoForceApplication.getDataController().getGroupsDTO().getGroupsList();
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).getGroupId() == id) {
                group = groupList.get(i);

            }
        }
        return group;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the activity does not implement OnFragmentCreated.
        mCallback = (OnFragmentCreated) activity;
        super.onAttach(activity);
    }

    /**
     * Deletes the group on the server, then locally. onPreExecute shows a blocking progress dialog
     * and doInBackground performs the request. onPostExecute checks the reply and updates the
     * database, memory and navigation.
     */
    private class DeleteGroup extends AsyncTask {

        ProgressDialog ringProgressDialog;
        String response = "";

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, which blocks the user until
            // onPostExecute dismisses it.
            ringProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            ringProgressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String userName = Utils.getStringPref(getActivity(), "userName");
            String authToken = Utils.getStringPref(getActivity(), "userAuthToken");
            String deviceID = Utils.getAndroidId(getActivity());
            // The auth header joins the user name, auth token and Android ID with colons, e.g.
            // "alice:tok123:abcd".
            String tokenHeader = userName + ":" + authToken + ":" + deviceID;

            String encodedName = Uri.encode(groupName);

            String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/chatgroup?groupname=" + encodedName + "&groupid="
                    + groupId;


            // The reply is stored in the response field, which onPostExecute parses instead of its
            // result parameter.
            response = ServiceDeligate.deleteBroadcastOrMessage(URL,tokenHeader);
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The progress dialog is dismissed before parsing, so it closes even if parsing
            // throws.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
            try {
                // The XML reply is converted to JSON. It must have a root element
                // groupchatresponse whose StatusCode is "OK" and whose Status is "Success", both
                // compared case-insensitively.
                JSONObject jo = XML.toJSONObject(response);
                System.out.println("jo ****" + jo);
                JSONObject joResponse = jo.getJSONObject("groupchatresponse");
                if (joResponse.getString("StatusCode").equalsIgnoreCase("OK") && joResponse.getString("Status").equalsIgnoreCase("Success")) {
                    DatabaseGroupManager databaseGroupManager = Utils.getGroupManager(getActivity());
                    // The group and its member rows are removed from the database before the
                    // in-memory list is touched.
                    databaseGroupManager.deleteGroup(groupId);
                    DatabaseGroupUserManager databaseGroupUserManager = Utils.getGroupUserManager(getActivity());
                    databaseGroupUserManager.deleteGroupUsers(groupId);
                    // The app navigates only when the group was also found in memory. This replace
                    // is not added to the back stack.
                    if (deleteGroup(groupId) != -1) {
                        ContactsFragment contactsFragment = new ContactsFragment();
                        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, contactsFragment).commit();


                    }
                } else {
                    Toast.makeText(getActivity(), "Error while deleting the specified group", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

        /**
         * Removes the first group with a matching id from the shared in-memory list and returns
         * its former index, or -1 if none matched.
         */
        private int deleteGroup(int id) {
            System.out.println("groupId &&&" + id);
            int position = -1;
            List<Group> list = LeoForceApplication.getDataController().getGroupsDTO().getGroupsList();

            for (int i = 0; i < list.size(); i++) {
                if (id == list.get(i).getGroupId()) {
                    position = i;
                    list.remove(i);
                    break;
                }

            }

            return position;
        }
    }
}
