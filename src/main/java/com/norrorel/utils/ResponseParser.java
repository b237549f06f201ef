/*
 * Converts server responses in XML and JSON into string maps and group model objects. The XML
 * parsers walk a pull parser one event at a time and take the text that follows known start tags;
 * the JSON parsers read fixed nested keys. parseAndUpdateGroupList also saves the parsed groups
 * and their users to the local database, reads all stored groups back with their users, and
 * replaces the groups held by the application's data controller. JSON failures are caught and
 * printed, so callers get a partial map, null or no update. XML failures are thrown to the caller.
 */
package com.norrorel.utils;

import android.content.Context;

import com.norrorel.LeoForceApplication;
import com.norrorel.db.DatabaseGroupManager;
import com.norrorel.db.DatabaseGroupUserManager;
import com.norrorel.model.Group;
import com.norrorel.model.GroupUser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseParser {

	/*
	 * Parse Response of getting Contacts Registration Status
	 */
	public static HashMap<String, String> parseGetContactTypeResponse(String response) throws XmlPullParserException, IOException {
		// Holds the last isRegistered text until the next username tag, so pairing depends on
		// document order. For example, <isRegistered>1</isRegistered><username>555</username>
		// gives {"555":"1"}. The value is reset after each put, so a username with no isRegistered
		// before it maps to "".
		String isRegistred = "";
		HashMap<String, String> ContactsMap = new HashMap<String, String>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    // With namespace awareness on, getName returns the local name, so prefixed tags still
	    // match the plain names below.
	    xpp.setInput( new StringReader(response  ) ); 
	    int eventType = xpp.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	        if (eventType == XmlPullParser.START_TAG) {
	            if (xpp.getName().equals("isRegistered")) {
	            	// next() moves onto the element's text. For an empty element it lands on
	            	// END_TAG instead and the earlier value is kept. The loop's own next() then
	            	// steps past that event.
	            	if(xpp.next() == XmlPullParser.TEXT)
	            		isRegistred = xpp.getText();
	            } else if (xpp.getName().equals("username")) {
	            	if (xpp.next() == XmlPullParser.TEXT) {
	            		String mobileNumber = xpp.getText();
	            		// A repeated username overwrites its earlier entry.
	            		ContactsMap.put(mobileNumber, isRegistred);
	            		isRegistred = "";
	            	}
	            }
	        }
	        eventType = xpp.next();
	    }
		return ContactsMap;
	}
	
	/*
	 * Parse response of OTP Verification
	 */
	public static HashMap<String, String> parseOTPVerifyResponse(String response) {
		HashMap<String, String> otpResponse = new HashMap<String, String>();
		try {
			// Each getString throws if its key is missing. Keys stored before the failure stay in
			// the map, so a response without AuthToken still returns the other three entries.
			JSONObject jo = new JSONObject(response);
			otpResponse.put("Reason", jo.getString("Reason"));
			otpResponse.put("Status", jo.getString("Status"));
			otpResponse.put("StatusCode", jo.getString("StatusCode"));
			otpResponse.put("AuthToken",jo.getString("AuthToken"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return otpResponse;
	}
	
	/*
	 * Parse response of Get OTP
	 */
	public static HashMap<String, String> parseOTPResponse(String response) throws XmlPullParserException, IOException {
		HashMap<String, String> otpResponse = new HashMap<String, String>();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    xpp.setInput( new StringReader(response  ) ); 
	    int eventType = xpp.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	        if (eventType == XmlPullParser.START_TAG) {
	            // Absent tags leave their key out of the map, and a repeated tag overwrites the
	            // earlier value.
	            if (xpp.getName().equals("AuthToken")) {
	            	if (xpp.next() == XmlPullParser.TEXT) {
	            		otpResponse.put("AuthToken", xpp.getText());
	            	}
	            } else if (xpp.getName().equals("Reason")) {
	            	if(xpp.next() == XmlPullParser.TEXT)
	            		otpResponse.put("Reason", xpp.getText());
	            } else if (xpp.getName().equals("Status")) {
	            	if(xpp.next() == XmlPullParser.TEXT)
	            		otpResponse.put("Status", xpp.getText());
	            } else if (xpp.getName().equals("StatusCode")) {
	            	if (xpp.next() == XmlPullParser.TEXT) {
	            		otpResponse.put("StatusCode", xpp.getText());
	            	}
	            }
	        }
	        eventType = xpp.next();
	    }
	    
	    // Only the keys are logged so the auth token stays out of the output
	    System.out.println("otpResponse: "+otpResponse.keySet());
	    
		return otpResponse;
	}
	
	/*
	 * Parse response of Create New Group
	 */
	public static Group parseGroupCreateResponse(JSONObject response) {
		// Stays null if any required key is missing or has the wrong type, because the catch skips
		// the construction below.
		Group group = null;
		try {
			JSONObject groupChat = response.getJSONObject("groupchatresponse").getJSONObject("groupschat");
			JSONArray groupUsers = groupChat.getJSONObject("groupusers").getJSONArray("groupuser");
			String groupName = groupChat.getString("groupname");
			int groupId = groupChat.getInt("groupid");
			List<GroupUser> gropUsersList = new ArrayList<GroupUser>();
			for(int i=0; i<groupUsers.length(); i++) {
				GroupUser user = new GroupUser();
				user.userName = groupUsers.getJSONObject(i).getString("username");
				// Each user is tagged with the enclosing group's id so it can later be stored and
				// looked up per group.
				user.isNew = groupUsers.getJSONObject(i).getInt("isNew");
				user.groupID = groupId;
				gropUsersList.add(user);
			}
			group = new Group();
			group.groupName = groupName;
			group.groupId = groupId;
			group.gropUsers = gropUsersList;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return group;
	}
	
	/*
	 * Parsing Existing Groups List
	 */
	public static void parseAndUpdateGroupList(JSONObject jo, Context ctx) {
		try {
			// groupinfo arrives either as an array or as a single object. optJSONArray returns
			// null for the single-object case, which is then wrapped in a one-element array so the
			// loop below handles both.
			JSONArray groupsJsonArray = jo.getJSONObject("groupsinforesponse").getJSONObject("groups").optJSONArray("groupinfo");
			if(groupsJsonArray == null) {
				JSONObject groupJsonObj = jo.getJSONObject("groupsinforesponse").getJSONObject("groups").optJSONObject("groupinfo");
				groupsJsonArray = new JSONArray();
				groupsJsonArray.put(groupJsonObj);
			}
			List<Group> groupsList = new ArrayList<Group>();
			for(int i=0; i<groupsJsonArray.length(); i++) {
				JSONObject groupJsonJO = groupsJsonArray.getJSONObject(i);
				String groupName = groupJsonJO.getString("groupname");
				System.out.println("groupName******8"+groupName);
				int groupId = groupJsonJO.getInt("groupid");
				// Unlike groupinfo, groupuser is read only as an array; any other shape throws and
				// ends the whole parse.
				JSONArray groupUsers = groupJsonJO.getJSONObject("groupusers").getJSONArray("groupuser");
				List<GroupUser> userList = new ArrayList<GroupUser>();
				
				for(int j=0; j<groupUsers.length(); j++) {
					GroupUser user = new GroupUser();
					user.userName = groupUsers.getJSONObject(j).getString("username");
					user.isNew = groupUsers.getJSONObject(j).getInt("isNew");
					user.groupID = groupId;
					userList.add(user);
				}
				
				Group group = new Group();
				group.groupName = groupName;
				group.groupId = groupId;
				group.gropUsers = userList;
				groupsList.add(group);
			}
			
			// An empty result skips both the database writes and the in-memory refresh.
			if(groupsList.size() > 0) {
				DatabaseGroupManager databaseGroupManager = Utils.getGroupManager(ctx);
				DatabaseGroupUserManager databaseGroupUserManager = Utils.getGroupUserManager(ctx);
				
				// Groups are stored before their users, one addGroupUsersAll call per group.
				databaseGroupManager.addGroupsAll(groupsList);
				
				for (int i=0; i<groupsList.size(); i++) {
					databaseGroupUserManager.addGroupUsersAll(groupsList.get(i).getGropUsers());
				}
				
				
				// The in-memory list is rebuilt from everything the database holds, not just this
				// response. Each group's users are fetched again by group id.
				List<Group> dbGroupList = databaseGroupManager.getAllGroupLists();
				for (int i=0; i<dbGroupList.size(); i++) {
					int groupId = dbGroupList.get(i).getGroupId();
					System.out.println("groupId*** "+groupId);
					List<GroupUser> groupUserList = databaseGroupUserManager.getGroupsUsersById(dbGroupList.get(i).getGroupId());
					System.out.println("groupUserList*** "+groupUserList.size());
					dbGroupList.get(i).setGropUsers(groupUserList);
				}
				// Clearing first makes the controller hold only the database list rather than
				// adding to earlier data.
				LeoForceApplication.getDataController().deleteAllGroups();
				LeoForceApplication.getDataController().setGroupsData(dbGroupList);
			}
			System.out.println("dto object ***"+LeoForceApplication.getDataController().getGroupsDTO().getGroupsList().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Print the response of editing a group
	 */
	public static void parseEditGroupResponse(JSONObject jsonObject) {
		// Only prints the response; nothing is parsed or stored.
		System.out.println("parseEditGroupResponse jsonObject ***"+jsonObject);
		
	}
}
