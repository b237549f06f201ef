/*
 * Drives the home screen's contacts tab against PhoneContacts, an in-memory contacts provider
 * registered under the contacts authority, and against the API that TestUsers signs up with. Each
 * test registers the provider, adds contacts through addContact in the order the phone's app
 * writes them, opens HomeScreen, and reads the list back through listOf and row. Both of those
 * idle the main looper first, so fragment changes have landed before anything is looked up. The
 * provider's change notifications are what make the app re-read contacts, so inserts and deletes
 * made while a screen is open reach its list. GroupTest reuses the provider and the static
 * helpers.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrorel.db.DatabaseContactManager;
import com.norrorel.model.Contact;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTest {

	/**
	 * The phone's contacts app (Robolectric has no contacts provider): raw contacts with a name
	 * and a phone data row each; answers the Phone and PhoneLookup queries and notifies changes
	 * as the phone's provider does.
	 */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Insertion order is kept, so query returns contacts in the order they were added and
		 * assertions can rely on list positions. Both fields of a value start null until the data
		 * rows fill them.
		 */
		final Map<Long, String[]> people = new LinkedHashMap<>(); // raw contact id -> {name, number}
		/**
		 * Ids start at 1 and only grow, so a deleted contact's id is never handed out again by the
		 * same provider instance.
		 */
		long nextId = 1;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

		/**
		 * The methods that touch people and nextId are synchronized, so a read of the map and the
		 * id counter never interleaves with a write.
		 */
		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			Uri row;
			// A raw contact insert creates an empty entry and returns the request URI with the new
			// id appended, so the first one ends in /1. Callers parse that id to attach the data
			// rows.
			if (uri.getPath().startsWith("/raw_contacts")) {
				people.put(nextId, new String[2]);
				row = ContentUris.withAppendedId(uri, nextId++);
			} else {
				// Data rows find their raw contact by RAW_CONTACT_ID, so the raw contact must be
				// inserted first. A structured-name row sets the name, and a row of any other
				// mimetype is taken as the phone number.
				String[] person = people.get(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
				if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
					person[0] = values.getAsString(StructuredName.DISPLAY_NAME);
				else
					person[1] = values.getAsString(Phone.NUMBER);
				// Data rows get no id of their own, and the request URI is returned unchanged.
				row = uri;
			}
			// Every insert notifies, so the three inserts in one addContact call give three change
			// notifications.
			changed();
			return row;
		}

		/**
		 * The phone's provider notifies the authority's URI, which reaches observers of every URI
		 * under it; Robolectric only notifies those at or above the URI given, so Contacts' URI.
		 */
		void changed() {
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}

		@Override
		public synchronized int delete(Uri uri, String where, String[] args) {
			// parseId reads the URI's last segment as the raw contact id. An unknown id removes
			// nothing and returns 0, yet observers are still notified.
			int n = people.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
			changed();
			return n;
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
			// Phone-lookup URIs filter by number. Any other query returns every contact that has a
			// number.
			boolean lookup = uri.getPath().startsWith("/phone_lookup");
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Map.Entry<Long, String[]> p : people.entrySet()) {
				String[] person = p.getValue();
				// A contact whose phone row is not in yet is never returned. For a lookup, spaces
				// are stripped before comparing against the URI's last segment, so a stored "+91
				// 98765" becomes "+9198765" and matches a lookup ending in "98765".
				if (person[1] == null || lookup && !person[1].replace(" ", "").endsWith(uri.getLastPathSegment()))
					continue;
				Object[] row = new Object[projection.length];
				// Only NUMBER and DISPLAY_NAME are recognised. Every other requested column, an id
				// column included, gets the raw contact id, which is why the contact URI opened
				// from the list ends in the raw contact's id.
				for (int i = 0; i < projection.length; i++)
					row[i] = projection[i].equals(Phone.NUMBER) ? person[1]
							: projection[i].equals(Phone.DISPLAY_NAME) ? person[0] : p.getKey();
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	private static ListView listOf(HomeScreen home) {
		// Idling runs pending fragment transactions and posted callbacks, so the fragment found is
		// the one now shown. Its view must contain R.id.contactList.
		shadowOf(Looper.getMainLooper()).idle();
		return home.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(R.id.contactList);
	}

	/** The row's name, number line and header (null when the header is hidden). */
	private static String row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so the text reflects current
		// data rather than a recycled view. As an example, a group row with an empty number and a
		// hidden header gives "Team||null".
		View row = list.getAdapter().getView(position, null, list);
		View header = row.findViewById(R.id.headerLayout);
		return ((TextView) row.findViewById(R.id.contactName)).getText() + "|" + ((TextView) row.findViewById(R.id.contactMobileNumber)).getText()
				+ "|" + (header.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.header)).getText() : null);
	}

	@Test
	public void theContactsTabListsThePhonesContactsAndOpensEach() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registering under ContactsContract.AUTHORITY routes the app's contact queries and
		// inserts to PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		String me = TestUsers.signUp(app), peer = registeredPeer(), stranger = TestUsers.newNumber();
		// The peer is stored with "+91 " and a space, and the list is expected to show it as "+91"
		// + peer, without the space.
		Uri peerRow = addContact(app.getContentResolver(), "Peer", "+91 " + peer);
		addContact(app.getContentResolver(), "Stranger", stranger);
		addGroup(app, me, "Team");
		HomeScreen home = home();
		// The group must be fetched before the tab opens, or the list would not begin with it.
		waitFor(() -> LeoForceApplication.getDataController().getGroupsDTO() != null
				&& LeoForceApplication.getDataController().getGroupsDTO().getGroupsList().size() == 1, 10000);

		home.findViewById(R.id.contactsLayout).performClick();
		ListView list = listOf(home);
		// The progress dialog is checked right after the tap, before the fetch finishes. Once the
		// three rows are in, it must be dismissed.
		assertEquals("Fetching contacts...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Expected order is the group first with no header, then registered contacts under
		// "Users", then unregistered ones under "Contacts".
		assertEquals("Team||null", row(list, 0));
		assertEquals("Peer|mobile: +91" + peer + "|Users", row(list, 1));
		assertEquals("Stranger|mobile: " + stranger + "|Contacts", row(list, 2));
		DatabaseContactManager db = Utils.getContactManager(app);
		// Registration is stored as well: "register" for the peer and "unregister" for the
		// stranger, each keyed by its number as listed.
		assertEquals("register", db.getContactByNumber("+91" + peer).get(0).getContactType());
		assertEquals("unregister", db.getContactByNumber(stranger).get(0).getContactType());

		EditText search = home.findViewById(R.id.contactSearch);
		// Filtering ignores case, since "STR" matches "Stranger". Cancel clears the filter and all
		// three rows return.
		search.setText("STR");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Stranger|mobile: " + stranger + "|Contacts", row(list, 0));
		home.findViewById(R.id.cancel).performClick();
		assertEquals(3, list.getAdapter().getCount());

		// Position 1 is the peer. Tapping a contact starts the phone's viewer on the Contacts URI
		// plus the raw id, which works because the provider answers id columns with the raw id.
		list.performItemClick(null, 1, 0);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + ContentUris.parseId(peerRow)), view.getData());
		// The add button opens the phone's own insert screen for a new raw contact.
		home.findViewById(R.id.addContact).performClick();
		Intent insert = shadowOf(home).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());

		// Position 0, the group, opens its info in the same container. Back rebuilds the list with
		// all three rows.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof GroupInfoFragment);
		home.onBackPressed();
		assertEquals(3, listOf(home).getAdapter().getCount());
		home.findViewById(R.id.goToCompose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NewBroadcast);
	}

	@Test
	public void aContactsScreenLeftBehindNoLongerTakesTheUpdates() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		TestUsers.signUp(app);
		addContact(app.getContentResolver(), "Stranger", TestUsers.newNumber());
		HomeScreen home = home();
		home.findViewById(R.id.contactsLayout).performClick();
		waitFor(() -> listOf(home).getAdapter() != null, 10000);
		// to a new broadcast and back, to a new contacts screen
		home.findViewById(R.id.goToCompose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.backButton).performClick();
		// LocalBroadcastManager's private action map is read by reflection to count the receivers
		// registered per action.
		Map<String, List<?>> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
		assertEquals(1, listOf(home).getAdapter().getCount());
		// Exactly one receiver remains for REGISTRATION_COMPLETE, so the screen left behind has
		// removed its own.
		assertEquals(1, receivers.get("REGISTRATION_COMPLETE").size());

		// The provider's notification must reach the new screen, whose list then grows from 1 to
		// 2.
		addContact(app.getContentResolver(), "Newcomer", TestUsers.newNumber());
		waitFor(() -> listOf(home).getAdapter().getCount() == 2, 10000);
	}

	@Test
	public void refreshAsksTheAddedNumbersAndDropsTheDeletedOnes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		String me = TestUsers.signUp(app), peer = registeredPeer();
		Uri strangerRow = addContact(app.getContentResolver(), "Stranger", TestUsers.newNumber());
		// setup() takes the activity through create, start and resume before the tab is opened.
		ActivityController<HomeScreen> first = Robolectric.buildActivity(HomeScreen.class).setup();
		settle();
		first.get().findViewById(R.id.contactsLayout).performClick();
		waitFor(() -> listOf(first.get()).getAdapter() != null && listOf(first.get()).getAdapter().getCount() == 1, 10000);
		// The stored contact list outlives this activity; the next HomeScreen starts from it.
		closeApp(first);

		// While the app is closed: one contact deleted; a registered one added twice, and the
		// user's own number, which the list leaves out.
		app.getContentResolver().delete(strangerRow, null, null);
		addContact(app.getContentResolver(), "Peer", "+91 " + peer);
		addContact(app.getContentResolver(), "Peer at work", peer);
		addContact(app.getContentResolver(), "Me", me);
		HomeScreen home = home();
		home.findViewById(R.id.contactsLayout).performClick();
		ListView list = listOf(home); // as stored, until refreshed
		// Until refresh, the stored list still shows Stranger even though the phone no longer has
		// it.
		assertEquals("Stranger", ((Contact) list.getAdapter().getItem(0)).getContactName());
		home.findViewById(R.id.refresh).performClick();
		// After refresh a single row remains. The two Peer entries, written with and without "+91
		// ", come down to one, Me is left out, and Stranger is dropped.
		waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).startsWith("Peer|"), 10000);
		assertEquals("Peer|mobile: +91" + peer + "|Users", row(list, 0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The table matches the list: one contact, typed "register".
		List<Contact> stored = Utils.getContactManager(app).getAllContactLists();
		assertEquals(1, stored.size());
		assertEquals("register", stored.get(0).getContactType());
	}

	/** Creates a group of the user's at the API as GroupCreate does. */
	static void addGroup(Context app, String me, String name) {
		// Posts the same body as GroupTest.apiGroup with one fresh member, but the reply is not
		// checked; callers wait for the group to appear instead.
		ServiceDeligate.postDataMethod(TestUsers.API + "chatgroup", "<groupchat><groupid>0</groupid><groupname>" + name + "</groupname><groupusers>"
				+ "<groupuser><isNew>1</isNew><username>" + me + "</username></groupuser><groupuser><isNew>0</isNew><username>"
				+ TestUsers.newNumber() + "</username></groupuser></groupusers></groupchat>",
				Utils.getStringPref(app, "userAuthToken"), Utils.getAndroidId(app), me);
	}

	/** Adds a contact as the phone's contacts app does; returns its raw contact's URI. */
	static Uri addContact(ContentResolver resolver, String name, String number) {
		// The order matters: the raw contact first for its id, then the name row, then the phone
		// row. Until the phone row is in, query skips the contact.
		Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		return raw;
	}

	/** A number signed up and verified at the API by another phone: a registered user. */
	static String registeredPeer() throws Exception {
		// Keeps the part of otherUser's result before the first ':'.
		return TestUsers.otherUser(null).split(":")[0];
	}

	/**
	 * The app's process ends with each test, as on a phone: its static singletons (the database
	 * managers, the cached contacts and groups, the XMPP connection) do not carry over to the next.
	 */
	/** The user leaves HomeScreen and the app's process ends. */
	static void closeApp(ActivityController<HomeScreen> home) throws Exception {
		endApp();
		home.pause().stop().destroy();
	}

}
