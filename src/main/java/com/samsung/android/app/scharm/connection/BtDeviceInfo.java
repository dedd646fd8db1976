/*
 * Holds a Bluetooth device's address and name, plus a status code, an extra integer, a signal
 * strength and a title with a highlight flag. Each constructor fills a longer run of these fields.
 * Callers can then change the status, name, RSSI or highlight through setters. No method is
 * synchronized.
 */
package com.samsung.android.app.scharm.connection;

public class BtDeviceInfo {
  private String mBtAddress = null;
  
  private String mName = null;
  
  private String mTitle = null;
  
  private boolean mIsTitleHighlight = false;
  
  private int mStatus = 0;
  
  private int mExtraValue = 0;
  
  /**
   * Stays at -127 unless the five-argument constructor or setRssi replaces it, so the two-, three-
   * and four-argument forms keep this value.
   */
  private int mRssi = -127;
  
  /**
   * Copies every field, title and highlight included, through info's getters. The address, name
   * and title strings are shared with info rather than duplicated. A null info throws
   * NullPointerException.
   */
  public BtDeviceInfo(BtDeviceInfo info) {
    this.mBtAddress = info.getAddress();
    this.mName = info.getName();
    this.mStatus = info.getStatus();
    this.mExtraValue = info.getExtraValue();
    this.mRssi = info.getRssi();
    this.mTitle = info.getTitle();
    this.mIsTitleHighlight = info.isTitleHighlight();
  }
  
  public BtDeviceInfo(String address, String name) {
    this.mBtAddress = address;
    this.mName = name;
  }
  
  public BtDeviceInfo(String address, String name, int status) {
    this.mBtAddress = address;
    this.mName = name;
    this.mStatus = status;
  }
  
  public BtDeviceInfo(String address, String name, int status, int extraValue) {
    this.mBtAddress = address;
    this.mName = name;
    this.mStatus = status;
    this.mExtraValue = extraValue;
  }
  
  public BtDeviceInfo(String address, String name, int status, int extraValue, int rssi) {
    this.mBtAddress = address;
    this.mName = name;
    this.mStatus = status;
    this.mExtraValue = extraValue;
    this.mRssi = rssi;
  }
  
  public String getAddress() {
    return this.mBtAddress;
  }
  
  public String getName() {
    return this.mName;
  }
  
  public String getTitle() {
    return this.mTitle;
  }
  
  public int getStatus() {
    return this.mStatus;
  }
  
  public int getExtraValue() {
    return this.mExtraValue;
  }
  
  /**
   * Always returns true after storing the value, as setName does.
   */
  public boolean setStatus(int status) {
    this.mStatus = status;
    return true;
  }
  
  public boolean setName(String name) {
    this.mName = name;
    return true;
  }
  
  public void setTitleHighlight(boolean isTitleHighlight) {
    this.mIsTitleHighlight = isTitleHighlight;
  }
  
  public int getRssi() {
    return this.mRssi;
  }
  
  public void setRssi(int rssi) {
    this.mRssi = rssi;
  }
  
  public boolean isTitleHighlight() {
    return this.mIsTitleHighlight;
  }
}
