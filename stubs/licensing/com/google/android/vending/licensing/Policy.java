/*
 * Stand-in for the licence library's policy interface: the response codes a check can give.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
