/*
 * Runs one HTTP GET off the main thread and hands the decoded body to an AsyncCallbacks object.
 * onPreExecute shows the busy overlay and calls pre on the UI thread. doInBackground sends the
 * request through ClientExecuteWrapper, asking for gzip, and turns the response into a String with
 * getResponse and convertStreamToString. onPostExecute then calls post or fail on the UI thread
 * and hides the overlay. The overlay steps only take effect when the context is a CustomActivity.
 */
package com.norrinor.eu.virtualtycoon.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.norrinor.eu.virtualtycoon.activities.CustomActivity;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AsyncFetcher extends AsyncTask<String, Integer, String>{
    public final String TAG = getClass().getSimpleName();
    private AsyncCallbacks callbacks;
    private HttpClient client;
    private Context context;
    private Handler handler;

    public AsyncFetcher(Context context, HttpClient client, AsyncCallbacks callbacks) {
        super();
        this.client = client;
        this.callbacks = callbacks;
        this.context = context;
        // Bound to the main looper rather than the constructing thread's looper, so
        // ClientExecuteWrapper's delayed dialog launch is queued on the UI thread whichever thread
        // builds the task.
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    protected void onPreExecute() {
        try {
            ((CustomActivity)context).showBusyOverlay();
        } catch (ClassCastException e) {
            /*
             * Apparently not using a CustomActivity, no reason to fail though.
             */
            Log.d(TAG, "Not in a CustomActivity, unable to show loading overlay.");
        }
        // callbacks may be null here and in every later step; the task then only toggles the
        // overlay.
        if (callbacks != null) {
            callbacks.pre();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        String ans = null;
        // With no URL the task returns null, and onPostExecute then calls fail.
        if (strings != null && strings.length != 0) {
            String url = strings[0];
            
            Log.d(TAG, "Trying GET: "+url);

            HttpGet request = new HttpGet(url);
            // Because gzip is requested, getResponse must check Content-Encoding and unwrap the
            // body itself.
            request.addHeader("Accept-Encoding", "gzip");
            
            ClientExecuteWrapper wrapper = new ClientExecuteWrapper(handler);
            // Null when the request threw, after the wrapper has shown its own timeout toast;
            // getResponse turns that null into an empty string.
            HttpResponse response = wrapper.execute(client, request);

            ans = getResponse(response);

            Log.d(TAG, "Got response: "+ans);
        }
        return ans;
    }


    @Override
    protected void onPostExecute(String result) {
        // Only a null from doInBackground reaches fail; an empty body, including the one
        // getResponse returns for a missing response, is non-null and goes to post.
        if (result != null) {
            if (callbacks != null) {
                callbacks.post(result);
            }
        } else {
            if (callbacks != null) {
                callbacks.fail();
            }
        }
        // Runs after post or fail; a context that is not a CustomActivity is skipped silently, as
        // in onPreExecute.
        try {
            ((CustomActivity)context).hideBusyOverlay();
        } catch (ClassCastException e) {
        }
    }
    
    /**
     * Wraps the entity stream in GZIPInputStream only when Content-Encoding equals gzip ignoring
     * case; the Content-Type header is read only for logging.
     */
    private String getResponse(HttpResponse response) {
        if (response == null) {
            
            return "";
        }
        HttpEntity entity = response.getEntity();
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentEncoding != null) {
            Log.d(TAG, "Got content encoding: " + contentEncoding.getValue());
        }
        if (contentType != null) {
            Log.d(TAG, "Got content type: " + contentType.getValue());
        }
        InputStream instream = null;
        try {
            instream = entity.getContent();
            if (contentEncoding != null
                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                Log.d(TAG, "Got gzipped data");
                instream = new GZIPInputStream(instream);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // An unreadable body counts as a failed request.
            return "";
        }
        String ans = convertStreamToString(instream);

        return ans;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callbacks != null) {
            // Only the first value of each progress batch is forwarded.
            callbacks.progress(values[0]);
        }
    }
    
    public String convertStreamToString(InputStream is) {
        String ans = "";
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream throws NoSuchElementException and the empty
            // initial value is returned.
            ans = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {}
        return ans;
    }

}
