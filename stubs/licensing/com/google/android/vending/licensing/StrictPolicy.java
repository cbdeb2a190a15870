/*
 * Stand-in for the licence library's strict policy: no cached licence, every start asks the
 * licence server.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
