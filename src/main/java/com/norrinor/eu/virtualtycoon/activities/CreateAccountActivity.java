/*
 * Shows the account-creation web page. onCreate asks ConnectionHandler for the web URL named
 * "create_account". The callback's post parses the returned XML with UrlXMLParser and loads that
 * URL into the layout's WebView. ping and showMenuButton are overridden to do nothing, and the
 * back key closes the activity.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.UrlXMLParser;

public class CreateAccountActivity extends CustomActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        ConnectionHandler con = new ConnectionHandler(this, new CreateAccountCallbacks());
        con.getWebUrl("create_account");
    }
    
    private class CreateAccountCallbacks extends DefaultCallbacks {
    	@Override
    	public void post(Object o) {
			super.post(o);
    		String xml = (String)o;
            UrlXMLParser parser = new UrlXMLParser();
            // If the XML does not parse, nothing is loaded and the WebView stays blank.
            if (parser.tryParse(xml)) {
            	String url = parser.url;
            	final WebView webview = (WebView) findViewById(R.id.webview);
            	webview.loadUrl(url);
            } 
    	}
    }

    @Override
    public void ping() {
    	
    }
    
    @Override
    protected void showMenuButton() { 
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
