/*
 * Static registry that creates HttpRequest objects and drives them by integer handle. init must
 * run first so requests receive the activity. createHTTPRequest stores each request under the next
 * value of a counter. The other methods look that handle up and forward to the matching
 * HttpRequest method. Nothing here removes a handle, so a finished request's status and response
 * stay readable.
 */
package com.ms.http;

import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Network
{
    static Cocos2dxActivity m_activity;
    /**
     * Requests created before this call hold a null activity.
     */
    public static void init(Cocos2dxActivity activity)
    {
    	m_activity = activity;
    }
    
    /**
     * Cancels every stored request; the map entries stay in place.
     */
    public static void destroy()
    {
        Iterator<Integer> iter = requests.keySet().iterator();
        while (iter.hasNext()) {
            Integer key = iter.next();
            HttpRequest val = requests.get(key);
            
            val.cancel();
        }
    }

    static HashMap<Integer,HttpRequest> requests = new HashMap<Integer,HttpRequest>();
    /**
     * Last handle issued; the first request gets 1, so 0 is never returned by createHTTPRequest.
     */
    static int m_clientCount = 0;
    
    public  static int createHTTPRequest(int luafuncid,String URL,String method)
    {
    	HttpRequest request = new HttpRequest(luafuncid,URL,method,m_activity);       
        m_clientCount++;
        requests.put(m_clientCount,request );
       
        return m_clientCount;
    }

    public static boolean addPOSTValue(int requestHandle,String key,String value)
    {
        HttpRequest request = requests.get(requestHandle);
        // Returns false for an unknown handle instead of forwarding, as setPOSTValue does too.
        if(request == null)
        	return false;
        
        request.addPOSTValue(key, value);
        return true;
    }
    
    public static boolean setPOSTValue(int requestHandle,String key,String value)
    {
        HttpRequest request = requests.get(requestHandle);
        if(request == null)
        	return false;
        
        request.setPOSTValue(key, value);
        return true;
    }

    public static boolean  setAcceptEncoding(int requestHandle,String encode)
    {
        HttpRequest request = requests.get(requestHandle);
        request.setAcceptEncoding( encode);
        return true;
    }


    public static boolean  setTimeout(int requestHandle,float timeout)
    {
    	HttpRequest request = requests.get(requestHandle);
        request.setTimeout(timeout);
        return true;
    }

    public static boolean addHeader(int requestHandle,String key,String value)
    {
        HttpRequest request = requests.get(requestHandle);
        request.addHeader(key, value);
        return true;
    }
    
    public static boolean start(int requestHandle)
    {
        HttpRequest request = requests.get(requestHandle);
        // True means only that the request was queued; the outcome arrives through the request's
        // Lua callback.
        request.start();
        return true;
    }

    public static boolean startDownFile(int requestHandle,String filename,boolean isrewrite)
    {
        HttpRequest request = requests.get(requestHandle);
        request.startDownFile(filename,isrewrite);
        return true;
    }

    public static boolean cancel(int requestHandle)
    {
        HttpRequest request = requests.get(requestHandle);
        request.cancel();
        return true;
    }
    
    public static int getStatusCode(int requestHandle)
    {
        HttpRequest request = requests.get(requestHandle);
        // Gives -1 until the request has completed or failed.
        return request.getStatusCode();
    }

    public static String getResponseString(int requestHandle)
    {
    	HttpRequest request = requests.get(requestHandle);
        return request.getResponseString();
    }
}
