package com.dormetia.push;

/**
 * The push service the registration needs is missing on the device.
 */
public class GooglePlayServicesNotFound extends Exception {
}
