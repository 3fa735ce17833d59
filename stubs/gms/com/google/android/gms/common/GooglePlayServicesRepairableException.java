/*
 * A stand-in for Google Play services' exception for Play services the user could repair; it is
 * declared by the stand-in AdvertisingIdClient and never thrown here.
 */
package com.google.android.gms.common;

/**
 * Lacks the library's status code and repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
