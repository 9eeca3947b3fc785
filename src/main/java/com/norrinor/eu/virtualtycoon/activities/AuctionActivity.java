/*
 * Auction menu screen. It loads the auction layout, disables its own entry in the slide menu, and
 * opens the offers screen or the orders screen from two View callbacks.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norrinor.eu.virtualtycoon.R;

public class AuctionActivity extends CustomActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auction);
        disabledMenuItemId = R.id.slidemenu_auction;
    }
	
	public void offersCallback(View v)
	{
		Intent i = new Intent(this, AuctionOffersActivity.class);
		startActivity(i);
	}
	
	public void ordersCallback(View v)
	{
		Intent i = new Intent(this, AuctionOrdersActivity.class);
		startActivity(i);
	}
}
