/*
 * Static helpers that convert between object arrays, boxed lists and primitive arrays, plus array
 * algorithms for membership, argmax, in-place quickselect, reference equality and byte
 * concatenation. Object-array input goes through addAll, which accepts null. The primitive
 * overloads and the unboxing helpers need non-null input. partition and quickSelect reorder the
 * caller's float array, not a copy.
 */
package com.bravotec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class Collections {

	/**
	 * Appends in array order. A null array adds nothing, so callers get an empty list rather than
	 * an exception.
	 */
	public static <T> void addAll(Collection<T> a, T[] x) {
		if (x == null) {
			return;
		}
		for (int i = 0; i < x.length; i++) {
			a.add(x[i]);
		}		
	}
	
	public static <T> ArrayList<T> makeArrayList(T...x) {
		ArrayList<T> a = new ArrayList<T>();
		addAll(a, x);
		return a;
	}

	public static <T> ArrayList<T> arrayList(T[] x) {
		ArrayList<T> a = new ArrayList<T>();
		addAll(a, x);
		return a;
	}
	
	/**
	 * Shallow copy: the new list holds the same element references as x.
	 */
	public static <T> ArrayList<T> arrayList(ArrayList<T> x) {
		ArrayList<T> a = new ArrayList<T>();
		a.addAll(x);
		return a;
	}
	
	/**
	 * Each primitive overload boxes element by element, and x must not be null.
	 */
	public static ArrayList<Byte> arrayList(byte[] x) {
		ArrayList<Byte> a = new ArrayList<Byte>();
		for (int i = 0; i < x.length; i++) {
			a.add(x[i]);
		}
		return a;
	}

	public static ArrayList<Character> arrayList(char[] x) {
		ArrayList<Character> a = new ArrayList<Character>();
		for (int i = 0; i < x.length; i++) {
			a.add(x[i]);
		}
		return a;
	}

	public static ArrayList<Integer> arrayList(int[] x) {
		ArrayList<Integer> a = new ArrayList<Integer>();
		for (int i = 0; i < x.length; i++) {
			a.add(x[i]);
		}
		return a;
	}

	public static ArrayList<Float> arrayList(float[] x) {
		ArrayList<Float> a = new ArrayList<Float>();
		for (int i = 0; i < x.length; i++) {
			a.add(x[i]);
		}
		return a;
	}

	public static ArrayList<Double> arrayList(double[] x) {
		ArrayList<Double> a = new ArrayList<Double>();
		for (int i = 0; i < x.length; i++) {
			a.add(x[i]);
		}
		return a;
	}

	/**
	 * Unboxing a null element throws NullPointerException.
	 */
	public static int[] intArray(final List<Integer> a) {
		int ret[] = new int[a.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = a.get(i);
		}
		return ret;
	}

	public static int[] intArray(final Collection<Integer> a) {
		int ret[] = new int[a.size()];
		int index = 0;
		for (int value : a) {
			ret[index++] = value;
		}
		return ret;
	}

	public static float[] floatArray(final List<Float> a) {
		float ret[] = new float[a.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = a.get(i);
		}
		return ret;
	}

	public static float[] floatArray(final Collection<Float> a) {
		float ret[] = new float[a.size()];
		int index = 0;
		for (float value : a) {
			ret[index++] = value;
		}
		return ret;
	}
	
	public static <T> T[] copyArray(T[] a) {
		// Gives a new array holding the same references, so later writes to one array don't show
		// in the other.
		return a == null ? null : a.clone();
	}
	
	public static <T> boolean contains(T[] array, T seek) {
		boolean found = false;
		if (array != null) {
			for (T element : array) {
				// A null seek matches a null element. Otherwise equals is called on seek, so null
				// elements are never dereferenced.
				if (seek == null) {
					if (element == null)
						return true;
				} else if (seek.equals(element)) {
					return true;
				}
			}
		}
		return found;
	}
	
	/**
	 * Returns every index holding the maximum, in ascending order. For [2, 5, 5, 1] the first 5
	 * replaces [0] with [1] and the second appends 2, giving [1, 2]. An empty list gives an empty
	 * collection.
	 */
	public static <T extends Comparable<T>> Collection<Integer> argmax(List<T> list) {
		Collection<Integer> args = new LinkedList<Integer>();
		Comparable<T> max = null;
		int index = 0;
		for (T elmt : list) {
			if (max == null) {
				max = elmt;
				args.add(0);
			} else {
				int comp = max.compareTo(elmt);
				if (comp < 0) {
					max = elmt;
					args.clear();
					args.add(index);
				} else if (comp == 0) {
					args.add(index);
				}
			} 
			index++;
		}
		return args;
	}

	/**
	 * Parks the pivot at right and swaps smaller values to the front. It then swaps the pivot into
	 * storeIndex, so values left of the returned index are smaller and values right of it are
	 * greater or equal.
	 */
	public static int partition(float[] list, int left, int right, int pivotIndex) {
		float pivotValue = list[pivotIndex];
		list[pivotIndex] = list[right];
		list[right] = pivotValue;
		int storeIndex = left;
		for (int i = left; i < right; i++) {
			if (list[i] < pivotValue) {
				float storeValue = list[storeIndex];
				list[storeIndex] = list[i];
				list[i] = storeValue;
				storeIndex++;
			}
		}
		{
			float storeValue = list[storeIndex];
			list[storeIndex] = list[right];
			list[right] = storeValue;
		}
		return storeIndex;
	}
	
	/**
	 * Returns the value that would sit at index k in sorted order, pivoting on the leftmost
	 * element each pass; k must be in 0..length-1. For {3, 1, 2} and k = 1, the first partition
	 * returns 2, right shrinks to 1, the second returns 1, and 2 is returned.
	 */
	public static float quickSelect(float[] list, int k) {
		int left = 0;
		int right = list.length-1;
		while (true) {
			int pivotIndex = left;
			pivotIndex = partition(list, left, right, pivotIndex);
			if (k == pivotIndex) {
				 return list[k];
			} else if (k < pivotIndex) {
				 right = pivotIndex - 1;
			} else {
				 left = pivotIndex + 1;
			}
		}
	}
	
	/**
	 * There is a test here to ensure that element are equivalent, using ==, not the equals method.
	 */
	public static <T> boolean equalArray(T[] a, T[] b) {
		boolean equal = true;
		if (a == null && b == null) {
			equal = true;
		} else if (a == null || b == null) {
			equal = false;
		} else if (a.length != b.length) {
			equal = false;
		} else {
			for (int i = 0; i < a.length; i++) {
				if (a[i] != b[i]) {
					equal = false;
					break;
				}
			}
		}
		return equal;
	}

	/**
	 * The first pass sizes the result, so the copy pass fills it exactly, in list order.
	 */
	public static byte[] concatBytes(List<byte[]> bytes) {
		int size = 0;
		for (byte[] ba : bytes) {
			size += ba.length;
		}
		byte[] c = new byte[size];		
		int i = 0;
		for (byte[] ba : bytes) {
			for (byte b : ba) {
				c[i++] = b;
			}
		}
		return c;
	}
	
	/**
	 * Shows copyArray giving independent arrays: a[1] = 20 appears only in a's list and b[2] = 30
	 * only in b's.
	 */
	public static void main(String args[]) {
		Integer a[] = new Integer[] {1, 2, 3};
		Integer b[] = copyArray(a); 
		System.err.println("a="+a);
		System.err.println("b="+b);
		a[1] = 20;
		System.err.println("a="+a+" "+makeArrayList(a));
		System.err.println("b="+b+" "+makeArrayList(b));
		b[2] = 30;
		System.err.println("a="+a+" "+makeArrayList(a));
		System.err.println("b="+b+" "+makeArrayList(b));
	}
	
}
