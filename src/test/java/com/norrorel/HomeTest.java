/*
 * Drives HomeScreen under Robolectric after a user is signed up through TestUsers, using AppTest's
 * home() and waitFor with helpers from ContactsTest. One test walks the four footer tabs and the
 * back key, checking after each step which fragment fills the fragment container and which tab is
 * highlighted. The other two check that groups are fetched and stored on the first start and read
 * back with their users on the next, and that a change in the phone's contacts provider resyncs
 * both the stored contacts and the data controller's list.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrorel.db.DatabaseContactManager;
import com.norrorel.model.Group;
import com.norrorel.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	private static Fragment shown(HomeScreen home) {
		// Idles the main looper first so that fragment transactions committed by a click or back
		// press have run; otherwise the lookup could still find the previous fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return home.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The tab whose icon shows its hover drawable and whose label is green; checks the others are plain. */
	private static void assertTab(HomeScreen home, int marked) {
		// The four arrays are parallel and indexed by tab position: 0 chats, 1 broadcasts, 2
		// contacts, 3 settings. Their order must match, or the wrong drawable or label is checked.
		int[] icons = { R.id.chatIcon, R.id.broadCastIcon, R.id.contactsIcon, R.id.settingsIcon };
		int[] labels = { R.id.mesgTxt, R.id.broadCastTxt, R.id.contactTxt, R.id.settingTxt };
		int[] plain = { R.drawable.messages, R.drawable.broadcast, R.drawable.contacts, R.drawable.settings };
		int[] hover = { R.drawable.messages_hover, R.drawable.broadcast_hover, R.drawable.contacts_hover, R.drawable.settings_hover };
		for (int i = 0; i < 4; i++) {
			ImageView icon = home.findViewById(icons[i]);
			// getCreatedFromResId names the drawable resource the background was loaded from. For
			// marked = 2, i = 2 expects contacts_hover, while i = 0, 1 and 3 expect messages,
			// broadcast and settings.
			assertEquals("icon " + i, i == marked ? hover[i] : plain[i], shadowOf(icon.getBackground()).getCreatedFromResId());
			TextView label = home.findViewById(labels[i]);
			// Both sides are resolved colour values, so the label must carry exactly the green or
			// footergrey resource colour.
			assertEquals("label " + i, home.getResources().getColor(i == marked ? R.color.green : R.color.footergrey),
					label.getCurrentTextColor());
		}
	}

	@Test
	public void opensWithStoredCredentialsAndFindsItsFourTabs() throws Exception {
		// Stores credentials before the activity starts, so HomeScreen opens signed in.
		TestUsers.signUp(RuntimeEnvironment.getApplication());
		HomeScreen home = home();
		// The chat list is the fragment shown first, and tab 0 is highlighted with it.
		assertTrue(shown(home) instanceof ChatListFragment);
		assertEquals("Chats", ((TextView) home.findViewById(R.id.mesgTxt)).getText().toString());
		assertEquals("Broadcasts", ((TextView) home.findViewById(R.id.broadCastTxt)).getText().toString());
		assertEquals("Contacts", ((TextView) home.findViewById(R.id.contactTxt)).getText().toString());
		assertEquals("Settings", ((TextView) home.findViewById(R.id.settingTxt)).getText().toString());
		assertTab(home, 0);

		// Clicks go to the tab layouts, not to their icons or labels.
		home.findViewById(R.id.broadcastLayout).performClick();
		assertTrue(shown(home) instanceof BroadcastFragment);
		assertTab(home, 1);
		home.findViewById(R.id.contactsLayout).performClick();
		assertTrue(shown(home) instanceof ContactsFragment);
		assertTab(home, 2);
		home.findViewById(R.id.settingsLayout).performClick();
		assertTrue(shown(home) instanceof SettignsFragment);
		assertTab(home, 3);
		home.findViewById(R.id.chatLayout).performClick();
		assertTrue(shown(home) instanceof ChatListFragment);
		assertTab(home, 0);

		// Back: from a chat (4) to the chat list, from a broadcast's details (11) to the
		// broadcasts, from GroupCreate (10) to the contacts; from a tab it leaves the app.
		home.onFragmentAttached(4);
		home.onBackPressed();
		assertTrue(shown(home) instanceof ChatListFragment);
		assertTab(home, 0);
		home.onFragmentAttached(11);
		home.onBackPressed();
		assertTrue(shown(home) instanceof BroadcastFragment);
		assertTab(home, 1);
		home.findViewById(R.id.contactsLayout).performClick();
		// The create-group button is inside the contacts fragment's own view, so it is reached
		// through the shown fragment.
		shown(home).getView().findViewById(R.id.createGroup).performClick();
		assertTrue(shown(home) instanceof GroupCreate);
		home.onBackPressed();
		assertTrue(shown(home) instanceof ContactsFragment);
		assertTab(home, 2);
		// Up to here every back press only swapped fragments; only the press from a plain tab
		// finishes the activity.
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void withNoGroupsStoredTheyAreFetchedAndStored() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The group is created before HomeScreen starts, so the first start finds no stored group
		// and must fetch it.
		ContactsTest.addGroup(app, TestUsers.signUp(app), "Team");
		ActivityController<HomeScreen> first = Robolectric.buildActivity(HomeScreen.class).setup();
		// The fetch completes asynchronously, so this polls the data controller for up to 10
		// seconds.
		waitFor(() -> LeoForceApplication.getDataController().getGroupsDTO() != null, 10000);
		assertEquals("Team", LeoForceApplication.getDataController().getGroupsDTO().getGroupsList().get(0).getGroupName());
		Group group = Utils.getGroupManager(app).getAllGroupLists().get(0);
		assertEquals("Team", group.getGroupName());
		// The group's users are stored by group id alongside the group, two for this group.
		assertEquals(2, Utils.getGroupUserManager(app).getGroupsUsersById(group.getGroupId()).size());

		// The next start finds them stored: they are read with their users, not fetched.
		ContactsTest.closeApp(first);
		// No wait here: the groups must already be in the data controller once setup returns, read
		// from the database rather than fetched.
		Robolectric.buildActivity(HomeScreen.class).setup();
		Group stored = LeoForceApplication.getDataController().getGroupsDTO().getGroupsList().get(0);
		assertEquals("Team", stored.getGroupName());
		assertEquals(2, stored.getGropUsers().size());
	}

	@Test
	public void aChangeInThePhonesContactsResyncsThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registers ContactsTest.PhoneContacts under the ContactsContract authority, so the app's
		// contact reads and change notifications go through it.
		Robolectric.setupContentProvider(ContactsTest.PhoneContacts.class, ContactsContract.AUTHORITY);
		TestUsers.signUp(app);
		// The peer is a number registered with the server; the stranger is a fresh number never
		// registered.
		String peer = ContactsTest.registeredPeer(), stranger = TestUsers.newNumber();
		Robolectric.buildActivity(HomeScreen.class).setup();
		// Added with a space after +91, while the lookup below uses +91 and the number without it.
		ContactsTest.addContact(app.getContentResolver(), "Peer", "+91 " + peer);
		Uri strangerRow = ContactsTest.addContact(app.getContentResolver(), "Stranger", stranger);
		DatabaseContactManager db = Utils.getContactManager(app);
		// Both contacts arrive asynchronously after the provider changes, so the test waits for
		// two rows.
		waitFor(() -> db.getAllContactLists().size() == 2, 10000);
		// A registered number is typed register, the unregistered one unregister.
		assertEquals("register", db.getContactByNumber("+91" + peer).get(0).getContactType());
		assertEquals("unregister", db.getContactByNumber(stranger).get(0).getContactType());

		// Deleting the row notifies a change, and the resync must drop the stranger from the
		// database.
		app.getContentResolver().delete(strangerRow, null, null);
		waitFor(() -> db.getAllContactLists().size() == 1, 10000);
		assertEquals("Peer", db.getAllContactLists().get(0).getContactName());
		// the screens' list too, with no contacts screen open to reload it
		waitFor(() -> LeoForceApplication.getDataController().getContactsDTO().getContactsList().size() == 1, 10000);
	}
}
