package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static Fragment shown(HomeScreen home) {
		shadowOf(Looper.getMainLooper()).idle();
		return home.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The tab whose icon shows its hover drawable and whose label is green; checks the others are plain. */
	private static void assertTab(HomeScreen home, int marked) {
		int[] icons = { R.id.chatIcon, R.id.broadCastIcon, R.id.contactsIcon, R.id.settingsIcon };
		int[] labels = { R.id.mesgTxt, R.id.broadCastTxt, R.id.contactTxt, R.id.settingTxt };
		int[] plain = { R.drawable.messages, R.drawable.broadcast, R.drawable.contacts, R.drawable.settings };
		int[] hover = { R.drawable.messages_hover, R.drawable.broadcast_hover, R.drawable.contacts_hover, R.drawable.settings_hover };
		for (int i = 0; i < 4; i++) {
			ImageView icon = home.findViewById(icons[i]);
			assertEquals("icon " + i, i == marked ? hover[i] : plain[i], shadowOf(icon.getBackground()).getCreatedFromResId());
			TextView label = home.findViewById(labels[i]);
			assertEquals("label " + i, home.getResources().getColor(i == marked ? R.color.green : R.color.footergrey),
					label.getCurrentTextColor());
		}
	}

	@Test
	public void opensWithStoredCredentialsAndFindsItsFourTabs() throws Exception {
		TestUsers.signUp(RuntimeEnvironment.getApplication());
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertTrue(shown(home) instanceof ChatListFragment);
		assertEquals("Chats", ((TextView) home.findViewById(R.id.mesgTxt)).getText().toString());
		assertEquals("Broadcasts", ((TextView) home.findViewById(R.id.broadCastTxt)).getText().toString());
		assertEquals("Contacts", ((TextView) home.findViewById(R.id.contactTxt)).getText().toString());
		assertEquals("Settings", ((TextView) home.findViewById(R.id.settingTxt)).getText().toString());
		assertTab(home, 0);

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
	}
}
