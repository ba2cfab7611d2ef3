package com.ixnezo.clib;

/**
 * Settings of an air plug's smart sleep (AirPlug.smart_sleep_info); no member is read by the app.
 */
public class AirPlugSmartSleep {
}
