/*
 * Serializable device record that works as a set or map key.
 */
package com.garvevo.blu.turn.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * Name and MAC of a device; equality and hash use only these two.
 */
public class BleDeviceInfo implements Serializable {
    private String name;
    private String mac;
    /**
     * uuid is not part of equals or hashCode, so setting it never changes where an info falls in a
     * set.
     */
    private String uuid;

    public BleDeviceInfo(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // BleDeviceInfo.
        if (o == null || getClass() != o.getClass()) return false;
        BleDeviceInfo that = (BleDeviceInfo) o;
        // Objects.equals accepts null fields, so two infos with null names and the same MAC are
        // equal.
        return Objects.equals(name, that.name) && Objects.equals(mac, that.mac);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mac);
    }
}
