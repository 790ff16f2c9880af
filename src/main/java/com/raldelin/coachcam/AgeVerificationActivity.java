/*
 * Collects a birth date through a hidden EditText driven by the soft keyboard and checks it
 * against a 21-year threshold. A text watcher adds date separators as digits are typed and, at 10
 * characters, triggers a strict MM/dd/yyyy parse. A date before now minus 21 years stores a
 * legal-age flag in default shared preferences and opens the main menu. A bad format or an
 * underage date shows a toast and clears the input.
 */
package com.raldelin.coachcam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldelin.coachcam.flurry.FlurryLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class AgeVerificationActivity extends CoachCamActivity{

	private static String DATE_FORMAT = "MM/dd/yyyy";
	private HashMap<Integer,  String> defaultLetterById;
	protected List<Integer> lettersId = new ArrayList<Integer>();
	private EditText invisibleEditText;
	
	private final int DRINKING_AGE_IN_YEARS  = 21;
	public static final int RESULT_SUCCESS = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.age_verification);

		initInvisibleEditText();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard straight away, because the entry field itself is not visible to
		// tap.
		imm.showSoftInput(invisibleEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void initInvisibleEditText() {
		invisibleEditText = (EditText) findViewById(R.id.invisible_edit_text);
		invisibleEditText.setOnTouchListener(new ShowKeyboardOnTouchListener());
		invisibleEditText.addTextChangedListener(new InvisibleTextWatcher());
		invisibleEditText.requestFocus();
	}

	protected void resetLetter(final int letterId) {
		runOnUiThread(new Runnable() {
			public void run() {
				TextView editable = (TextView) findViewById(lettersId.get(letterId).intValue());
				String text = defaultTextForId(lettersId.get(letterId));
				editable.setText(text);
			}
		});
	}

	protected void eraseLetter(final int letterId) {
		runOnUiThread(new Runnable() {
			public void run() {
				TextView editable = (TextView) findViewById(lettersId.get(letterId).intValue());
				editable.setText("");
			}
		});
	}

	protected void finishedEditingDate() {
		Date date = new Date();
		try {
			// Strict parsing rejects impossible dates, such as "13/40/1990", as well as wrong
			// layouts.
			date = DateUtils.parseDateStrictly(invisibleEditText
					.getText().toString(), new String[] { DATE_FORMAT});
		} catch (ParseException e) {
			ageNotInFormat();
			return;
		}
		
		Date compareDate = new Date();
		// The parsed date is midnight while compareDate keeps the current time of day, so someone
		// turning 21 today passes once the day has started.
		compareDate.setYear(compareDate.getYear() - DRINKING_AGE_IN_YEARS);

		if (date.before(compareDate)) {
			userOfLegalAge();
		} else {
			Toast.makeText(this, R.string.user_not_of_legal_drinking_age,
					Toast.LENGTH_SHORT).show();
			clearDisplay();
		}
	}

	private void userOfLegalAge() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the main menu opens; this activity is not finished here.
        imm.hideSoftInputFromWindow(invisibleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		registerUserOfLegalAge();
		launchMainMenuScreen();
		
		FlurryLogger.logAgeVerified();
	}

	private void ageNotInFormat() {
		Toast.makeText(this, R.string.insert_valid_date_message,
				Toast.LENGTH_SHORT).show();
		clearDisplay();
	}

	private void launchMainMenuScreen() {
		Intent intent = new Intent(AgeVerificationActivity.this,
				MainMenuActivity.class);
		startActivity(intent);
	}

	private void registerUserOfLegalAge() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = preferences.edit();
		
		String userIsLegalAgeKey = getString(R.string.user_of_legal_age);
		
		editor.putBoolean(userIsLegalAgeKey, true );
		// commit writes synchronously, so the flag is saved before the next screen starts.
		editor.commit();
	}

	private void clearDisplay() {
		runOnUiThread(new Runnable() {
			public void run() {
				for (Integer letterId : lettersId) {
					TextView editable = (TextView) findViewById(letterId.intValue());
					editable.setText(defaultTextForId(letterId));
				}				
				invisibleEditText.setText("");
			}
		});
	}

	protected String defaultTextForId(Integer letterId) {
		return defaultLetterById.get(letterId);
	}

	protected void updateLetterWithChar(final int letterIdIndex, final char character) {
		runOnUiThread(new Runnable() {
			public void run() {
				updateLetter(letterIdIndex, character);
			}
		});
	}
	
	protected void updateLetter(int letterIdIndex, char character) {
		TextView editable = (TextView) findViewById(lettersId.get(letterIdIndex).intValue());
		String text = Character.toString(character);
		editable.setText(text);
		Log.i(this.getClass().toString() , invisibleEditText.getText().toString());
	}

	private final class ShowKeyboardOnTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Returning true consumes the touch, so the field's own touch handling does not run
			// and the keyboard is forced open instead.
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			return true;
		}
	}

	private class InvisibleTextWatcher implements TextWatcher {

		boolean isErasing;
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A change that inserts nothing, such as a backspace, marks the edit as erasing.
			isErasing = count == 0;
		}

		public void afterTextChanged(Editable s) {
			int length = s.length();
			// Typing "1" then "2" reaches length 2 and appends the separator, giving "12/".
			// Backspacing from "12/" to "12" is an erase at length 2, so the digit is removed too,
			// giving "1". The edits made here fire the watcher again, but at lengths 3 or 1 they
			// do nothing.
			if(length == 2 || length == 5){
				if(isErasing){
					s.delete(length - 1, length);	
				} else {
					s.append(getString(R.string.date_separator));					
				}
			}

			// Ten characters is a full MM/dd/yyyy entry, such as "07/04/1990".
			if(length == 10){
				finishedEditingDate();
			}
		}
	}

	@Override
	protected String getOmniturePageName() {
		return "CCC Age Verification";
	}
}
