// Stand-in for the Umeng feedback user info: the contact map.
package com.umeng.fb.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private Map<String, String> contact;

    public Map<String, String> getContact() {
        return contact;
    }

    public void setContact(Map<String, String> contact) {
        this.contact = contact;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("contact", contact == null ? null : new JSONObject(contact));
        } catch (JSONException e) {
            // a non-null key never fails
        }
        return o;
    }
}
