package com.ixnezo.clib;

/**
 * State of an A9 water heater (DevInfo.waterHeaterA9); the app only tests it for null to pick its screen.
 */
public class IaWaterHeaterA9 {
}
