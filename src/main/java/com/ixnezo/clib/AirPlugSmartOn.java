package com.ixnezo.clib;

/**
 * Settings of an air plug's smart power-on (AirPlug.smart_on_info); no member is read by the app.
 */
public class AirPlugSmartOn {
}
