/*
 * Defines a fixed set of spreadsheet-style error values, each an exception type with a display
 * text such as "#N/A" and a byte ordinal from 0 to 7. Equality, hashing and ordering all go
 * through the ordinal, so separate instances of one kind are interchangeable. A shared table turns
 * an ordinal or a display text back into an instance.
 */
package com.alneren.compiler;

import java.util.Locale;

public abstract class ValueException extends RuntimeException implements Comparable<ValueException> {
	/**
	 * Each entry's position equals its getOrdinal value, which fromOrdinal relies on, so a new
	 * kind must sit at the index its ordinal names.
	 */
	private static final ValueException[] ORDINAL_MAP = new ValueException[] {
		new NullRangeException(), new DivByZeroException(), new UnexpectedValueException(), new InvalidReferenceException(), new UnknownNameException(), new InvalidNumberException(), new NotAvailableException(), new ArraySpillException(),
	};
	public static ValueException fromOrdinal(byte ordinal) {
		// Returns the shared instance, not a new one, so every caller gets the same object for a
		// given ordinal.
		return ORDINAL_MAP[ordinal];
	}
	public static ValueException fromString(String s) {
		// Uppercasing makes the lookup case-insensitive, so "#n/a" finds NotAvailableException;
		// text that matches no entry returns null.
		s = s.toUpperCase(Locale.ROOT);
		for (ValueException e : ORDINAL_MAP) {
			if (e.toString().equals(s)) {
				return e;
			}
		}
		return null;
	}

	protected ValueException() {
		// Suppression and writable stack traces are turned off, so the shared instances carry no
		// stack trace and errors built during evaluation are cheap.
		super(null, null, false, false);
	}

	@Override
	public String toString() {
		return getMessage();
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof ValueException)) {
			return false;
		} else {
			// Any two instances of one kind are equal, because only the ordinal is checked.
			return ((ValueException)obj).getOrdinal() == getOrdinal();
		}
	}
	@Override
	public int hashCode() {
		return getOrdinal();
	}
	@Override
	public int compareTo(ValueException o) {
		return Integer.compare(getOrdinal(), o.getOrdinal());
	}

	public abstract byte getOrdinal();

	public static class ArraySpillException extends ValueException {
		@Override public String getMessage() { return "#SPILL!"; }
		@Override public byte getOrdinal() { return 7; }
	}
	public static class DivByZeroException extends ValueException {
		@Override public String getMessage() { return "#DIV/0!"; }
		@Override public byte getOrdinal() { return 1; }
	}
	public static class InvalidNumberException extends ValueException {
		@Override public String getMessage() { return "#NUM!"; }
		@Override public byte getOrdinal() { return 5; }
	}
	public static class InvalidReferenceException extends ValueException {
		@Override public String getMessage() { return "#REF!"; }
		@Override public byte getOrdinal() { return 3; }
	}
	public static class NotAvailableException extends ValueException {
		@Override public String getMessage() { return "#N/A"; }
		@Override public byte getOrdinal() { return 6; }
	}
	public static class NullRangeException extends ValueException {
		@Override public String getMessage() { return "#NULL!"; }
		@Override public byte getOrdinal() { return 0; }
	}
	public static class UnknownNameException extends ValueException {
		@Override public String getMessage() { return "#NAME?"; }
		@Override public byte getOrdinal() { return 4; }
	}
	public static class UnexpectedValueException extends ValueException {
		@Override public String getMessage() { return "#VALUE!"; }
		@Override public byte getOrdinal() { return 2; }
	}
}
