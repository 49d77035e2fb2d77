// Stand-in for the Play services ConnectionResult: only a parameter type here, since connecting never fails.
package com.google.android.gms.common;

public class ConnectionResult {
}
