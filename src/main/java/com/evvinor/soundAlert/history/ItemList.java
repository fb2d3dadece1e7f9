/*
 * Holds one history entry. The constructor takes the displayed time text and the detected-sound
 * key, which HistoryViewAdapter maps to a label and an icon through its Signal enum.
 */
package com.evvinor.soundAlert.history;

public class ItemList {

	public String historyDate = "";
	public int historySoundIcon ;
	public String historyTime = "";
    public String detectedSound ="";
	public ItemList(String details,String sound_name){

		this.historyTime = details;
		this.detectedSound = sound_name;
		
	}
	
	public void setHistoryDate(String date) {
		 this.historyDate = date;
	}
	
	/**
	 * Despite the Desc name, this setter and getHistoryDesc both work on detectedSound, which
	 * holds the Signal key rather than display text.
	 */
	public void setHistoryDesc(String name) {
		 this.detectedSound = name;
	}

	public void setHistorySoundIcon(int iconResourceId) {
		 this.historySoundIcon = iconResourceId;
	}
    public void setHistoryTime(String time) {
		 this.historyTime = time;
	}
	
	public String getHistoryDate() {
		return this.historyDate;
	}
	public int getHistorySoundIcon() {
		return this.historySoundIcon;
	}
	public String getHistoryDesc() {
		return this.detectedSound;
	}
	public String getHistoryTime() {
		return this.historyTime;
	}
}
