/*
 * Posts a comment on a tour and reports the outcome through the ICommentActionResult given at
 * construction. makeCommentRequest builds the JSON body from the comment text and tour id, and
 * commit sends that body. Each commit creates a new connector and passes the caller's context
 * object back unchanged in each callback.
 */
package com.bravenix.xrun.model;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.xrun.ServerConfig;
import com.bravenix.xrun.http.XrunConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAction {

	private ICommentActionResult result;
	
	public interface ICommentActionResult{
		public void commentFailure(int error,Object ctx);
		public void commentSuccess(Object ctx, Object com);
	};
	
	public CommentAction(ICommentActionResult r){
		result = r;
	}
	
	/**
	 * The body has the keys "comment" and "tourid". A JSONException from put is only printed, so
	 * the caller still gets an object back.
	 */
	public static JSONObject makeCommentRequest(String content,String id){
		JSONObject comment = new JSONObject();
		try {
			comment.put("comment", content);
			comment.put("tourid", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comment;
	}
	public void commit(JSONObject com, final Object context){
		final Object conObject = context;
		XrunConnector conn = new XrunConnector(null, ServerConfig.getInstance());
		ResponseCallback callback = new ResponseCallback(){

			@Override
			public void faultHandler(int error) {
				result.commentFailure(error, conObject);				
			}

			@Override
			public void resultHandler(String err) {			
			}

			@Override
			public void resultJsonHandler(JSONObject j) {
				try{
					// On success the server's "commentnum" string becomes the second argument. A
					// reply missing "status" or "commentnum" lands in the catch and reports error
					// -2.
					if (j.getString("status").equals("ok")) {
						String commentNume = j.getString("commentnum");
						result.commentSuccess(context, commentNume);
					}
				}catch(Exception e){
					e.printStackTrace();
					result.commentFailure(-2, context);
				}
				
			}			
		};
		
		conn.doPost("/tour/comment", com, callback, "json");
	}
	
}
