/*
 * Assembles an Apache HttpClient with 30-second connect and read timeouts and a scheme registry
 * that maps both http and https to one port. Each call builds a new client with its own connection
 * manager, so callers that want to share connections must keep the returned instance.
 */
package com.norrinor.eu.virtualtycoon.communication;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the client that every request runs through. The request URLs carry no port, so both
 * schemes take the given port as their default. Requests may run at once, so the connections are
 * managed thread-safely.
 */
public class MyHttpClient {

	/**
	 * Milliseconds to wait for a connection and for data.
	 */
	private static final int TIMEOUT = 30000;

	public static HttpClient getHttpClient(int port) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", port, PlainSocketFactory.getSocketFactory()));
		// Both schemes get the same port, so an https URL without a port also goes to the given
		// port and not to 443.
		registry.register(new Scheme("https", port, SSLSocketFactory.getSocketFactory()));

		return new DefaultHttpClient(new ThreadSafeClientConnManager(registry), params);
	}
}
