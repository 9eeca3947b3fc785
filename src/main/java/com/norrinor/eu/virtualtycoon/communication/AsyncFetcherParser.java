/*
 * Downloads and stores a batch of string tables in one background task, then reports which entries
 * were touched. Each argument pairs a URL with a StringTableXMLParser and a StringTable. For each
 * argument the task fetches the body through ClientExecuteWrapper and lets the parser decide the
 * outcome. A new version replaces the table's rows and updates its entry in ChecksumTable. The
 * task collects a list of queued items and passes it as a String array to post on the UI thread.
 * The busy overlay wraps the whole run when the context is a CustomActivity.
 */
package com.norrinor.eu.virtualtycoon.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.norrinor.eu.virtualtycoon.activities.CustomActivity;
import com.norrinor.eu.virtualtycoon.communication.parser.StringTableXMLParser;
import com.norrinor.eu.virtualtycoon.models.database.ChecksumTable;
import com.norrinor.eu.virtualtycoon.models.database.StringTable;
import com.norrinor.eu.virtualtycoon.models.database.StringTableEntry;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AsyncFetcherParser extends AsyncTask<Object, Integer, String[]>{
    public final String TAG = getClass().getSimpleName();
    private AsyncCallbacks callbacks;
    private HttpClient client;
    private Context context;
    private Handler handler;

    public AsyncFetcherParser(Context context, HttpClient client, AsyncCallbacks callbacks) {
        super();
        this.context = context;
        this.client = client;
        this.callbacks = callbacks;
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    protected void onPreExecute() {
        try {
            ((CustomActivity)context).showBusyOverlay();
        } catch (ClassCastException e) {
        }
        // Unlike AsyncFetcher, callbacks is used without a null check here, in onPostExecute and
        // in onProgressUpdate, so a non-null AsyncCallbacks is required.
        callbacks.pre();
    }

    @Override
    protected String[] doInBackground(Object... objects) {
        String[] ans = null;
        if (objects != null && objects.length != 0) {

            // One checksum table object serves every entry in the batch.
            ChecksumTable checksums = new ChecksumTable(context);
            
            ArrayList<String> toDo = new ArrayList<String>();
            
            for (int i = 0;i < objects.length;i++) {

                if (objects[i] == null) {
                    Log.d(TAG, "Found null object in execution list, ignoring.");
                } else {
                    
                    // Every non-null argument must be a ParseThis; anything else throws
                    // ClassCastException on the worker thread.
                    String url = ((ParseThis)objects[i]).getUrl();
                    StringTableXMLParser parser = ((ParseThis)objects[i]).getParser();
                    StringTable stringTable = ((ParseThis)objects[i]).getStringTable();

                    Log.d(TAG, "Trying GET: "+url);

                    HttpGet request = new HttpGet(url);
                    request.addHeader("Accept-Encoding", "gzip");
                    
                    ClientExecuteWrapper wrapper = new ClientExecuteWrapper(handler);
                    // Requests run one after another on this worker thread, so a batch of three
                    // slow URLs takes the sum of their times.
                    HttpResponse response = wrapper.execute(client, request);

                    // A failed or missing response becomes an empty string, which still goes to
                    // tryParse.
                    String responseBody = getResponse(response);

                    Log.d(TAG, "Got response: "+responseBody);

                    Log.d(TAG, "Parsing string table "+stringTable.table);
                    
                    // There are four outcomes. A successful parse whose message is not has_latest
                    // stores the table and queues the body. A successful parse with has_latest
                    // does nothing. A failed parse with has_latest queues the table name. A failed
                    // parse with any other message is dropped without logging.
                    if (parser.tryParse(responseBody)) {
                        
                        if (!parser.message.equals("has_latest")) {
                            /*
                             * The parser delivered a new version of the table: store its
                             * strings in the database and remember the new checksum.
                             */
                            
                            Hashtable<String, StringTableEntry> parsed = parser.stringTable;
                            Log.d(TAG, "Putting strings in db");
                            
                            // remove table to avoid constraint easily.
                            stringTable.recreate();
                            
                            stringTable.putAllStringEntries(parsed);

                            Log.d(TAG, "Updating checksum "+stringTable.table+" "+parser.checksum);

                            
                            // Written only after the strings are stored, so an exception from
                            // putAllStringEntries leaves the previous checksum in place.
                            checksums.put(stringTable.table, parser.checksum);

                            // The result array can therefore mix raw response bodies and table
                            // names, depending on which branch queued each item.
                            toDo.add(responseBody);
                        } else {
                            Log.d(TAG, "Table up-to-date, doing nothing.");
                        }
                    } else {
                        if (parser.message.equals("has_latest")) {
                            Log.d(TAG, "Found out-of-date table, putting in queue.");
                            toDo.add(stringTable.table);
                        }
                    }

                }
            }
            ans = toDo.toArray(new String[]{});
        }
        return ans;
    }


    @Override
    protected void onPostExecute(String[] result) {
        callbacks.post(result);
        try {
            ((CustomActivity)context).hideBusyOverlay();
        } catch (ClassCastException e) {
        }
    }
    
    /**
     * Decodes the body the same way as AsyncFetcher.getResponse, but without logging the headers.
     */
    private String getResponse(HttpResponse response) {
        if (response == null) {
            return "";
        }
        HttpEntity entity = response.getEntity();
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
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
            // An unreadable body is passed to tryParse as empty, like a missing response.
            return "";
        }
        String ans = convertStreamToString(instream);

        return ans;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value of each progress batch is forwarded.
        callbacks.progress(values[0]);
    }
    
    public String convertStreamToString(InputStream is) {
        String ans = "";
        try {
            // Reads the whole stream as one token; an empty stream leaves the empty initial value.
            ans = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {}
        return ans;
    }

}
