/*
 * Value type for one scanned door. Equality and hash use only id, so a set keeps one entry per
 * door whatever its rssi or address, and sorting puts the strongest signal first.
 */
package org.apache.cordova.busll.ac.model;

/**
 * 扫描到的蓝牙门禁，同一门禁（id）只保留一条，信号越强排序越靠前
 */
public class BlueTooth implements Comparable<BlueTooth> {
    private final String id;
    private final int rssi;
    private final String address;

    public BlueTooth(String id, int rssi, String address) {
        this.id = id;
        this.rssi = rssi;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlueTooth && id.equals(((BlueTooth) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int compareTo(BlueTooth other) {
        // The arguments are reversed to give descending order, so rssi -40 sorts before -70.
        return Integer.compare(other.rssi, rssi);
    }
}
