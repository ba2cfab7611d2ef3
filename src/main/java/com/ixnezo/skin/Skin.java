package com.ixnezo.skin;

/**
 * A skin of the app (Config keeps the current one and the list); the app has no skins of its own.
 */
public class Skin {
}
