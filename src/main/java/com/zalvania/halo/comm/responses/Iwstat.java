/*
 * Holds seven string fields of a device status reply; each stays null until it is set.
 */
package com.zalvania.halo.comm.responses;

public class Iwstat {

    public String IP = null;
    public String SSID = null;
    public String HTTP = null;
    public String ENCRYPTION = null;
    public String AUTH = null;
    public String DNS = null;
    public String KEY = null;
}
