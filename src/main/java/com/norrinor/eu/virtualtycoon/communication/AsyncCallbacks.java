package com.norrinor.eu.virtualtycoon.communication;

/**
 * Called from the AsyncTask hooks, which run on the main thread.
 */
public interface AsyncCallbacks {
    /* Callbacks executed inside asynctask functions. */
    public void post(Object result); /* Executed when the task has successfully finished. */
    public void fail(); /* Executed when the task fails. */
    public void pre(); /* Executed before the task is started. */
    public void progress(Integer progs); /* Executed on progress updates. */
}
