/*
 * Holds the mode, route and firewall values that SettingsFragment parses with Gson from the
 * at+iwmode reply.
 */
package com.zalvania.halo.comm.responses;

public class ExtenderMode {
    public String Firewall = null;
    public String Mode = null;
    public String Route = null;
}
