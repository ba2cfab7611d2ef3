package com.ixnezo.clib;

/**
 * State of a water heater (DevInfo.waterHeater); no member is read by the app.
 */
public class IaWaterHeater {
}
