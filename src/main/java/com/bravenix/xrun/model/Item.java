/*
 * Holds a product listing built from a JSON response: id, price, picture URL, display title, a
 * "taoke" value and a page link derived from the id. Each field is read only when its key is
 * present, so a missing key leaves that field null.
 */
package com.bravenix.xrun.model;

import com.bravenix.xrun.utils.Utils;

import org.json.JSONObject;

public class Item {

	private String itemId;
	private String price;
	private String itemPic;
	private String title;
	private String taoke;
	private String url;
	public Item(JSONObject response){
		if(response.has("num_iid")){
			itemId = Utils.getStringValue(response, "num_iid");
		}
		if(response.has("price")){
			price = Utils.getStringValue(response, "price");
		}
		if(response.has("pic_url")){
			itemPic = Utils.getStringValue(response, "pic_url");
		}
		if(response.has("displaytitle")){
			title = Utils.getStringValue(response, "displaytitle");
		}
		if (response.has("taoke")){
			taoke = Utils.getStringValue(response, "taoke");
		}
		// The link is built only when an id was found, by formatting the id into a fixed item-page
		// address. For example, id "123" yields an address ending in "?id=123".
		if(itemId != null){
			url = String.format("http://item.taobao.com/item.htm?id=%s", itemId);
		}
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getItemPic() {
		return itemPic;
	}
	public void setItemPic(String itemPic) {
		this.itemPic = itemPic;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTaoke() {
		return taoke;
	}
	public void setTaoke(String taoke) {
		this.taoke = taoke;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	
}
