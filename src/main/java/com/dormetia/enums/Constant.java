package com.dormetia.enums;

/**
 * Holder of the constants the app's controllers share.
 */
public interface Constant {
}
