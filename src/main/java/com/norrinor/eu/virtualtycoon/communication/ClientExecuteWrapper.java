/*
 * Runs a blocking HttpClient request for the fetch tasks and adds a "still working" dialog when
 * the request is slow. A static flag, guarded by the class lock, lets one execute call at a time
 * own the dialog. Only that owner posts a launcher on the handler with a ten second delay. The
 * launcher starts a thread running StillWorkingMessageRunnable, which opens the dialog on the UI
 * thread and animates dots until cancelled. In finally the owner cancels the dialog, removes the
 * pending launcher and releases the flag. Any exception from the client produces a toast and a
 * null response.
 */
package com.norrinor.eu.virtualtycoon.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.activities.CustomActivity;
import com.norrinor.eu.virtualtycoon.activities.LoginActivity;
import com.norrinor.eu.virtualtycoon.application.VirtualTycoon;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class ClientExecuteWrapper {
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Receives the delayed dialog launch; the fetch tasks pass one bound to the main looper.
     */
    private Handler handler = null;
    /**
     * Per instance, and set only for a call that claimed the static flag, so only that call
     * schedules and later clears the dialog.
     */
    private boolean isDialogOwner = false;
    /**
     * Shared by all instances, so at most one dialog launch is scheduled at a time even while
     * several fetches run concurrently.
     */
    private static boolean isShowingDialog = false;
    
    public ClientExecuteWrapper(Handler handler) {
        this.handler = handler;
    }
    public HttpResponse execute(final HttpClient client, final HttpUriRequest request) {
        HttpResponse ans = null;
        // Captured before the request, so the timeout toast goes to the activity that was in front
        // when the call began.
        final Context context = VirtualTycoon.getCurrentContext();

        synchronized (ClientExecuteWrapper.class) {
            if (!isShowingDialog) {
                isDialogOwner = true;
                isShowingDialog = true;
                Log.d(TAG, "Showing dialog");
            }
        }
        final StillWorkingMessageRunnable runnable = new StillWorkingMessageRunnable();
        // A separate thread, because its loop sleeps between dots and must not block the handler's
        // thread.
        final Thread thread = new Thread(runnable);
        Runnable threadLauncher = new Runnable() {

            @Override
            public void run() {
                thread.start();
            }

        };
        // Only show the "still working" dialog if the request takes longer than 10 seconds.
        if (isDialogOwner) {
            // A 3 second request removes this callback in finally before it fires, so no dialog
            // appears; a 25 second request starts the thread at about 10 seconds.
            handler.postDelayed(threadLauncher, 10000);
        }
        try {
            // Any exception is caught here, not only a timeout; the method then returns null and
            // shows the connection timeout toast.
            ans = client.execute(request);
        } catch (Exception e1) {
            showTimeoutMessage(context);
        } finally {
            if (isDialogOwner) {
                synchronized (ClientExecuteWrapper.class) {
                    // removeCallbacks handles a request that ended before ten seconds;
                    // cancelDialog handles a thread that has already started.
                    runnable.cancelDialog();
                    isShowingDialog = false;
                    isDialogOwner = false;
                    handler.removeCallbacks(threadLauncher);
                }
            }
        }
        return ans;
    }

    /**
     * Called from the request thread, so the Toast is posted with runOnUiThread; a null or
     * non-Activity context shows nothing.
     */
    private void showTimeoutMessage(Context context) {
        if (context != null) {
            try {
                final Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                    Toast toast = Toast.makeText(activity,
                    activity.getString(R.string.general_connection_timeout),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            } catch (ClassCastException e) {
            }
        }
    }

    /**
     * Logs the account out first, then, only when the context is a CustomActivity, opens
     * LoginActivity and finishes the current activity.
     */
    private void logoutUser(Context context) {
        Account.getInstance(context).logout();
        try {

            CustomActivity activity = (CustomActivity) context;
            Intent i = new Intent(activity, LoginActivity.class);
            // CLEAR_TOP removes the activities above an existing LoginActivity in the task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            activity.finish();
        } catch (ClassCastException e) {
        }
    }

    private class StillWorkingMessageRunnable implements Runnable {

        /**
         * volatile because it is written on the UI thread and read both by the dot loop and by
         * cancelDialog on the request thread.
         */
        private volatile AlertDialog messageDialog;
        private static final long DOT_DELAY = 1000;
        private volatile boolean cancelled = false;
        private String addendum = "";
        /**
         * Taken when execute builds the runnable, before the ten second delay, so the dialog uses
         * that activity even if another comes to the front meanwhile.
         */
        private Context currentContext = VirtualTycoon.getCurrentContext();

        public StillWorkingMessageRunnable() {
        }

        @Override
        public void run() {
            Log.d(TAG, "Running thread");
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);

            try {
                // With a non-Activity context no dialog is created, and the dot loop runs until
                // cancelled without updating anything, since messageDialog stays null.
                Activity activity = (Activity) currentContext;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            messageDialog = builder.create();
                            messageDialog.setCancelable(false);
                            messageDialog.setMessage(currentContext
                                    .getString(R.string.general_contacting_server));
                            messageDialog.show();
                            // cancelDialog may have run before the dialog existed, and then found
                            // nothing to close.
                            if (cancelled) {
                                messageDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        Log.d(TAG, "Called .show()");
                    }
                });
            } catch (ClassCastException e) {
            }
            long startTime = System.currentTimeMillis();
            // Append a dot to the message every second, cycling back after three dots.
            while (!cancelled) {
                try {
                    // Sleeps only for the rest of the second since startTime; an early wake-up
                    // from an interrupt fails the check below, and the loop sleeps again.
                    Thread.sleep(DOT_DELAY - (System.currentTimeMillis() - startTime));
                } catch (InterruptedException e) {
                }
                if (System.currentTimeMillis() - startTime >= DOT_DELAY) {
                    // The text cycles through the base message, then one, two and three dots, then
                    // back to none, one step per second.
                    if (addendum.equals("...")) {
                        addendum = "";
                    } else {
                        addendum = addendum + ".";
                    }
                    if (messageDialog != null) {
                        // setMessage must run on the UI thread, so the change is posted to the
                        // dialog's view.
                        messageDialog.getWindow().getDecorView().post(new Runnable() {
                            public void run() {
                                messageDialog.setMessage(currentContext
                                        .getString(R.string.general_contacting_server)
                                        + addendum);
                            }
                        });
                    }
                    startTime = System.currentTimeMillis();
                }
            }
        }

        public void cancelDialog() {
            // Set first, so a dialog that the UI thread shows after this check closes itself. The
            // loop checks this flag between sleeps, so the thread ends within about a second.
            cancelled = true;
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        }
    }
}
