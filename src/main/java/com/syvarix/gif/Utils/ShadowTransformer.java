package com.syvarix.gif.Utils;

/**
 * Declares no fields or methods, so its instances carry no state or behavior.
 */
public class ShadowTransformer {
}
