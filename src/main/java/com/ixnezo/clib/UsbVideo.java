package com.ixnezo.clib;

/**
 * A USB camera plugged into a device; it sits in DevInfo.objs[idx_usb_video, +num_usb_video)
 * with Obj.type 2.
 */
public class UsbVideo extends Obj {
}
