package com.bravotec.util;

import java.util.Collection;

public class Strings {

	/**
	 * Null gives "".
	 */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * Joins String.valueOf of each element with ", ". A null element gives "null".
	 */
	public static String commaSeparate(Collection<?> c) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object o : c) {
			if (!first)
				sb.append(", ");
			sb.append(String.valueOf(o));
			first = false;
		}
		return sb.toString();
	}

}
