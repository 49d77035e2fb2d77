// Stand-in for the Play services Api: a token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
}
