/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.torvabex.util.gui;

public class TimePickerDialog {}
