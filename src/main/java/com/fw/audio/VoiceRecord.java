/*
 * Plain data for one voice message: server id, download URL, display date, length as text (parsed
 * as an integer by the adapter), and the chat side it is drawn on, right by default.
 */
package com.fw.audio;

public class VoiceRecord {
	private String id;
	private String path;
	private String date;
	private String time;
	private boolean isRight=true;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public boolean isRight() {
		return isRight;
	}
	public void setRight(boolean isRight) {
		this.isRight = isRight;
	}
	
}
