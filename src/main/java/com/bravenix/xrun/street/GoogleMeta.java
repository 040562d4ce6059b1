/*
 * Looks up a panorama id through an HTTP metadata endpoint and hands it to a MetaResult. query
 * sends a GET whose pb parameter embeds the given id, and it remembers that id. The connector then
 * calls resultHandler with the body. resultHandler cuts a five-character prefix, and parse turns
 * the rest into a nested list tree that mirrors its brackets and reads the id at a fixed index
 * path. Transport faults go to metaFault instead.
 */
package com.bravenix.xrun.street;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.xrun.map.XSVImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleMeta extends ResponseCallback {
    private MetaResult mResult;
    private LibConnector conn;
    /**
     * Id of the last query. It is reported unchanged when parse throws; otherwise the parsed id
     * replaces it.
     */
    private String panoId;

    public GoogleMeta(MetaResult result) {
        mResult = result;
        conn = new LibConnector(null, null);
    }

    public void query(String panoId) {
        String url = String.format("%s/maps/photometa/v1", XSVImage.GOOGLE_CN_URL);
        JSONObject params = new JSONObject();
        try {
            params.put("authuser", "0");
            params.put("hl", "zh-CN");
            String pb = String.format("!1m1!1smaps_sv.tactile!2m2!1szh-CN!2scn!3m3!1m2!1e2!2s%s!4m7!1e1!1e2!1e3!1e4!1e6!4m1!1i48", panoId);
            params.put("pb", pb);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.panoId = panoId;
        conn.doGet(url, params, this, "content", true);
    }

    public static class Item {
        public int index;
        public boolean leaf;

        public Item(int index, boolean leaf) {
            this.index = index;
            this.leaf = leaf;
        }
    }

    /**
     * Walks loop levels down from items, each time into the last element, which is the list being
     * filled at that depth. Every element on that path must be a List, or the cast fails.
     */
    public static List<Object> get(List<Object> items, int loop) {
        List<Object> item = items;
        for (int i = 0; i < loop; i++) {
            item = (List<Object>) item.get(item.size() - 1);
        }
        return item;
    }

    /**
     * Rebuilds bracket nesting as lists. Each '[' opens a new list at the current depth, and each
     * innermost pair, one holding no other bracket, is stored as its raw text inside its own list.
     * Example: "[[a],[b]]" gives r = [[["[a]"],["[b]"]]]. Text outside innermost pairs is dropped,
     * and brackets inside quoted text count like any others.
     */
    public static String parse(String content) {
        String result = content;
        List<Object> r = new ArrayList<Object>();
        List<Item> left = new ArrayList<Item>();
        int loop = 0;
        for (int i = 0; i < result.length(); i++) {
            if (result.charAt(i) == '[') {
                left.add(new Item(i, true));
                List<Object> items = get(r, loop);
                items.add(new ArrayList<Object>());
                loop++;
                // Opening a child marks every enclosing bracket as not innermost, so only
                // innermost pairs keep their text.
                for (int j = 0; j < left.size()-1; j++) {
                    left.get(j).leaf = false;
                }
            } else if (result.charAt(i) == ']') {
                Item last = left.get(left.size() - 1);
                left.remove(left.size() - 1);
                if (last.leaf) {
                    String itemcontent = result.substring(last.index, i + 1);
                    List<Object> items = get(r, loop);
                    items.add(itemcontent);
                }
                loop--;
            }
        }

        // Fixed path into the tree. A response of another shape throws here, and resultHandler
        // catches that.
        List<Object> metaList = (List<Object>) ((List<Object>) ((List<Object>) ((List<Object>) ((List<Object>) ((List<Object>) ((List<Object>) r.get(0)).get(0)).get(0)).get(5)).get(1)).get(3)).get(0);
        String idText = ((List<Object>)((List<Object>)metaList.get(metaList.size() - 1)).get(0)).get(0).toString();
        // Strips the outer brackets, takes the second comma-separated field, then strips its
        // quotes; for example, [2,"abc"] becomes abc.
        String panoId = idText.substring(1, idText.length() - 1).split(",")[1];
        return panoId.substring(1, panoId.length() - 1);
    }

    @Override
    public void resultHandler(String content) {
        // Skips a five-character prefix. This runs outside the try, so the body must be at least
        // that long.
        String result = content.substring(5);
        try {
            panoId = parse(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mResult.metaResult(panoId);
    }

    @Override
    public void resultJsonHandler(JSONObject json) {

    }

    @Override
    public void faultHandler(int code) {
        mResult.metaFault();
    }
}
