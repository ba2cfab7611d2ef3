package com.ixnezo.clib;

/**
 * State of an electric fan (DevInfo.eletricFan); no member is read by the app.
 */
public class IaElectricfan {
}
