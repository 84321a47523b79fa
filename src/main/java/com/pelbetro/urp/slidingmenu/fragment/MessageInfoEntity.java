/*
 * Holds one message's title and time text, both set in the constructor and replaceable through
 * setters.
 */
package com.pelbetro.urp.slidingmenu.fragment;

public class MessageInfoEntity {
	private String messageTitle,messageTime;
	
	public MessageInfoEntity(String messageTitle,String messageTime){
		this.messageTitle=messageTitle;
		this.messageTime=messageTime;
	}
	
	public String getMessageTitle() {
		return messageTitle;
	}
	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}
	public String getTime() {
		return messageTime;
	}
	public void setTime(String time) {
		this.messageTime = time;
	}
}
