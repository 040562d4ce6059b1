/*
 * Sends the stored Baidu bind result to the server's /baidu_user endpoint through a LibConnector
 * built on the ServerConfig instance. getInstance creates one shared PushMsg on first call and
 * returns it afterwards.
 */
package com.bravenix.xrun.http;

import android.util.Log;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.utils.Baidu;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsg {

        private LibConnector conn;
        public static PushMsg pushMsg = null;

        public PushMsg() {
                // The connector gets a null context.
                conn = new LibConnector(null, ServerConfig.getInstance());
         }

        /**
         * 获取 PushMsg 单例
        *
        * @return PushMsg 单例
        */
        public static PushMsg getInstance() {
                if (pushMsg == null) {
                        pushMsg = new PushMsg();
                }
                return pushMsg;
        }

        /**
         * Does nothing when Baidu.bindResult is null. Otherwise it sends the result's string form
         * as baidu_result in a GET that expects JSON. Faults and plain-text replies are ignored.
         */
        public void send(){
                        if(Baidu.bindResult != null){
                                Log.i("baidu result", Baidu.bindResult.toString());
                                JSONObject param = new JSONObject();                    
                                    try {                            
                                         param.put("baidu_result", Baidu.bindResult.toString());
                                    }catch (JSONException e) {
                                         // If put fails, the request still goes out without the
                                         // parameter.
                                         e.printStackTrace();
                                    }
                                conn.doGet("/baidu_user",param, new ResponseCallback(){

                                @Override
                                public void faultHandler(int code) {
                                
                                }

                                @Override
                                public void resultHandler(String content) {
                                }

                                @Override
                                public void resultJsonHandler(JSONObject json) {
                                        try {

                                                // A reply with status ok is only logged. A missing
                                                // status key throws, and the exception is caught and
                                                // printed here.
                                                if(json.getString("status").equals("ok")){

                                                        OtzLog.i("baiduinfo","ok");
                                                }                                                          
                                        } catch (JSONException e) {                            
                                                e.printStackTrace();
                                        }               
                                }


                                }, "json");
                        }
        }
}
