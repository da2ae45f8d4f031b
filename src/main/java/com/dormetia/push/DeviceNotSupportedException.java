package com.dormetia.push;

/**
 * The device can't receive push messages.
 */
public class DeviceNotSupportedException extends Exception {
}
