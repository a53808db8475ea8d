/*
 * Five connection quality levels, from POOR to EXCELLENT, plus UNKNOWN.
 */
package com.quadaza.mowbly.android.network;

public enum ConnectionQuality {
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT,
    UNKNOWN
}
