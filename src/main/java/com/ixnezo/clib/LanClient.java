package com.ixnezo.clib;

/**
 * A client attached to a slave (SlaveStatInfo.clients); no member is read by the app.
 */
public class LanClient {
}
