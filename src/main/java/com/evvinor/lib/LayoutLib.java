package com.evvinor.lib;

/**
 * Screen scaling values: the base dpi the layouts were drawn for, the device dpi, the zoom from
 * the 720x1280 base screen and the display density.
 */
public class LayoutLib {

	public int m_nBaseDpi;
	public int m_nDpi;
	public float m_fXZoom;
	public float m_fYZoom;
	public float m_fDensity;

	public LayoutLib(int baseDpi, int dpi, float xZoom, float yZoom, float density) {
		m_nBaseDpi = baseDpi;
		m_nDpi = dpi;
		m_fXZoom = xZoom;
		m_fYZoom = yZoom;
		m_fDensity = density;
	}
}
