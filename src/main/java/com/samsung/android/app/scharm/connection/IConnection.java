/*
 * Declares a Bluetooth link that can connect to an address, write raw bytes, disconnect, reboot
 * and close. It reports reads, errors, disconnection and a command start to registered Callback
 * objects.
 */
package com.samsung.android.app.scharm.connection;

import android.bluetooth.BluetoothDevice;

public interface IConnection {
  BluetoothDevice getDevice();
  
  boolean reboot();
  
  void close();
  
  boolean connect(String address, boolean autoConnect);
  
  boolean disconnect();
  
  void registerCallback(Callback callback);
  
  void unregister(Callback callback);
  
  boolean write(byte[] data);
  
  public static interface Callback {
    void disconnect();
    
    void read(byte[] data);
    
    void error(int errorCode);
    
    void startCmd(BluetoothDevice device);
  }
}
