/*
 * Wraps a cell value in a sortable key so values of mixed types can be ordered or matched. Numbers
 * rank first, then strings, booleans, errors and any other object, and null goes at a rank the
 * caller chooses. compareTo checks the rank first and only compares payloads when the ranks match,
 * so each subclass's compare may cast the other side to its own type. Strings compare through
 * shared root-locale collators, either exact or ignoring case.
 */
package com.alneren.compiler;

import hudson.util.Secret;

import java.text.Collator;
import java.util.Locale;

public abstract class ValueComparison implements Comparable<ValueComparison> {
	/**
	 * nullOrder is the rank given to null: 0 puts null before numbers, and 6 puts it after every
	 * other kind. A Secret is compared by its plain text.
	 */
	public static ValueComparison create(Object value, int nullOrder, boolean caseSensitive) {
		if (value instanceof Number) {
			return new NumberComparison((Number)value);
		} else if (value instanceof String) {
			return new StringComparison((String)value, caseSensitive);
		} else if (value instanceof Secret) {
			return new StringComparison(((Secret)value).getPlainText(), caseSensitive);
		} else if (value instanceof Boolean) {
			return new BooleanComparison((Boolean)value);
		} else if (value instanceof Exception) {
			return new FixedOrderComparison(value, 4);
		} else if (value != null) {
			return new FixedOrderComparison(value, 5);
		} else {
			return new FixedOrderComparison(null, nullOrder);
		}
	}
	/**
	 * Here an error becomes an ExceptionComparison, so two ValueExceptions match only when their
	 * ordinals are equal, and all other exceptions match each other. Null ranks first and strings
	 * ignore case.
	 */
	public static ValueComparison createForCountIf(Object value) {
		if (value instanceof Exception) {
			return new ExceptionComparison((Exception)value);
		} else {
			return create(value, 0, false);
		}
	}

	@Override
	public int compareTo(ValueComparison o) {
		int result = sortOrder() - o.sortOrder();
		return result == 0 ? compare(o) : result;
	}
	@Override
	public boolean equals(Object o) {
		// Equality means equal ranks and a payload compare of 0, so "abc" equals "ABC" under the
		// case-insensitive collator.
		return o instanceof ValueComparison? compareTo((ValueComparison)o) == 0 : false;
	}
	@Override
	public int hashCode() {
		// Hashing always throws, so these keys cannot serve as hash keys; ordered structures or
		// equals must be used.
		throw new UnsupportedOperationException();
	}

	public abstract Object getValue();
	protected abstract int sortOrder();
	protected abstract int compare(ValueComparison o);

	private static class NumberComparison extends ValueComparison {
		private final double value;
		NumberComparison(Number value) { this.value = value.doubleValue(); }

		@Override public Object getValue() { return value; }

		@Override protected int sortOrder() { return 1; }
		@Override protected int compare(ValueComparison o) { return Double.compare(value, ((NumberComparison)o).value); }
	}

	private static class StringComparison extends ValueComparison {
		/**
		 * Both collators are shared by every instance. IDENTICAL strength separates every
		 * difference, while SECONDARY ignores case but still separates accents.
		 */
		private static final Collator IDENTICAL_COLLATOR = Collator.getInstance(Locale.ROOT);
		private static final Collator INSENSITIVE_COLLATOR = Collator.getInstance(Locale.ROOT);
		static {
			IDENTICAL_COLLATOR.setStrength(Collator.IDENTICAL);
			INSENSITIVE_COLLATOR.setStrength(Collator.SECONDARY);
		}
		private final String value;
		private final Collator collator;
		StringComparison(String value, boolean caseSensitive) {
			this.value = value;
			this.collator = caseSensitive ? IDENTICAL_COLLATOR : INSENSITIVE_COLLATOR;
		}

		@Override public Object getValue() { return value; }

		@Override protected int sortOrder() { return 2; }
		@Override protected int compare(ValueComparison o) { return collator.compare(value, ((StringComparison)o).value); }
	}

	private static class BooleanComparison extends ValueComparison {
		private final boolean value;
		BooleanComparison(Boolean value) { this.value = value; }

		@Override public Object getValue() { return value; }

		@Override protected int sortOrder() { return 3; }
		@Override protected int compare(ValueComparison o) { return Boolean.compare(value, ((BooleanComparison)o).value); }
	}

	private static class ExceptionComparison extends ValueComparison {
		/**
		 * Holds the error's ordinal; an exception outside ValueException gets Integer.MAX_VALUE
		 * and sorts after every ValueException.
		 */
		private final int value;
		public ExceptionComparison(Exception value) {
			if (value instanceof ValueException) {
				this.value = ((ValueException)value).getOrdinal();
			} else {
				this.value = Integer.MAX_VALUE;
			}
		}

		@Override public Object getValue() { return null; }

		@Override protected int sortOrder() { return 4; }
		@Override protected int compare(ValueComparison o) { return Integer.compare(value, ((ExceptionComparison)o).value); }
	}

	private static class FixedOrderComparison extends ValueComparison {
		private final Object value;
		private final int order;
		FixedOrderComparison(Object value, int order) { this.value = value; this.order = order; }

		@Override public Object getValue() { return value; }

		@Override protected int sortOrder() { return order; }
		/**
		 * Payloads are never compared, so all values of one fixed rank tie: any two errors built
		 * by create are equal, as are any two objects of an unrecognized type.
		 */
		@Override protected int compare(ValueComparison o) { return 0; }
	}
}
