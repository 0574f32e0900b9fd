/*
 * Static helpers for the app's default preferences and for reading a whole stream.
 */
package com.zalvania.halo.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.halo.HaloApplication;

import java.io.InputStream;
import java.util.Scanner;

public class Config
{
    public static SharedPreferences getSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(HaloApplication.CONTEXT);
    }

    public static String convertStreamToString(InputStream is)
    {
        // With \\A as the delimiter, the one token is the entire stream; an empty stream has no
        // token, so "" is returned.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
