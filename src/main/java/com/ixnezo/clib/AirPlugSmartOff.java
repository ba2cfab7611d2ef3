package com.ixnezo.clib;

/**
 * Settings of an air plug's smart power-off (AirPlug.smart_off_info); no member is read by the app.
 */
public class AirPlugSmartOff {
}
