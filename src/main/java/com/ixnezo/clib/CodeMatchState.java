package com.ixnezo.clib;

/**
 * Progress of an air plug's code match: step cur_step of max_step, and the error that stopped it
 * (1 no IR signal, 2 already matching, 3 no code from the server, 4 no result, 0x10 device
 * timeout).
 */
public class CodeMatchState {
	public int cur_step;
	public int max_step;
	public int error;
}
