/*
 * Holds a list of BleDeviceInfo in one Serializable object; the no-argument constructor leaves the
 * list null until setList is called.
 */
package com.garvevo.blu.turn.bean;

import java.io.Serializable;
import java.util.List;

public class MyBleDeviceInfoList implements Serializable {
    private List<BleDeviceInfo> list;
     public MyBleDeviceInfoList(){

    }

    public List<BleDeviceInfo> getList() {
        return list;
    }

    public void setList(List<BleDeviceInfo> list) {
        this.list = list;
    }

    public MyBleDeviceInfoList(List<BleDeviceInfo> list) {
        this.list = list;
    }
}
