/*
 * Describes a wireless interface report as a Gson-mappable object. The top level has one entry,
 * wlan0, and LanInfo holds that interface's readings. Every value is kept as a raw string, and no
 * number or state is parsed here.
 */
package com.zalvania.halo.comm.responses;

import com.google.gson.annotations.SerializedName;

public class ExternalInfo {

    public LanInfo wlan0 = null;

    public class LanInfo {
        @SerializedName("PHY name") public String PHYname;
        @SerializedName("Supports VAPs") public String SupportsVAPs;
        @SerializedName("TX power offset") public String TXpoweroffset;
        @SerializedName("HW Mode(s)") public String HWModes;
        public String Hardware;
        public String Channel;
        @SerializedName("Frequency offset") public String Frequencyoffset;
        public String Mode;
        @SerializedName("Tx-Power") public String TxPower;
        @SerializedName("Link Quality") public String LinkQuality;
        public String Signal;
        public String Noise;
        @SerializedName("Bit Rate") public String BitRate;
        public String ESSID;
        @SerializedName("Access Point") public String AccessPoint;
        public String Type;
        public String Encryption;
    }
}
