/*
 * Stand-in for the location SDK's LocationClientOption, which no registry serves: it keeps the
 * settings that the app gives it.
 */
package com.baidu.location;

public class LocationClientOption {

	public boolean openGps;
	public String coorType;
	public String prodName;
	public String addrType;
	public int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
