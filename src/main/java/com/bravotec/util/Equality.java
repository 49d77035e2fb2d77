package com.bravotec.util;

public class Equality {

	/**
	 * Two nulls are equal. Otherwise equals() decides.
	 */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

}
