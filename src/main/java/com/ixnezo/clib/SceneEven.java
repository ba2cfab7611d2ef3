package com.ixnezo.clib;

/**
 * One event of a scene (Scene.events); no member is read by the app.
 */
public class SceneEven {
}
