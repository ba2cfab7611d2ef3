package com.ixnezo.clib;

/**
 * State of a heater or heating air conditioner (DevInfo.airHeater); no member is read by the app.
 */
public class IaAirHeater {
}
