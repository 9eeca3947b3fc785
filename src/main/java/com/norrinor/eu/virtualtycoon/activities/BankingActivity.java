/*
 * Shows the account balance and avatar name, read from the shared Account instance on every
 * resume, and sets disabledMenuItemId to the banking slide-menu entry.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.Account;

public class BankingActivity extends CustomActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banking);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		disabledMenuItemId = R.id.slidemenu_banking;
		Account acc = Account.getInstance(this);
		
		TextView tBalance = (TextView) this.findViewById(R.id.balance);
		TextView tNames = (TextView) this.findViewById(R.id.names);
		tBalance.setText(String.valueOf(acc.getBalance()));
		tNames.setText(acc.getAvatarName());
	}
	
	public void ping() {
		
	}
}
