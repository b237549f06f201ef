/*
 * Exercises group creation, fetching, editing, deletion and sending through HomeScreen's contacts
 * tab and the API, with ContactsTest's provider standing for the phone's contacts. Groups are
 * found by name in the data controller's cached list, and rows by contact name in the shown
 * contactList, so most steps wait for a name to appear instead of assuming timing. Each test
 * starts from noneStored, which clears both the cached lists and the contact, group and group-user
 * tables. Groups made directly at the API through apiGroup then reach the app only through
 * HomeScreen's fetch.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;
import com.norrorel.model.Group;
import com.norrorel.timepicker.MyTimePickerDialog;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupTest extends AppTest {


	/**
	 * A linear search that returns null when no groups are cached yet or none has the name, which
	 * is what waitFor polls on. If names repeat, the first match wins.
	 */
	static Group group(String name) {
		List<Group> groups = LeoForceApplication.getDataController().getGroupsDTO() == null ? null
				: LeoForceApplication.getDataController().getGroupsDTO().getGroupsList();
		for (int i = 0; groups != null && i < groups.size(); i++)
			if (name.equals(groups.get(i).getGroupName()))
				return groups.get(i);
		return null;
	}

	/**
	 * The app keeps its tables' managers and its cached contacts and groups in statics that outlive
	 * one test: each test starts as a phone with none stored.
	 */
	@Before
	public void noneStored() {
		Application app = RuntimeEnvironment.getApplication();
		// Clears the cached lists first, then the tables: contacts one at a time, and for each
		// group both its row and its members' rows by group id.
		LeoForceApplication.getDataController().deleteAllContacts();
		LeoForceApplication.getDataController().deleteAllGroups();
		for (Contact contact : Utils.getContactManager(app).getAllContactLists())
			Utils.getContactManager(app).deleteContact(contact);
		for (Group stored : Utils.getGroupManager(app).getAllGroupLists()) {
			Utils.getGroupManager(app).deleteGroup(stored.getGroupId());
			Utils.getGroupUserManager(app).deleteGroupUsers(stored.getGroupId());
		}
	}

	/** Creates a group of the signed-up user at the API, posted as GroupCreate posts it. */
	static void apiGroup(Application app, String me, String name, String... members) {
		// The user is the only member sent with isNew 1, and every extra member gets 0. Names and
		// numbers are concatenated into the XML unescaped.
		String xml = "<groupchat><groupid>0</groupid><groupname>" + name + "</groupname><groupusers>"
				+ "<groupuser><isNew>1</isNew><username>" + me + "</username></groupuser>";
		for (String member : members)
			xml += "<groupuser><isNew>0</isNew><username>" + member + "</username></groupuser>";
		String reply = ServiceDeligate.postDataMethod(TestUsers.API + "chatgroup", xml + "</groupusers></groupchat>",
				Utils.getStringPref(app, "userAuthToken"), Utils.getAndroidId(app), me);
		// A reply without the Created status fails at once, and the reply itself becomes the
		// failure message.
		assertTrue(reply, reply.contains("<Status>Created</Status>"));
	}

	/** The row of the shown list (R.id.contactList) whose contact has the name, or -1. */
	static int row(android.app.Activity activity, String name) {
		// Returns -1 when the current screen has no contactList, its adapter is not set yet, or no
		// row has the name. Every item is cast to Contact, so group rows must be Contact objects
		// too.
		ListView list = activity.findViewById(R.id.contactList);
		Adapter rows = list == null ? null : list.getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (name.equals(((Contact) rows.getItem(i)).getContactName()))
				return i;
		return -1;
	}

	static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}


	@Test
	public void createAGroupFromContactsThenSendToIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		// The name reuses a's digits from index 6 on, so each run creates a distinct group name.
		String a = TestUsers.newNumber(), b = TestUsers.newNumber(), name = "Team " + a.substring(6);
		Robolectric.setupContentProvider(ContactsTest.PhoneContacts.class, ContactsContract.AUTHORITY);
		ContactsTest.addContact(app.getContentResolver(), "Ann", "+91 " + a);
		ContactsTest.addContact(app.getContentResolver(), "Bob", b);
		HomeScreen home = home();
		home.findViewById(R.id.contactsLayout).performClick();
		waitFor(() -> row(home, "Bob") >= 0, 10000); // the contacts' progress dialog is up until they are listed
		// The same createGroup id opens group creation from the tab and, on that screen, saves the
		// group.
		home.findViewById(R.id.createGroup).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the phone's contacts are listed (once the API has told which are registered); pick both
		waitFor(() -> row(home, "Ann") >= 0 && row(home, "Bob") >= 0, 10000);
		ListView contacts = home.findViewById(R.id.contactList);
		contacts.performItemClick(null, row(home, "Ann"), 0);
		contacts.performItemClick(null, row(home, "Bob"), 0);
		TextView members = home.findViewById(R.id.autoComplete);
		// Each pick is appended with a trailing comma in pick order, so picking Ann then Bob gives
		// "Ann,Bob,".
		waitFor(() -> members.getText().toString().equals("Ann,Bob,"), 2000);
		((TextView) home.findViewById(R.id.groupCreateName)).setText(name);
		home.findViewById(R.id.createGroup).performClick();
		waitFor(() -> group(name) != null, 10000);
		Group created = group(name);
		// Three members, the user plus Ann and Bob. The tables hold one group row and three member
		// rows for its id.
		assertEquals(3, created.getGropUsers().size());
		assertEquals(1, Utils.getGroupManager(app).getGroupById(created.getGroupId()).size());
		assertEquals(3, Utils.getGroupUserManager(app).getGroupsUsersById(created.getGroupId()).size());

		// the Contacts list shows it; a tap opens its info, then the compose screen
		waitFor(() -> row(home, name) >= 0, 5000);
		ListView list = home.findViewById(R.id.contactList);
		list.performItemClick(null, row(home, name), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(name, ((TextView) home.findViewById(R.id.groupName)).getText().toString());
		assertEquals(3, ((ListView) home.findViewById(R.id.groupUsersList)).getAdapter().getCount());
		home.findViewById(R.id.sendMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// expiry: a date a year on, then the time from MyTimePickerDialog
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		home.findViewById(R.id.datePickerLayout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, so the expiry date is 15 January next year. Confirming the date
		// opens MyTimePickerDialog, whose preset time is accepted.
		date.updateDate(year, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(time instanceof MyTimePickerDialog);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) home.findViewById(R.id.composeText)).setText("hello group");
		home.findViewById(R.id.sendMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The user's chat history at the API must show a message to each member by bare number,
		// even though Ann was stored with "+91 ".
		waitFor(() -> {
			String history = ServiceDeligate.getData(TestUsers.API + "chathistory?username=" + me + "&start=0&count=30",
					me, Utils.getStringPref(app, "userAuthToken"), Utils.getAndroidId(app));
			return history.contains("<MessageTo>" + a + "</MessageTo>") && history.contains("<MessageTo>" + b + "</MessageTo>");
		}, 15000);
		boolean stored = false;
		// The stored broadcast must carry the group's id and name and an expiry on the chosen
		// date.
		for (Broadcast broadcast : Utils.getBroadcastManager(app).getAllBroadcastLists())
			stored |= String.valueOf(created.getGroupId()).equals(broadcast.getGroupId()) && name.equals(broadcast.getGroupName())
					&& broadcast.getExpiry().startsWith(year + "-01-15T");
		assertTrue(stored);
	}

	/** A gallery that no longer has the picked photo: its query gives no row. */
	public static class EmptyGallery extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			// An empty cursor with the requested columns, so no path can be read for the picked
			// image.
			return new android.database.MatrixCursor(projection);
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
	}

	/** Opens the group from the contacts tab, once HomeScreen has fetched it and listed it. */
	static void openFromContacts(HomeScreen home, String name) throws Exception {
		// Waits for HomeScreen's fetch before opening the tab, so the group is in the list the tab
		// builds.
		waitFor(() -> group(name) != null, 10000);
		home.findViewById(R.id.contactsLayout).performClick();
		waitFor(() -> row(home, name) >= 0, 10000);
		((ListView) home.findViewById(R.id.contactList)).performItemClick(null, row(home, name), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aGroupPhotoSentOfflineIsKeptAndAPickWithNoPathIsNoCrash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		String a = TestUsers.newNumber(), name = "Pics " + me;
		Robolectric.setupContentProvider(ContactsTest.PhoneContacts.class, ContactsContract.AUTHORITY);
		ContactsTest.addContact(app.getContentResolver(), "Ann", a);
		apiGroup(app, me, name, a);
		HomeScreen home = home();
		openFromContacts(home, name);
		home.findViewById(R.id.sendMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Fragment compose = home.getFragmentManager().findFragmentById(R.id.fragmentContainer);

		// a pick that the gallery no longer has, then a photo that it has
		Robolectric.setupContentProvider(EmptyGallery.class, "gallery");
		// The query for this pick returns no row, and the step passes only if the fragment does
		// not throw.
		compose.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
		File photo = new File(app.getCacheDir(), "group photo.jpg");
		// ffmpeg writes one 320x240 test-pattern frame to a JPEG whose name contains a space. An
		// exit code of 0 is required, so the host needs ffmpeg at that path.
		assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240",
				"-frames:v", "1", photo.getAbsolutePath()).start().waitFor());
		compose.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// sent with the phone offline: the photo's message is kept for Ann
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((TextView) home.findViewById(R.id.composeText)).setText("our photo");
		home.findViewById(R.id.sendMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean kept = false;
		// The photo counts as kept when a stored message has content type "1", the photo's path as
		// media data, and Ann's number as recipient.
		for (Broadcast broadcast : Utils.getBroadcastManager(app).getAllBroadcastLists())
			for (BroadcastMessage message : Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(broadcast.getId()))
				kept |= "1".equals(message.getContentType()) && photo.getAbsolutePath().equals(message.getMediaData()) && a.equals(message.getMessageTo());
		assertTrue("the photo is lost", kept);
	}

	@Test
	public void homeFetchesTheGroupsWhenNoneAreStoredOneOrSeveral() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		String a = TestUsers.newNumber(), b = TestUsers.newNumber();
		// one group: the reply's groupinfo is a single element
		apiGroup(app, me, "Solo " + me, a);
		// At this point the API holds a single group for the user.
		Robolectric.buildActivity(HomeScreen.class).setup();
		waitFor(() -> group("Solo " + me) != null, 10000);
		// Two members, the user and a.
		assertEquals(2, group("Solo " + me).getGropUsers().size());
		assertEquals(1, Utils.getGroupManager(app).getAllGroupLists().size());

		// several groups, on a phone with none stored again
		noneStored();
		apiGroup(app, me, "Pair " + me, a, b);
		Robolectric.buildActivity(HomeScreen.class).setup();
		waitFor(() -> group("Pair " + me) != null && group("Solo " + me) != null, 10000);
		// Pair has three members: the user, a and b.
		assertEquals(3, group("Pair " + me).getGropUsers().size());
		assertEquals(2, Utils.getGroupManager(app).getAllGroupLists().size());
		assertEquals(3, Utils.getGroupUserManager(app).getGroupsUsersById(group("Pair " + me).getGroupId()).size());
	}

	@Test
	public void aGroupWithAShortNumberListsItsMembers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app), name = "Help " + me;
		apiGroup(app, me, name, "121"); // a contact's service number, as a group's edit posts it
		HomeScreen home = home();
		openFromContacts(home, name);
		ListView users = home.findViewById(R.id.groupUsersList);
		String shown = "";
		for (int i = 0; i < users.getAdapter().getCount(); i++)
			shown += ((TextView) users.getAdapter().getView(i, null, users).findViewById(R.id.userName)).getText() + ";";
		// The user's own row reads "You (Group Admin)", and the short number is shown as given.
		assertTrue(shown, shown.contains("You (Group Admin);") && shown.contains("121;"));
	}

	@Test
	public void groupCreateRefusesNoNameOrNoMemberAndAGroupIsEditedThenDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		String a = TestUsers.newNumber(), b = TestUsers.newNumber(), name = "Crew " + me, renamed = "Crew2 " + me;
		Robolectric.setupContentProvider(ContactsTest.PhoneContacts.class, ContactsContract.AUTHORITY);
		ContactsTest.addContact(app.getContentResolver(), "Ann", a);
		ContactsTest.addContact(app.getContentResolver(), "Bob", b);
		apiGroup(app, me, name, a);
		HomeScreen home = home();
		waitFor(() -> group(name) != null, 10000);
		home.findViewById(R.id.contactsLayout).performClick();
		waitFor(() -> row(home, "Bob") >= 0, 10000);

		// GroupCreate's own answers to no name and to no member
		home.findViewById(R.id.createGroup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second tap saves. With no name the dialog asks for one; with a name but no member it
		// asks for a contact.
		home.findViewById(R.id.createGroup).performClick();
		assertEquals("Please enter group name", latestDialogMessage());
		((TextView) home.findViewById(R.id.groupCreateName)).setText("Nobody");
		home.findViewById(R.id.createGroup).performClick();
		assertEquals("Please add atleast one contact", latestDialogMessage());
		// Back to the contacts tab, where the group made at the API is listed.
		home.findViewById(R.id.backNav).performClick();
		waitFor(() -> row(home, name) >= 0, 5000);

		// the group's info, then its edit: Bob added and the group renamed. Ann's registration is
		// not known yet (the type the contacts sync stores before the API answers).
		Contact ann = null;
		// Ann is found in the cached contacts and her type is cleared, the state before the API
		// has answered.
		for (Contact contact : LeoForceApplication.getDataController().getContactsDTO().getContactsList())
			if (contact.getContactName().equals("Ann"))
				ann = contact;
		ann.setContactType("");
		((ListView) home.findViewById(R.id.contactList)).performItemClick(null, row(home, name), 0);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.editGroup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the edit screen leaves that empty type unchanged.
		assertEquals("", ann.getContactType());
		TextView groupName = home.findViewById(R.id.groupEditName);
		assertEquals(name, groupName.getText().toString());
		// The edit screen starts with the existing member, Ann, already picked.
		waitFor(() -> ((TextView) home.findViewById(R.id.autoComplete)).getText().toString().equals("Ann,"), 2000);
		((ListView) home.findViewById(R.id.contactList)).performItemClick(null, row(home, "Bob"), 0);
		groupName.setText(renamed);
		// On the edit screen createGroup saves the changes. The group then has three members under
		// the same id, in both the cache and the tables.
		home.findViewById(R.id.createGroup).performClick();
		waitFor(() -> group(renamed) != null, 10000);
		int id = group(renamed).getGroupId();
		assertEquals(3, group(renamed).getGropUsers().size());
		assertEquals(renamed, Utils.getGroupManager(app).getGroupById(id).get(0).getGroupName());
		assertEquals(3, Utils.getGroupUserManager(app).getGroupsUsersById(id).size());

		// delete, once the dialog is answered Yes: gone from the API, the tables and the list
		waitFor(() -> row(home, renamed) >= 0, 5000);
		((ListView) home.findViewById(R.id.contactList)).performItemClick(null, row(home, renamed), 0);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.deleteGroup).performClick();
		// Answering Yes on the confirmation dialog starts the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> group(renamed) == null, 10000);
		assertEquals(0, Utils.getGroupManager(app).getGroupById(id).size());
		assertEquals(0, Utils.getGroupUserManager(app).getGroupsUsersById(id).size());
		// The admin's group list at the API must no longer contain the id.
		String groups = ServiceDeligate.getData(TestUsers.API + "chatgroup?adminGroupUser=" + me, me,
				Utils.getStringPref(app, "userAuthToken"), Utils.getAndroidId(app));
		assertFalse(groups, groups.contains("<groupid>" + id + "</groupid>"));
	}
}
