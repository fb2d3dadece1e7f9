package com.evvinor.info;

/**
 * One row of the app's lists: an image, a title, a description and a check state. m_extraData
 * carries what the row stands for, such as a sound type.
 */
public class UIListItemInfo {
	public int m_nResImgID;
	public String m_strTitle;
	public String m_strContent;
	public boolean m_bCheckable;
	public boolean m_bChecked;
	public Object m_extraData;

	public UIListItemInfo(int _nResImgID, String _strTitle, String _strContent, boolean _bCheckable) {
		m_nResImgID = _nResImgID;
		m_strTitle = _strTitle;
		m_strContent = _strContent;
		m_bCheckable = _bCheckable;
	}

	public void setChecked(boolean _bChecked) {
		m_bChecked = _bChecked;
	}
}
