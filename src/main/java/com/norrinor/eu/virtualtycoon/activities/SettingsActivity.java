/*
 * Edits the push notification settings: general pushes, auction pushes and a HOF value chosen from
 * presets. These are kept in sync with local preferences, the server and GCM registration. On
 * resume it checks that the device supports GCM and then requests the server configuration. The
 * reply sets both the controls and the "original" values. Every toggle change or picked value runs
 * checkOriginalSettings, which enables Save only while something differs from those originals.
 * Saving writes the preferences and then unregisters, sends an update to the server, or registers
 * with GCM; a successful update reply makes the current values the new originals.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.norrinor.eu.virtualtycoon.GCMIntentService;
import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.ConfigurationXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.SuccessXMLParser;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.text.DecimalFormat;

public class SettingsActivity extends CustomActivity {

	/**
	 * Keys in the "com.norrinor.entropiamobile" SharedPreferences file, which is used by
	 * saveSettings and GetConfigCallbacks.
	 */
	public final static String	PUSH_ID_TAG				= "PUSH_ID";
	public final static String	ENABLE_PUSH_TAG			= "ENABLE_PUSH";
	public final static String	ENABLE_PUSH_AUCTION_TAG	= "ENABLE_PUSH_AUCTION";
	public final static String	HOF_VALUE_TAG			= "HOF_VALUE";

	private ToggleButton										pushNotification;
	private ToggleButton										pushNotificationAuction;
	/**
	 * isRegisteredGCM also overwrites this on every call with the current registration id.
	 */
	private String												pushId					= "";
	/**
	 * Kept as text in the decFormat form, so it can be compared with originalHofValue by string
	 * equality.
	 */
	private String												hofValue				= "100";
	
	private Button saveButton = null;
	/**
	 * Shows at most two decimals and drops trailing zeros; for example, 500.0 becomes "500" and
	 * 2.5 becomes "2.5".
	 */
	private DecimalFormat decFormat = new DecimalFormat("#.##");
	/**
	 * The last state known to match the server; checkOriginalSettings compares the controls
	 * against these.
	 */
	private boolean originalPushValue = false;
	private boolean originalPushAuctionValue =false;
	private String originalHofValue = "100";


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		disabledMenuItemId = R.id.slidemenu_settings;
		saveButton = (Button)findViewById(R.id.save_settings);
		pushNotificationAuction = (ToggleButton) findViewById(R.id.push_notifications_auction);
		pushNotification = (ToggleButton) findViewById(R.id.push_notifications);

		// CompoundButton calls this listener on programmatic setChecked as well, so
		// GetConfigCallbacks also drives it. The auction toggle is enabled only while general
		// pushes are on.
		pushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkOriginalSettings();
				if (isChecked)
					pushNotificationAuction.setEnabled(true);
				else
					pushNotificationAuction.setEnabled(false);

			}

		});

		pushNotificationAuction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkOriginalSettings();
				
			}

		});

	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		try {

			// This call is made for its checks: GCMRegistrar.checkDevice throws
			// UnsupportedOperationException on devices without GCM support. The catch then marks
			// the label, disables the controls and returns before the configuration is fetched.
			isRegisteredGCM();
			pushId = getGCMRegId();
		}
		catch (UnsupportedOperationException e) {
			TextView tv = (TextView) findViewById(R.id.push_notifications_label);
			tv.setText(getResources().getString(R.string.settings_enablepush) + " " + getResources().getString(R.string.settings_push_unsupported));
			tv.setTextColor(Color.RED);
			tv.setTypeface(null, Typeface.BOLD);
			findViewById(R.id.push_notifications).setEnabled(false);
			findViewById(R.id.save_settings).setEnabled(false);
			return;
		}

		if (isRegisteredGCM() && pushId.equals("")) {
			SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile", MODE_PRIVATE);
			pushId = prefs.getString(PUSH_ID_TAG, "");
		}

		// The configuration reply, not the local preferences, sets the initial state of the
		// controls.
		ConnectionHandler conn = new ConnectionHandler(this, new GetConfigCallbacks());
		conn.getConfig();

	}

	/**
	 * The preferences are always committed first. If the device is registered and pushes are
	 * turned off, it unregisters. If it is registered and pushes are on, the settings go to the
	 * server. If it is not registered and pushes are on, it only registers with GCM and sends no
	 * server update here.
	 */
	public void saveSettings(View v) {
		try {
			SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();

			edit.putBoolean(ENABLE_PUSH_TAG, pushNotification.isChecked());
			edit.putBoolean(ENABLE_PUSH_AUCTION_TAG, pushNotificationAuction.isChecked());
			edit.putString(HOF_VALUE_TAG, hofValue);
			edit.commit();

			if (isRegisteredGCM()) {
				if (!pushNotification.isChecked())
					unregisterGCM();

				else {
					ConnectionHandler conn = new ConnectionHandler(SettingsActivity.this, new UpdateSettingsCallbacks(
							SettingsActivity.this));
					// The last argument is sent as an empty string.
					conn.updateConfig(pushNotification.isChecked(), pushNotificationAuction.isChecked(), hofValue, "");
				}

			} else {
				if (pushNotification.isChecked())
					registerGCM();
			}
		}
		catch (UnsupportedOperationException e) {

		}

	}

	/**
	 * Returns true only when GCM reports a non-empty registration id, and stores that id in pushId
	 * as a side effect.
	 */
	public boolean isRegisteredGCM() throws UnsupportedOperationException {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		final String regId = GCMRegistrar.getRegistrationId(this);
		pushId = regId;

		return !regId.equals("");
	}

	/**
	 * Runs the same checks and lookup as isRegisteredGCM but leaves pushId untouched.
	 */
	public String getGCMRegId() throws UnsupportedOperationException {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		final String regId = GCMRegistrar.getRegistrationId(this);

		return regId;
	}

	/**
	 * Any exception, including an unsupported device, is logged and not rethrown, so saveSettings
	 * carries on.
	 */
	public void registerGCM() {
		try {
			if (!isRegisteredGCM())
				GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
			else
				Log.v(TAG, "Already registered");
		}
		catch (Exception e) {
			Log.d(TAG, "Failed to register for GCM, this device is probably too old.");
		}
	}

	public void unregisterGCM() {
		GCMRegistrar.unregister(this);
	}

	public void testNotification(View v) {

		ConnectionHandler conn = new ConnectionHandler(SettingsActivity.this, new DefaultCallbacks());
		conn.testNotification();

	}

	/**
	 * The picker starts on the preset that equals the current value. If none matches, startIndex
	 * stays 0, which is 100.
	 */
	public void setHofValue(View v) {
		int startIndex = 0;
		int[] numbers = { 100, 500, 1000, 2000 };
		for(int i=0;i<numbers.length;i++){
			if( numbers[i]== Integer.parseInt(hofValue)){
				startIndex = i;
				break;
			}
		}
		showNumericListPicker(null, numbers, startIndex);

	}
	
	/**
	 * The picked value passes through this override, so it is recorded in decFormat form and the
	 * Save button state is re-evaluated.
	 */
	@Override
	public double getNumericWheelValue(){
		double value = super.getNumericWheelValue();
		hofValue = decFormat.format(value);
		checkOriginalSettings();
		return value;
		
	}
	
	/**
	 * Save is disabled only when all three values equal their originals; a change to any one of
	 * them enables it.
	 */
	public void checkOriginalSettings(){
		
		if(hofValue.equals(originalHofValue) && originalPushValue==pushNotification.isChecked() && originalPushAuctionValue == pushNotificationAuction.isChecked()){
			saveButton.setEnabled(false);
		}
		
		else{
			saveButton.setEnabled(true);
		}
	}

	private class GetConfigCallbacks extends DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);

			String xml = (String) o;

			ConfigurationXMLParser parser = new ConfigurationXMLParser();

			if (parser.tryParse(xml)) {
				SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile", MODE_PRIVATE);
				// If pushes were enabled locally but the server reports them off, the device is
				// unregistered from GCM.
				if (prefs.getBoolean(ENABLE_PUSH_TAG, false) && !parser.pushNotification.equals("1"))
					unregisterGCM();

				SharedPreferences.Editor edit = prefs.edit();

				// Server values overwrite the local preferences; "1" means on, and any other
				// string means off.
				edit.putBoolean(ENABLE_PUSH_TAG, parser.pushNotification.equals("1"));
				edit.putBoolean(ENABLE_PUSH_AUCTION_TAG, parser.pushNotificationAuction.equals("1"));
				edit.putString(HOF_VALUE_TAG, parser.hofMessageMinPedValue);
				edit.commit();
				
				Log.d(TAG,	"Got configuration " + parser.pushNotification + ", " + parser.pushNotificationAuction + ", " + parser.hofMessageMinPedValue);
				
				if (parser.pushNotification.equals("1")){
					// The original is set before setChecked because setChecked fires the listener,
					// which calls checkOriginalSettings. The call at the end settles the final
					// Save state once every original is set.
					originalPushValue = true;
					pushNotification.setChecked(true);
				}
				else {
					originalPushValue = false;
					pushNotification.setChecked(false);
					pushNotificationAuction.setEnabled(false);
				}
				originalPushAuctionValue = parser.pushNotificationAuction.equals("1");
				pushNotificationAuction.setChecked(originalPushAuctionValue);
				// The value is parsed and reformatted so it matches the form of values picked
				// later; for example, "500.00" becomes "500".
				hofValue = decFormat.format(Double.parseDouble(parser.hofMessageMinPedValue));
				originalHofValue = hofValue;
				checkOriginalSettings();
				
			}

		}

	}

	/**
	 * Implements AsyncCallbacks directly; pre, fail and progress do nothing, so no work is done
	 * before the request or when it fails.
	 */
	private class UpdateSettingsCallbacks implements AsyncCallbacks {
		private Context	context;

		public UpdateSettingsCallbacks(Context context) {
			this.context = context;
		}

		public void pre() {

		}

		public void post(Object o) {
			String xml = (String) o;
			SuccessXMLParser parser = new SuccessXMLParser();
			if (parser.tryParse(xml)) {
				Log.d(TAG, "Successfully updated settings @ HQ");

				Toast toast = Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.settings_updated),
						Toast.LENGTH_LONG);
				toast.show();
				
				// On success the current values become the originals, so the checkOriginalSettings
				// call below disables Save.
				originalHofValue = hofValue;
				originalPushValue = pushNotification.isChecked();
				originalPushAuctionValue = pushNotificationAuction.isChecked();
			}

			else {

				Log.d(TAG, "Failed to update settings. " + parser.message);

				Toast toast = Toast.makeText(context.getApplicationContext(), getResources()
						.getString(R.string.settings_update_failed), Toast.LENGTH_LONG);
				toast.show();
			}
			// Runs on both outcomes. After a failed update the originals are unchanged, so Save
			// stays enabled for a retry.
			checkOriginalSettings();

		}

		public void fail() {

		}

		public void progress(Integer percent) {

		}
	}

}
