/*
 * Runs one HTTP request in the background and reports the outcome to a ResponseCallback on the UI
 * thread. The constructors copy the JSON parameters. doInBackground calls the static doGet, which
 * sends them as a query string for GET or as a JSON body otherwise, and keeps the response body
 * text in raw_result. onPostExecute then picks the callback method based on fmt and on whether
 * raw_result is set. The static cookie store is shared by every request, so cookies from one
 * response go out on later ones, and gzip-encoded bodies are unwrapped by a response interceptor.
 */
package com.bravenix.applib.http;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.bravenix.applib.utils.OtzLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebTask extends AsyncTask<String, Void, Void> {
    String url;
    View relevantView;
    JSONObject param;
    String fmt;
    String raw_result;
    ResponseCallback handler;
    ProgressDialog progress;
    public static BasicCookieStore cookiestore = new BasicCookieStore();
    /**
     * doGet compares method with HTTP_GET; any other value, including HTTP_POST, is sent as a
     * POST.
     */
    public static String HTTP_GET = "GET";
    public static String HTTP_POST = "POST";
    
    /**
     * Default for the five-argument constructor, which does not set method.
     */
    String method = HTTP_GET;
    
    public WebTask(String url, JSONObject param, ResponseCallback handler, String fmt, View relevantView){
        this.url = url;
        
        try {
            // Copying through toString keeps later changes to the caller's object out of this
            // task; param must not be null.
            JSONObject obj = new JSONObject(param.toString());
            this.param = obj;   
        } catch (JSONException e) {
            
        }
        this.handler = handler;
        this.fmt = fmt;
        this.relevantView  = relevantView;
    }
    
    public WebTask(String url, JSONObject param, ResponseCallback handler, String fmt, String method, View relevantView){
    	try {
            JSONObject obj = new JSONObject(param.toString());
            this.param = obj;   
        } catch (JSONException e) {
            
        }
        this.url = url;
        this.handler = handler;
        this.fmt = fmt;
        this.relevantView  = relevantView;
        this.method = method;
    }
    
    public WebTask cloneTask() {
        // An AsyncTask instance runs only once, so a retry needs a new task. This copy uses the
        // five-argument constructor, so method falls back to GET.
        WebTask task = new WebTask(url, param, handler, fmt, relevantView);
        return task;
    }
    @Override
    protected void onPreExecute(){
        
    }
    
    @Override
    protected Void doInBackground(String ... urls){
        
        try {
            // The urls argument is ignored and the url field is used. IOException and runtime errors
            // are caught; raw_result then stays null and the handler gets NET_ERROR.
            HttpResponse rsp  = doGet(url, method, param);
            // Charset comes from the response header if present, else UTF-8. Gzip bodies are
            // already unwrapped by the interceptor set up in doGet.
            raw_result =  	EntityUtils.toString(rsp.getEntity(), "UTF-8");
        } catch (IOException | RuntimeException e) {
            OtzLog.d("Network", e.toString());
        } 
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result){
        OtzLog.d("Connector", "postexecute");
        if (progress != null){
            progress.dismiss();
        }
        
        if (handler != null){
            // No status code check is made, so an error page with a body still reaches the result
            // handlers; only a missing body counts as NET_ERROR.
            if( this.raw_result != null){
                // The body must be a JSON object; a top-level array or a non-JSON body throws
                // JSONException and is reported as SERVER_ERROR.
                if(fmt != null && fmt.equals("json")) {
                    try {
                        JSONTokener tokener = new JSONTokener(raw_result);
                        JSONObject json = new JSONObject(tokener);
                        handler.resultJsonHandler(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("result", raw_result);
                        Log.d("callback", handler.toString());
                        handler.faultHandler(ResponseCallback.SERVER_ERROR);
  
                    } catch (Exception ex){
                    	ex.printStackTrace();
                        handler.faultHandler(ResponseCallback.SERVER_ERROR);
                    }
                } else {
                    
                    // Every other fmt, including null and "xml", gets the raw text.
                    handler.resultHandler(raw_result);

                }
            } else {
                handler.faultHandler(ResponseCallback.NET_ERROR);
            }
            
        }         
    }
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String GZIP = "gzip";
    
    public static HttpResponse doGet(String url, String method, JSONObject params) throws ClientProtocolException, IOException{
       

        HttpParams httpParameters = new BasicHttpParams();

        // 5 s to connect and 30 s of socket inactivity; either timeout surfaces as an IOException
        // and becomes NET_ERROR.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);

        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A new client per request, sharing only the static cookie store.
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        
        httpclient.setCookieStore(cookiestore);
        
        HttpUriRequest request;
        if (method.equals(HTTP_GET)){
            // Example: url "/a" with {"k":"x y"} gives "/a?k=x+y&r=0.42…". Values are URL-encoded
            // but keys are not, pairs follow the JSONObject's key order, and the random r value,
            // always last, makes each URL unique.
            String query = url + "?";
            Iterator i = params.keys();
            while (i.hasNext()){
                String key = (String) i.next();
                try {
                    // getString turns numbers and booleans into their text form; a key whose value
                    // cannot be read is logged and skipped.
                    query = query + key + "=" + URLEncoder.encode(params.getString(key), "UTF-8") + "&";
                } catch (JSONException e) {
                    OtzLog.d("Connector", e.toString());
                }
            }
            query += "r=" + new Random().nextDouble();
            OtzLog.d("Connector", query);   
            request = new HttpGet(query);
            
		} else {
            request = new HttpPost(url);
            HttpPost rp = (HttpPost) request; 
            OtzLog.d("Connector", url);   
            // The POST body is the whole parameter object as JSON text, encoded in UTF-8.
            rp.setEntity(new StringEntity(params.toString(), "UTF-8"));
        }
        
        request.setHeader("User-Agent", "OTZhe v1.0");
        request.setHeader(ACCEPT_ENCODING, GZIP);

        	// If Content-Encoding lists gzip, the entity is swapped for a decompressing wrapper
        	// before the body is read.
        	httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
                public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                    HttpEntity entity = response.getEntity();
                    Header ceheader = entity != null ? entity.getContentEncoding() : null;
                    if(ceheader != null) {
                       HeaderElement[] codecs = ceheader.getElements();
                       for (int i = 0; i < codecs.length; i++) {
                           if (codecs[i].getName().equalsIgnoreCase(GZIP)) {
                               response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                               return;
                           }
                       }
                    }
               }
           });

        
        HttpResponse response = httpclient.execute(request);
        
        return response;
    }
    
    static class GzipDecompressingEntity extends HttpEntityWrapper {

        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent()
            throws IOException, IllegalStateException {
            // Each call wraps a fresh stream from the inner entity in a new GZIPInputStream.
            InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // The decompressed length is unknown ahead of time, so -1 is reported instead of the
            // compressed length.
            return -1;
        }

    }
}
