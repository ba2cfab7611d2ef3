package com.ixnezo.clib;

/**
 * One video record timer of a camera; its fields are those of Timer.
 */
public class VrtItem extends Timer {
}
