// Stand-in for the maps library's MapsInitializer: nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** Always 0 (success). */
	public static int initialize(Context context) {
		return 0;
	}
}
