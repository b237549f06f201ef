/*
 * Shows the broadcasts that the signed-in user has sent. The list comes from the app-wide data
 * controller, then from the local broadcast store, then from the chat history endpoint, in that
 * order of preference. The fragment registers itself as an observer on attach and reloads when it
 * is notified with "UPDATE_CHAT_INFO". Every load path copies its source into chatListHolder and
 * hands it to updateBroadcastList, which filters and sorts the entries and rebuilds the adapter
 * and list listeners. A long-press delete removes the entry from the controller list and the local
 * store, then sends a delete request in the background.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrorel.adapters.BroadcastListAdapter;
import com.norrorel.model.Broadcast;
import com.norrorel.utils.OnFragmentCreated;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BroadcastFragment extends Fragment implements AppObserver {

    /**
     * Set in onAttach and used again in onDetach to remove this observer.
     */
    public LeoForceApplication mApp = null;

    private ListView chatListView;
    BroadcastListAdapter baseAdapter;
    /**
     * Working copy of every broadcast from the current source. Each load path clears and refills
     * it before calling updateBroadcastList.
     */
    List<Broadcast> chatListHolder = new ArrayList<Broadcast>();

    ImageView noActivity, newBroadcastNav;
    TextView headerText;
    TextView messageSelector;
    TextView broadCastSelector;
    EditText messageSearch;
    RelativeLayout searchLayout;
    Activity myActivty = null;
    /**
     * The sender-filtered, sorted subset that backs the adapter. Item click and long-click
     * positions index into this list, not into chatListHolder.
     */
    List<Broadcast> myBroadcasts = new ArrayList<>();

    /**
     * The arg is cast to String, so a non-String arg throws ClassCastException and a null arg
     * fails on equals. The refresh is posted to the UI thread because it touches views.
     */
    @Override
    public synchronized void update(AppObservable observable, Object arg) {

        String qualifier = (String) arg;

        if (qualifier.equals("UPDATE_CHAT_INFO")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Refreshes only when the controller holds a non-empty list, so an empty list
                    // leaves the current display as it is. Unlike onCreateView, this path does not
                    // drop expired broadcasts.
                    if (LeoForceApplication.getDataController().getBroadcastDTO() != null && LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList().size() > 0) {
                        chatListHolder.clear();
                        chatListHolder.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
                        updateBroadcastList(chatListHolder);
                    }
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chatayout, container, false);

        chatListView = (ListView) view.findViewById(R.id.chatList);

        headerText = (TextView) view.findViewById(R.id.headerTitle);
        headerText.setText("BROADCASTS");

        newBroadcastNav = (ImageView) view.findViewById(R.id.newBroadcastNav);
        noActivity = (ImageView) view.findViewById(R.id.noActivity);
        messageSearch = (EditText) view.findViewById(R.id.messageSearch);
        searchLayout = (RelativeLayout) view.findViewById(R.id.searchBoxLayout);
        cancelText = (ImageButton) view.findViewById(R.id.cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageSearch.setText("");
            }
        });

        messageSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The trimmed text goes to the adapter's filter. Until a list has been built
                // baseAdapter is null, and typing has no effect.
                String text = messageSearch.getText().toString().trim();
                if (baseAdapter != null) {
                    baseAdapter.filter(text);
                }
            }
        });

        // Replaces the fragment container with NewBroadcast, tags it with the "comingFrom"
        // argument, and reports code 6 to the host activity.
        newBroadcastNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                System.out.println("clicked *******");
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newBroadcastFrag = new NewBroadcast();
                Bundle args_newBC = new Bundle();
                args_newBC.putString("comingFrom", "BroadcastFragment");
                newBroadcastFrag.setArguments(args_newBC);
                ft.replace(R.id.fragmentContainer, newBroadcastFrag);
                ft.commit();
                // mCallback is assigned in onAttach, so it is set whenever this view exists.
                mCallback.onFragmentAttached(6);
            }
        });
        // Source order: controller data first, then the local store, and finally a network fetch
        // when both are empty.
        if (LeoForceApplication.getDataController().getBroadcastDTO() != null && LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList().size() > 0) {
            System.out.println("data is there *******");
            chatListHolder.clear();
            // Expired entries are removed from the controller's own list before the copy, so they
            // also drop out of the shared state.
            removeExpierdBroadcasts(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
            chatListHolder.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
            updateBroadcastList(chatListHolder);
        } else {
            System.out.println("data is not there *******");
            // The local store is used only when the controller has no data. Its contents replace
            // the controller data so later refreshes see them too.
            List<Broadcast> broadcasts = Utils.getBroadcastManager(getActivity()).getAllBroadcastLists();
            if (broadcasts != null && broadcasts.size() > 0) {
                LeoForceApplication.getDataController().deleteBroadcast();
                LeoForceApplication.getDataController().setBroadCastData(broadcasts);
                chatListHolder.clear();
                chatListHolder.addAll(broadcasts);
                updateBroadcastList(chatListHolder);
            } else {

                // The empty state stays visible while GetChatHistory runs. Its onPostExecute swaps
                // in the list or keeps the empty state.
                noActivity.setVisibility(View.VISIBLE);
                chatListView.setVisibility(View.INVISIBLE);
                new GetChatHistory().execute();
            }
        }

        return view;
    }

    @Override
    public void onResume() {

        // Clearing the text fires afterTextChanged, which resets the adapter filter to an empty
        // string on every resume.
        if (messageSearch != null) {
            messageSearch.setText("");
        }
        super.onResume();
    }

    /**
     * Registers for application updates. Casting the activity throws ClassCastException if the
     * host does not implement OnFragmentCreated.
     */
    @Override
    public void onAttach(Activity activity) {
        myActivty = activity;
        mApp = LeoForceApplication.getAppContxt();
        // Register this fragment as an observer of the Application
        mApp.addObserver(this);
        mCallback = (OnFragmentCreated) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Unregisters so that update no longer receives notifications after detach.
        mApp.deleteObserver(this);
        myActivty = null;
        super.onDetach();
    }

    OnFragmentCreated mCallback;
    ImageButton cancelText;

    /**
     * Keeps only broadcasts whose sender id matches the stored user name, ignoring case. For
     * example, if 3 of 5 entries in chatListHolder were sent by that user, myBroadcasts ends up
     * with those 3. The parameter shadows the field of the same name. A null sender id throws
     * NullPointerException.
     */
    private void updateBroadcastList(List<Broadcast> chatListHolder) {

        if (myBroadcasts != null) {
            myBroadcasts.clear();
        }
        String userName = Utils.getStringPref(getActivity(), "userName");

        for (int i = 0; i < chatListHolder.size(); i++) {
            if ((chatListHolder.get(i).getSenderUserId().equalsIgnoreCase(userName))) {
                myBroadcasts.add(chatListHolder.get(i));
            }
        }
        //To sort the broadcast by desencding order.
        Collections.sort(myBroadcasts, Collections.reverseOrder());
        if (myBroadcasts.size() > 0) {
            noActivity.setVisibility(View.INVISIBLE);
            chatListView.setVisibility(View.VISIBLE);
            // A new adapter is built on every call, so the listeners below are also reattached
            // each time.
            baseAdapter = new BroadcastListAdapter(getActivity(), myBroadcasts);
            chatListView.setAdapter(baseAdapter);
            chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens OneTwoOneChatDetails for the tapped broadcast's id and reports code 11
                    // to the host.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment chatDetailsFrag = new OneTwoOneChatDetails();
                    Bundle args = new Bundle();
                    args.putString("broadCastId", myBroadcasts.get(position).getId());
                    chatDetailsFrag.setArguments(args);
                    ft.replace(R.id.fragmentContainer, chatDetailsFrag);
                    ft.commit();
                    mCallback.onFragmentAttached(11);
                }
            });

            // The search box shows only when scrolling stops with row 0 at the top, and hides when
            // it stops with row 1 there. If scrolling stops deeper, for example at row 5, neither
            // branch matches and the box keeps its last visibility. The initial value of 1 means
            // an idle event that arrives before any scroll callback hides the box.
            chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                int firstVisibleItemListView = 1;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (firstVisibleItemListView == 0 && scrollState == SCROLL_STATE_IDLE) {
                        searchLayout.setVisibility(View.VISIBLE);
                    } else if (firstVisibleItemListView == 1 && scrollState == SCROLL_STATE_IDLE) {
                        searchLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    firstVisibleItemListView = firstVisibleItem;
                }
            });

            // Asks for confirmation first. Returning true consumes the long press so that no item
            // click follows.
            chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int i, long l) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Do you want to delete the broadcast")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // When offline, pressing Ok only closes the dialog and nothing
                                    // is deleted.
                                    if (Utils.isConnected(getActivity())) {
                                        String broadCastId = myBroadcasts.get(i).getId();
                                        // The local removal runs first and refreshes the list. The
                                        // server delete then runs in the background, and its
                                        // response is not used to change the list.
                                        deleteBroadcastFromDB(broadCastId);
                                        DeleteBroadcast deleteBroadcast = new DeleteBroadcast();
                                        deleteBroadcast.execute(broadCastId);
                                    }
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setTitle("Delete Broadcast");
                    Dialog delete = builder.create();
                    delete.show();
                    return true;
                }
            });

        } else {
            noActivity.setVisibility(View.VISIBLE);
            chatListView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Removes the entry from the controller list, then from the local store. The list is rebuilt
     * only when both succeed: the controller found the id and the store reported 1. For example,
     * if the id sits at index 2 and the store returns 1, the list is rebuilt without that entry.
     * If the store returns 0, an error dialog is shown and the in-memory entry has already been
     * removed.
     */
    private void deleteBroadcastFromDB(String broadCastId) {
        int position = deleteBroadCast(broadCastId);
        int isDeleted = Utils.getBroadcastManager(getActivity()).deleteBroadcast(broadCastId);
        System.out.println("isDeleted ********* " + isDeleted + "position ****" + position);
        if (position != -1 && isDeleted == 1) {

            // This branch and the next together cover any non-null DTO, whether its list is empty
            // or not, so the view always reflects what remains.
            if (LeoForceApplication.getDataController().getBroadcastDTO() != null
                    && LeoForceApplication.getDataController().getBroadcastDTO()
                    .getBroadCastList().size() > 0) {
                chatListHolder.clear();
                chatListHolder.addAll(LeoForceApplication.getDataController()
                        .getBroadcastDTO().getBroadCastList());
                updateBroadcastList(chatListHolder);
            } else if (LeoForceApplication.getDataController().getBroadcastDTO() != null
                    && LeoForceApplication.getDataController().getBroadcastDTO()
                    .getBroadCastList().size() == 0) {
                chatListHolder.clear();
                chatListHolder.addAll(LeoForceApplication.getDataController()
                        .getBroadcastDTO().getBroadCastList());
                updateBroadcastList(chatListHolder);
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Broadcast is not deleted try again")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setTitle("Delete Broadcast");
            Dialog delete = builder.create();
            delete.show();
        }

    }

    /**
     * Removes the first entry with a matching id from the controller's list in place and returns
     * its former index, or -1 if none matches. Only the first match is removed when ids repeat.
     * The DTO must be non-null, because it is dereferenced without a check.
     */
    private int deleteBroadCast(String broadCastId) {
        System.out.println("delete broadcast is called *****" + broadCastId);
        List<Broadcast> broadCastList = LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList();
        for (int i = 0; i < broadCastList.size(); i++) {
            if (broadCastId.equals(broadCastList.get(i).getId())) {
                broadCastList.remove(i);
                System.out.println("delete broadcast at position  *****" + i);
                return i;
            }
        }
        return -1;
    }

    /**
     * The activity is captured when the task is constructed on the UI thread, so the preferences
     * below are read through that reference on the background thread.
     */
    private class DeleteBroadcast extends AsyncTask {

        String response = "";
        String broadCastId = "";
        Activity activity = getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {

            // Expects the broadcast id as the first execute argument.
            broadCastId = params[0].toString();
            System.out.println("msgId ***" + broadCastId);
            String userName = Utils.getStringPref(activity, "userName");
            String authToken = Utils.getStringPref(activity, "userAuthToken");
            String deviceID = Utils.getAndroidId(activity);
            // The auth header has the form userName:authToken:deviceId.
            String tokenHeader = userName + ":" + authToken + ":" + deviceID;
            // The id is appended to the query string without encoding.
            String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/chatuser?broadcastid=" + broadCastId;
            response = ServiceDeligate.deleteBroadcastOrMessage(URL, tokenHeader);
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

        }
    }

    /**
     * Iterates over a copy so that removing from the caller's list does not shift the loop index.
     * An entry is dropped when compareTo(now, expiry) returns zero or more. Removal uses
     * remove(Object), so the broadcast is matched through equals.
     */
    public void removeExpierdBroadcasts(List<Broadcast> broadcasts) {
        String today = Utils.utcTimeStamp();
        List<Broadcast> broadcastList = new ArrayList<Broadcast>();
        broadcastList.addAll(broadcasts);
        int isExpierd;
        for (int i = 0; i < broadcastList.size(); i++) {
            String expiry = broadcastList.get(i).getExpiry();
            isExpierd = Utils.compareTo(today, expiry);
            System.out.println("title " + broadcastList.get(i).getTitle() + " isExpierd *****" + isExpierd);
            if (isExpierd == 0 || isExpierd > 0) {
                broadcasts.remove(broadcastList.get(i));
            }
        }
    }

    /**
     * Fetches chat history from the server when no broadcasts exist locally, stores it in the
     * controller, then redraws. A spinner shows on the UI thread before the request starts.
     */
    private class GetChatHistory extends AsyncTask {
        String response = "";
        ProgressDialog ringProgressDialog;
        String parseResponse = "";

        @Override
        protected void onPreExecute() {
            ringProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            // A cancelable dialog can be dismissed by the user, but the task keeps running.
            ringProgressDialog.setCancelable(true);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String userName = Utils.getStringPref(getActivity(), "userName");
            String accessToken = Utils.getStringPref(getActivity(), "userAuthToken");
            String deviceID = Utils.getAndroidId(getActivity());

            // Requests only the first 30 entries, starting at offset 0.
            String URL = "http://" + Constants.API_SERVER + "/MessageApi/api/chathistory?"
                    + "username=" + userName + "&start=" + 0 + "&count=" + 30;
            try {
                response = ServiceDeligate.getData(URL, userName, accessToken,
                        deviceID);
                Log.i("GetChatHistory", "" +response);
                List<Broadcast> broadcastsList = Utils.parseChatHistory(response);
                // The controller is updated only for a non-empty parse result. Any exception is
                // printed and swallowed, so onPostExecute still runs and shows the empty state.
                if (broadcastsList!= null && broadcastsList.size()>0) {
                    LeoForceApplication.getDataController().setBroadCastData(broadcastsList);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            // Checks isShowing because the user may already have cancelled the dialog.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
            // Reads the controller rather than the task result, so data that an observer update
            // stored meanwhile is shown too. Expired entries are not removed on this path.
            if (LeoForceApplication.getDataController().getBroadcastDTO() != null && LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList().size() > 0) {
                chatListHolder.clear();
                chatListHolder.addAll(LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList());
                updateBroadcastList(chatListHolder);
            } else {
                noActivity.setVisibility(View.VISIBLE);
                chatListView.setVisibility(View.INVISIBLE);
            }
            super.onPostExecute(o);
        }
    }
}
