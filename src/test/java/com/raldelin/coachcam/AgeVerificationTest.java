/*
 * Types a birthday into the age gate's hidden field one digit at a time and checks how the screen
 * reacts. For an adult it checks the separators, the stored flag and the next screen. For a minor
 * or an impossible date it checks the toast and the cleared field. Dates are computed back from
 * today, so the tests stay valid as time passes.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The birthday typed as digits gets its separators and decides the age gate. */
@RunWith(RobolectricTestRunner.class)
public class AgeVerificationTest {

	private AgeVerificationActivity activity;
	private EditText birthday;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(AgeVerificationActivity.class);
		birthday = (EditText) activity.findViewById(R.id.invisible_edit_text);
	}

	private void type(String digits) {
		for (char digit : digits.toCharArray()) {
			// Appending one character per call feeds the screen each keystroke separately, as
			// typing would.
			birthday.append(String.valueOf(digit));
		}
	}

	private static String digitsOfDateYearsAgo(int years) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, -years);
		// Month, day and four-digit year with no separators, e.g. month 01 and day 15 give eight
		// digits starting "0115".
		return new SimpleDateFormat("MMddyyyy").format(calendar.getTime());
	}

	private boolean ageVerifiedFlag() {
		// Reads the flag the screen stores on success, defaulting to false when it was never
		// written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("user_of_legal_age", false);
	}

	@Test
	public void digitsGetTheirSeparatorsAndAnAdultOpensTheMainMenu() {
		type("0115");
		// A slash follows the two month digits and the two day digits.
		assertEquals("01/15/", birthday.getText().toString());

		birthday.setText("");
		type(digitsOfDateYearsAgo(30));

		assertTrue(ageVerifiedFlag());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("Event: Age_Verified")));
	}

	@Test
	public void underTwentyOneShowsTheMessageAndClears() {
		// Twenty years back must be refused with the not-of-legal-age message, leave the flag
		// unset and start nothing.
		type(digitsOfDateYearsAgo(20));

		assertEquals(activity.getString(R.string.user_not_of_legal_drinking_age), ShadowToast.getTextOfLatestToast());
		assertEquals("", birthday.getText().toString());
		assertFalse(ageVerifiedFlag());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void impossibleDateShowsTheMessageAndClears() {
		// Month 13 cannot exist, so the date is rejected with the invalid-date message rather than
		// the age message.
		type("13452000");

		assertEquals(activity.getString(R.string.insert_valid_date_message), ShadowToast.getTextOfLatestToast());
		assertEquals("", birthday.getText().toString());
		assertFalse(ageVerifiedFlag());
	}
}
