/*
 * Checks the settings, about and contact screens. In settings, the refresh rate button shows the
 * third label of data_refresh_array until a choice is made; picking item 0 stores 0 and relabels
 * the button, and the journey alerts row stores its preference as true. The remaining buttons
 * start the notifications and about screens, and the about screen built from that intent holds
 * FragmentAbout with about_text. On the contact screen, calling needs a ready SIM and a
 * confirmation before a dial intent starts. Email goes out through a chooser that wraps an
 * ACTION_SEND intent with the contact address and subject.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 settings, J26 about and J27 contact us. */
public class SettingsAboutContactTest extends AppTestCase {

	@Test
	public void settingsStoreTheRateAndBoxAndOpenTheirScreens() {
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		String[] rates = settings.getResources().getStringArray(R.array.data_refresh_array);
		Button rate = (Button) settings.findViewById(R.id.fragment_settings_refresh_rate_button);
		// Before any choice the button shows the label at index 2.
		assertEquals(rates[2], rate.getText().toString());

		rate.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The stored rate equals the index of the chosen item here: item 0 stores 0.
		assertEquals(0, PreferencesHelper.getDataRefreshRate(app()));
		assertEquals(rates[0], rate.getText().toString());

		settings.findViewById(R.id.fragment_settings_journey_alerts).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app())
				.getBoolean(app().getString(R.string.prefs_key_traffic_abnormal_delays), false));

		settings.findViewById(R.id.fragment_settings_manage_notifications_button).performClick();
		// HomeScreenTest.started returns the class name of the activity the screen started.
		assertEquals(ActivityNotifications.class.getName(), HomeScreenTest.started(settings));
		settings.findViewById(R.id.fragment_settings_about_button).performClick();
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());

		// J26: the about screen shows its fragment's text.
		ActivityAbout aboutScreen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
		assertTrue(aboutScreen.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentAbout);
		assertEquals(app().getString(R.string.about_text),
				((TextView) aboutScreen.findViewById(R.id.fragment_about_text)).getText().toString());
	}

	@Test
	public void contactDialsAfterAskingAndEmailsThroughAChooser() {
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM is what makes the call button ask for confirmation instead of showing a
		// notice.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		ActivityContactUs contact = Robolectric.buildActivity(ActivityContactUs.class).setup().get();
		contact.findViewById(R.id.fragment_contact_us_call_twil).performClick();
		// Nothing starts until the dialog is confirmed.
		assertEquals(null, shadowOf(contact).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the confirmation's dial start happen before the intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + app().getString(R.string.twil)), dial.getData());

		contact.findViewById(R.id.fragment_contact_us_email_tw).performClick();
		Intent chooser = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent in EXTRA_INTENT; its action, address list and
		// subject are checked there.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {app().getString(R.string.contact_email)},
				email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app().getString(R.string.contact_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

		// No SIM: no dialog, a notice instead.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		contact.findViewById(R.id.fragment_contact_us_call_twil).performClick();
		assertEquals(app().getString(R.string.telephony_is_not_available), ShadowToast.getTextOfLatestToast());
	}
}
