package com.ixnezo.clib;

/**
 * WAN/LAN interface state of a slave (SlaveStatInfo.wanInfo/lanInfo); no member is read by the app.
 */
public class NinterfaceInfo {
}
