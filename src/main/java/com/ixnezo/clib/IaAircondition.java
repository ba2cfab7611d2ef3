package com.ixnezo.clib;

/**
 * State of a networked air conditioner (DevInfo.aircondition); no member is read by the app.
 */
public class IaAircondition {
}
