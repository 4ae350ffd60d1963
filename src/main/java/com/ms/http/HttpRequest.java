/*
 * Wraps one asynchronous HTTP call made with AsyncHttpClient and reports its lifecycle to a Lua
 * function through the Cocos2d-x bridge. Setup methods collect headers, POST parameters and a
 * timeout. start or startDownFile then posts the request to the UI thread. The response handlers
 * set m_status, m_statusCode and m_response, then send a "name:..." message string to Lua on the
 * GL thread. getStatusCode and getResponseString read that shared state and return placeholders
 * until the status is completed or failed.
 */
package com.ms.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class HttpRequest
{
	/**
	 * Lifecycle values held in m_status; the two getters treat only Completed and Failed as
	 * finished.
	 */
	static final int HTTPRequestStateIdle       = 0;
    static final int HTTPRequestStateCleared    = 1;
    static final int HTTPRequestStateInProgress = 2;
    static final int HTTPRequestStateCompleted  = 3;
    static final int HTTPRequestStateCancelled  = 4;
    static final int HTTPRequestStateFailed     = 5;
    
    /**
     * Each request owns its client, so setTimeout and cancelAllRequests reach only this request's
     * calls.
     */
    AsyncHttpClient client = new AsyncHttpClient();	
    
    /**
     * Sent only when m_method is POST; GET requests and file downloads ignore these parameters.
     */
    RequestParams postparams;
    List<Header> headers;
    int m_statusCode;
    /**
     * Set only by the start() handler; a file download leaves it untouched, so its
     * getResponseString gives whatever was stored before.
     */
    String m_response;
    
    String url;
    String m_method;
    /**
     * Lua function handle that receives every start, progress and result message for this request.
     */
    int m_luafunc;
	Cocos2dxActivity m_activity;
    int m_status;
    HttpRequest(int luafuncid,String URL,String method,Cocos2dxActivity activity)
    {
        postparams = new RequestParams();
        m_luafunc = luafuncid;
        // The Lua function id is retained so it stays callable for later callbacks, and released
        // after the last one ("completed" or "failed").
        Cocos2dxLuaJavaBridge.retainLuaFunction(luafuncid);
        url = URL;
        m_method = method;
        headers = new ArrayList<Header>();
        m_activity = activity;
        m_status = HTTPRequestStateIdle;
        
    }

    public void addPOSTValue(String key,String value)
    {
    	postparams.add(key, value);
    }
    /**
     * Discards every pair added so far and keeps just this one, unlike addPOSTValue which appends.
     */
    public void setPOSTValue(String key,String value)
    {
    	postparams = new RequestParams();
    	postparams.add(key, value);
    }

    public void setAcceptEncoding(String encode)
    {
    	// Sent as the Accept-Encoding header with GET, POST and file downloads alike.
    	addHeader(AsyncHttpClient.HEADER_ACCEPT_ENCODING, encode);
    }

    public void setTimeout(float timeout)
    {
    	// Seconds become whole milliseconds by truncation: 2.5 gives 2500, and 0.0005 gives 0.
    	client.setTimeout((int)(1000*timeout));
    }

    public void addHeader(String key,String value)
    {
    	Header head = new BasicHeader(key, value);
    	// Headers accumulate; adding the same key twice keeps two separate entries.
    	headers.add(head);
    }
    
    public boolean start()
    {
    	// start returns true at once, before the request runs, so results reach the caller only
    	// through the Lua callback. A method other than exactly "GET" or "POST" (case-sensitive)
    	// sends nothing and produces no callback.
    	m_activity.runOnUiThread(new Runnable(){  
	          @Override  
	          public void run() { 
	        	  	if(m_method.equals("GET"))
	    		  	    client.get(m_activity, url, headers.toArray(new Header[headers.size()]), null, getResponseHandler());
	    		  	else if(m_method.equals("POST"))
	    		  		client.post(m_activity, url,headers.toArray(new Header[headers.size()]),postparams, null, getResponseHandler());
	          }								  
    	});  

    	return true;
    }

    public boolean startDownFile(final String filename, final boolean isrewrite)
    {
    	m_activity.runOnUiThread(new Runnable(){  
	          @Override  
	          public void run() {   
	        	  	// Always a GET. The target file is created or truncated on the UI thread just
	        	  	// before this call, inside getDownFileResponseHandler.
	        	  	client.get(m_activity, url, headers.toArray(new Header[headers.size()]), null, getDownFileResponseHandler(filename,isrewrite));
	          }                      
    	});  
    	
    	return true;
    }


    public boolean cancel()
    {
    	// Cancelled is not a finished state for the getters, so after this getStatusCode returns
    	// -1 unless a handler later sets Completed or Failed.
    	client.cancelAllRequests(true);
        m_status = HTTPRequestStateCancelled;
        return true;
    }

    public String getResponseString()
    {
       return (m_status != HTTPRequestStateCompleted && m_status != HTTPRequestStateFailed) ? "CCHTTPRequest::getResponseHeaders() - request not completed" : m_response;
    }


    public int getStatusCode()
    {
       return (m_status != HTTPRequestStateCompleted && m_status != HTTPRequestStateFailed) ? -1 : m_statusCode;
    }
    
    protected void onResult(final String msg)
    {
    	// Lua is invoked on the GL thread, not the network or UI thread. A message starting with
    	// name:completed or name:failed is treated as the last one, and the function handle is
    	// released after it.
    	m_activity.runOnGLThread(new Runnable() {
          public void run() {
        	  Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_luafunc,msg);
        	  if (msg.startsWith("name:completed") || msg.startsWith("name:failed"))
        		  Cocos2dxLuaJavaBridge.releaseLuaFunction(m_luafunc);
          }
		});
    }
    
    private ResponseHandlerInterface getDownFileResponseHandler(final String filename,boolean isrewrite)
    {
    	// A missing file is created. An existing file is kept unless isrewrite is set, in which
    	// case it is deleted and recreated empty. Creation errors are only printed, and the
    	// handler is built regardless.
    	final File file = new File(filename);
    	
    	if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (isrewrite)
		{
			try {
				file.delete();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
    	return new RangeFileAsyncHttpResponseHandler(file) {

            @Override
            public void onStart() {
                // Here the start message goes out before m_status becomes InProgress, the reverse
                // order of getResponseHandler.
                onResult("name:start");
                m_status = HTTPRequestStateInProgress;
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            	// Example: 512 of 2048 bytes gives "name:progress,dlnow:512,dltotal:2048".
            	onResult("name:progress,dlnow:"+bytesWritten+",dltotal:"+totalSize);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                m_status = HTTPRequestStateFailed;
                m_statusCode = statusCode;
                onResult("name:failed,code:"+statusCode);
              }

            @Override
            public void onSuccess(int statusCode, Header[] headers,File file) {
            	m_status = HTTPRequestStateCompleted;
            	m_statusCode = statusCode;
          	   	onResult("name:completed,code:"+statusCode);
			}
        };  
    }  
    
    public  ResponseHandlerInterface getResponseHandler()  
    {  
        return new AsyncHttpResponseHandler() {  

             @Override  
              public void onStart() {  
    				// called before request is started
               	m_status = HTTPRequestStateInProgress;
                onResult("name:start");
              }
             
            // Plain requests report no progress, so Lua sees only the start message and the final
            // message.
            @Override  
             public void onProgress(int bytesWritten, int totalSize) {
            	 
             }
             
             @Override  
              public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)  
              {  
               	m_status = HTTPRequestStateFailed;
            	m_statusCode = statusCode;
                // A null error body stores a fixed fallback text, so after a failed start()
                // getResponseString does not return null.
                if (errorResponse != null) {
                    m_response =  new String(errorResponse);
                } else {
                	m_response = "un-known error";
                }

              	onResult("name:failed,code:"+statusCode);
              }


               
              @Override  
               public void onSuccess(int statusCode, Header[] headers, byte[] response)  
               {  
            	  m_status = HTTPRequestStateCompleted;
            	  m_statusCode = statusCode;
            	  // A null body becomes an empty string. Bytes are decoded with the platform
            	  // default charset.
            	  m_response = response != null ? new String(response) : "";
            	  onResult("name:completed,code:"+statusCode);
               }  
        };  
    }    
}
