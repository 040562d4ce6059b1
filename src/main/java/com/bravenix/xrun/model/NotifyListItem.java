/*
 * Holds one notification entry: its kind, the target's identifier, nickname and header, a marked
 * flag, text content and a time. An instance is either built empty and filled through setters, or
 * filled at once by the full constructor.
 */
package com.bravenix.xrun.model;

public class NotifyListItem {

	/**
	 * Kind codes for the type field: marked, commented and followed. These are the only values
	 * defined here.
	 */
	public final static int TYPE_MARKED = 2; 
	public final static int TYPE_COMMENTED = 4;
	public final static int TYPE_FOLLOWED = 6;
	private int type;
	private String target;
	private String targetNickname;
	private String targetHeader;
	private boolean marked;
	private String content;
	/**
	 * Boxed, so it stays null when the empty constructor is used and no time is set.
	 */
	private Long time;
	
	public NotifyListItem(){
		
	}
	
	public NotifyListItem(int type,String target,String targetNickname,String targetHeader,boolean marked, String content,Long time){
		this.type = type;
		this.target = target;
		this.content = content;
		this.time = time;
		this.targetNickname = targetNickname;
		this.targetHeader = targetHeader;
		this.marked = marked;
	}
	

	
	public void setTarget(String target) {
		this.target = target;
	}
	public String getTarget() {
		return target;
	}
	public String getTargetNickname() {
		return targetNickname;
	}
	public void setTargetNickname(String nickname) {
		this.targetNickname = nickname;
	}
	public String getTargetHeader() {
		return targetHeader;
	}
	public void setTargetHeader(String header) {
		this.targetHeader = header;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public boolean getMarked() {
		return marked;
	}
	public void setMarked(boolean marked) {
		this.marked = marked;
	}
	
}
