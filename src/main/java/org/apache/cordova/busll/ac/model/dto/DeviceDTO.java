/*
 * Plain bean for one door with no logic or checks. It holds the id, the mac and the door's own
 * command texts for jog, open, close and reset, and any field stays null until it is set.
 */
package org.apache.cordova.busll.ac.model.dto;

/**
 * 门禁设备：id 为门禁广播的名称，jog/open/close/reset 为该门禁自己的命令文本
 */
public class DeviceDTO {
    private String id;
    /**
     * This is the Bluetooth address used to reach the door. A door given only id and jog leaves
     * this field and open, close and reset null.
     */
    private String mac;
    private String jog;
    private String open;
    private String close;
    private String reset;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getJog() {
        return jog;
    }

    public void setJog(String jog) {
        this.jog = jog;
    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }

    public String getReset() {
        return reset;
    }

    public void setReset(String reset) {
        this.reset = reset;
    }
}
