/*
 * Holds one static shared setting and has no behaviour of its own.
 */
package com.briveria.trafficlight;

/**
 * The preview's extra turn in degrees, 0 or 180, added to the camera's display orientation of 90.
 */
public class CouHandling {
    public static int rotate = 0;
}
