/*
 * Sends OAuth-signed form POSTs to the web API and parses the body as JSON. request() builds the
 * UTF-8 form body, adds headers, signs the request with the given consumer and runs it. It returns
 * a JSONObject only for HTTP 200 and throws otherwise. apiMethodRequest adds a "method" parameter
 * and sends the call to the API endpoint.
 */
package com.cyvonix.android.api.services;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RdioCommonAPI {

	/**
	 * Not final, so this endpoint can be changed at runtime, and apiMethodRequest reads it on
	 * every call.
	 */
	public static String URL_API_ENDPOINT = "https://api.cyvonix.com/1/";
			
	final public static String URL_REQUEST_ENDPOINT = "https://api.cyvonix.com/oauth/request_token";
	final public static String URL_ACCESS_ENDPOINT = "https://api.cyvonix.com/oauth/access_token";
	final public static String URL_AUTH_ENDPOINT = "https://www.cyvonix.com/oauth/authorize_token";

	final public static String RESPONSE_STATUS = "status";
	final public static String RESPONSE_STATUS_SUCCESS = "ok";
	final public static String RESPONSE_RESULT = "result";
	
	final public static String INTENT_RDIO_USER_SIGNED_IN = "com.cyvonix.android.intent.broadcast.UserSignedIn";
	
	/**
	 * Built once, when the class loads, from the device name and OS release.
	 */
	public static String userAgent = "Android Device " + Build.DEVICE + ", Build " + Build.VERSION.RELEASE;
	
	public final static int RESULT_AUTHORISATION_ACCEPTED = 100;
	public final static int RESULT_AUTHORISATION_REJECTED = 101;
	public final static String AUTHORISATION_EXTRA_KEY = "extra.appkey";
	public final static String AUTHORISATION_EXTRA_SECRET = "extra.appsecret";
	
	public static JSONObject request(String requestEndpoint, List<? extends NameValuePair> parameters, OAuthConsumer consumer ) 
		throws Exception 
	{
		// Creates a new DefaultHttpClient for each call. The other overload lets a caller supply
		// its own client.
		return request(requestEndpoint, parameters, consumer, new DefaultHttpClient());
	}
	
	public static JSONObject request(String requestEndpoint, List<? extends NameValuePair> parameters, OAuthConsumer consumer, HttpClient client)
		throws Exception 
	{
		HttpPost post = new HttpPost(requestEndpoint);
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, org.apache.http.protocol.HTTP.UTF_8);
		
		post.setEntity(entity);
		
		post.addHeader( "User-Agent", userAgent );
		post.addHeader( "Cache-Control", "no-transform" );
		
		// Signing happens after the body and headers are set, so the consumer sees the finished
		// request.
		consumer.sign(post);

		HttpResponse response = client.execute(post);
		// Any status other than 200, including other 2xx codes, goes to the failure branch.
		if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
		{
			HttpEntity responseEntity = response.getEntity();
			if( responseEntity != null )
			{
				String responseString = EntityUtils.toString(responseEntity);
				// If the body is not a JSON object, this constructor throws JSONException.
				return new JSONObject( responseString );
			}
			else
			{
				String msg = "Null entity in response";
				Log.e("RdioCommonAPI", msg);
				throw new Exception(msg);
			}
		}
		else {
			String msg = "Request failed with status " + response.getStatusLine();
			Log.e("RdioCommonAPI", msg);
			// A 401 response becomes RdioAuthorisationException, so callers can tell rejected
			// credentials apart from other failures.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
            {
                throw new RdioAuthorisationException(msg);
            }
            else
            {
                throw new Exception(msg);
            }
		}
	}
	
	public static JSONObject apiMethodRequest( String methodName, List<BasicNameValuePair> parameters, OAuthConsumer consumer) 
		throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, ClientProtocolException, IOException, JSONException, Exception 
	{
		if( parameters == null )
		{
			// A null list is replaced with a new one. A list the caller passes in is changed in
			// place by the add below.
			parameters = new ArrayList<BasicNameValuePair>(2);
		}
		
		BasicNameValuePair methodParameter = new BasicNameValuePair("method", methodName);
		parameters.add( methodParameter );
		
		return RdioCommonAPI.request(URL_API_ENDPOINT, parameters, consumer);
	}
	
}
