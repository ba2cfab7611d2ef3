package com.ixnezo.clib;

/**
 * One timer of a smart plug (PlugInfo.timer); its fields are those of Timer.
 */
public class PlugTimer extends Timer {
}
