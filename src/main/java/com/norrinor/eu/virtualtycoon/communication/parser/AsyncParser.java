/*
 * Runs an XMLParser over a response string inside an Android AsyncTask. callbacks.pre() runs
 * before the work and callbacks.post() runs with the result afterwards, both on the UI thread,
 * while parsing runs on a worker thread.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import android.os.AsyncTask;

import com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks;

public class AsyncParser extends AsyncTask<String, Integer, XMLParser> {

	private AsyncCallbacks callbacks;
	private XMLParser parser;
	
	public AsyncParser(AsyncCallbacks callbacks, XMLParser parser) {
		this.callbacks = callbacks;
		this.parser = parser;
	}
	
	@Override
	protected void onPreExecute() {
		callbacks.pre();
	}

	@Override
	protected XMLParser doInBackground(String... params) {
        // Only the first string is parsed. With no strings the result is null; otherwise it is the
        // constructor's parser instance, now filled by tryParse.
        XMLParser xmlParser = null;
	    if( params!=null && params.length != 0) {
	        String response = params[0];
            parser.tryParse(response);
            xmlParser = parser;
	    }

        return xmlParser;
	}

	@Override
	protected void onPostExecute(XMLParser result) {
		callbacks.post(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		callbacks.progress(progress[0]);
    }
}
