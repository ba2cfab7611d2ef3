package com.ixnezo.clib;

/**
 * Result of an operation that answers at once (ClUserAddDev): ret is 0 on success, and when
 * out_data_type is 1 int_out holds the handle of the new device.
 */
public class OperResult {
	public int ret;
	public int out_data_type;
	public int int_out;
}
