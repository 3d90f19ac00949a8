/*
 * Infers an anchored regular expression from string samples. addSample splits each sample into
 * runs of digits, letters and other characters and merges each run into the part at the same
 * position, widening its lengths or literal sets; runs past the end become new parts, a leading
 * run of other characters may become an optional prefix, and any other mismatch sets a sticky
 * failed flag. build renders the parts in order, making prefixes optional and opening a nested
 * optional group at each suffix part.
 */
package com.alneren;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PatternBuilder {

	private enum Type {
		UNKNOWN, NUMERIC, TEXT, OTHER;

		public static Type fromCodePoint(int codePoint) {

			if (codePoint >= '0' && codePoint <= '9') {
				return NUMERIC;
			}

			if (Character.isAlphabetic(codePoint)) {
				return TEXT;
			}

			return OTHER;
		}
	}

	private static abstract class Part {

		private final Type type;
		private boolean prefix;
		private boolean suffix;

		public static Part create(Type type, String s) {
			switch (type) {
			case NUMERIC:
				return new NumericPart(s, type);

			case TEXT:
			case OTHER:
				return new LiteralPart(s, type);

			default:
				throw new IllegalArgumentException();
			}
		}

		protected Part(Type type) {
			this.type = type;
		}

		public boolean isOfType(Type type) {
			return this.type == type;
		}

		public void setPrefix() {
			prefix = true;
		}

		public boolean isPrefix() {
			return prefix;
		}

		public void setSuffix() {
			suffix = true;
		}

		public boolean isSuffix() {
			return suffix;
		}

		abstract void combine(String other);
	}

	public static class NumericPart extends Part {

		private int minLength;
		private int maxLength;

		public NumericPart(String content, Type type) {
			super(type);
			this.minLength = this.maxLength = content.length();
		}

		@Override
		public void combine(String other) {
			this.minLength = Math.min(this.minLength, other.length());
			this.maxLength = Math.max(this.maxLength, other.length());
		}

		@Override
		public String toString() {
			return buildRegex("\\d", true);
		}

		/**
		 * A fixed length is spelled out while that is at most three characters longer than one
		 * copy, else counted: with \d (two characters), length 2 gives \d\d but 3 gives \d{3}.
		 * With nomax the upper bound is dropped, so lengths 1 to 4 give \d+ and 2 to 4 give
		 * \d{2,}.
		 */
		protected String buildRegex(String range, boolean nomax) {

			if (minLength == maxLength) {
				if ((range.length() * minLength) <= (range.length() + 3)) {
					return range.repeat(minLength);
				} else {
					return String.format("%s{%d}", range, minLength);
				}

			} else if (nomax) {
				if (minLength == 1) {
					return range + "+";
				} else {
					return String.format("%s{%d,}", range, minLength);
				}
			} else {
				return String.format("%s{%d,%s}", range, minLength, maxLength);
			}
		}
	};

	public static class LiteralPart extends NumericPart {

		private final static Pattern UNSAFE_ALL = Pattern.compile("[()*<=>?\\[\\]{|}!$+.\\^\\\\]");
		private final static Pattern UNSAFE_RANGE = Pattern.compile("[\\[\\]\\^\\-\\\\]");

		/**
		 * Each set becomes null once it holds more than ten entries and stays null, which moves
		 * toString to its broader forms.
		 */
		private Set<String> values = new HashSet<>();
		private Set<Character> chars = new HashSet<>();
		private int minChar = Integer.MAX_VALUE;
		private int maxChar = 0;

		public LiteralPart(String content, Type type) {
			super(content, type);
			analyseContent(content);
		}

		@Override
		public void combine(String other) {
			super.combine(other);
			analyseContent(other);
		}

		@Override
		public String toString() {

			if (values != null && !values.isEmpty()) {

				String combo = values.stream().map(LiteralPart::escapeLiteral).collect(Collectors.joining("|"));

				if (values.size() == 1) {
					return combo;

				} else {
					return String.format("(%s)", combo);
				}
			}

			int charRange = maxChar - minChar + 1;

			// A class of the seen characters is used only when it leaves gaps in their span: a and
			// c span three codes and give [ac], whereas a, b and c fill the span and give [a-c].
			if (chars != null && !chars.isEmpty() && chars.size() < charRange) {

				String combo = chars.stream().map(String::valueOf).collect(Collectors.joining());
				return buildRegex(String.format("[%s]", escapeRange(combo)), false);

			} else {

				String range = String.format("[%c-%c]", minChar, maxChar);
				return buildRegex(range, false);
			}
		}

		private void analyseContent(String content) {

			if (values != null) {
				values.add(content);
				if (values.size() > 10) {
					values = null;
				}
			}

			for (int i = 0; i < content.length(); i++) {
				char c = content.charAt(i);
				minChar = Math.min(minChar, c);
				maxChar = Math.max(maxChar, c);
				if (chars != null) {
					chars.add(c);
				}
			}

			if (chars != null && chars.size() > 10) {
				chars = null;
			}
		}

		private static String escapeLiteral(String s) {
			return UNSAFE_ALL.matcher(s).replaceAll("\\\\$0");
		}

		private static String escapeRange(String s) {
			return UNSAFE_RANGE.matcher(s).replaceAll("\\\\$0");
		}
	};

	private final List<Part> parts = new ArrayList<>();
	/**
	 * Parts appended by the sample in progress; reset per sample to find where its new tail
	 * starts.
	 */
	private int newPartCount;
	private boolean firstSample = true;
	/**
	 * Once set, addSample ignores later samples; build does not check this flag.
	 */
	private boolean failed = false;

	public boolean hasFailed() {
		return failed;
	}

	/**
	 * Each suffix part opens a group whose )? is appended after the last part, so tails nest:
	 * parts A, B and C with B and C as suffixes give ^A(B(C)?)?$.
	 */
	public String build() {

		StringBuilder pattern = new StringBuilder();
		StringBuilder optionalSuffix = new StringBuilder();

		pattern.append('^');

		parts.forEach(part -> {

			String partString = part.toString();

			if (part.isPrefix()) {
				partString = makeOptional(partString);
			}
			if (part.isSuffix()) {
				pattern.append('(');
				optionalSuffix.append(")?");
			}

			pattern.append(partString);
		});

		pattern.append(optionalSuffix);
		pattern.append('$');
		return pattern.toString();
	}

	public void addSample(Object sampleObject) {

		if (failed) {
			return;
		}

		try {
			if (!(sampleObject instanceof String)) {
				throw new IllegalArgumentException();
			}

			String sample = sampleObject.toString();
			int partIndex = 0;
			String partContent = "";
			Type lastPartType = Type.UNKNOWN;

			newPartCount = 0;

			for (int i = 0; i < sample.length(); i++) {

				int codePoint = sample.codePointAt(i);
				Type partType = Type.fromCodePoint(codePoint);

				// On a class change the finished run is merged at partIndex; the first such call
				// carries the empty initial run and does nothing.
				if (lastPartType != partType) {

					partIndex = addPart(partIndex, lastPartType, partContent);

					lastPartType = partType;
					partContent = "";
				}

				partContent += Character.toString(codePoint);
			}

			partIndex = addPart(partIndex, lastPartType, partContent);

			// Appended runs form an optional tail from the first of them, except on the first
			// sample, whose parts are all new. Samples 12 then 12ab give ^\d\d(ab)?$.
			if (newPartCount > 0 && !firstSample) {
				parts.get(parts.size() - newPartCount).setSuffix();
			}

			// A sample that ends early makes every part from the first unused one optional.
			if (partIndex < parts.size()) {
				parts.get(partIndex).setSuffix();
			}

			firstSample = false;

		} catch (RuntimeException e) {
			failed = true;
		}
	}

	private int addPart(int partIndex, Type partType, String partContent) {

		if (partContent.isEmpty()) {

			return partIndex;

		} else if (partIndex >= parts.size()) {

			parts.add(Part.create(partType, partContent));
			newPartCount++;

			return partIndex + 1;

		} else {

			while (true) {

				Part part = parts.get(partIndex);

				if (part.isOfType(partType)) {

					part.combine(partContent);

					return partIndex + 1;

				} else if (partIndex == 0 && partType == Type.OTHER) {

					part = Part.create(partType, partContent);
					part.setPrefix();
					parts.add(partIndex, part);

					return partIndex + 1;

				} else if (partIndex == 0 && part.isOfType(Type.OTHER)) {

					part.setPrefix();
					partIndex++;

				} else {

					// Any other mismatch, such as letters where digits stood, is caught in
					// addSample and marks the builder failed.
					throw new IllegalArgumentException();
				}
			}
		}
	}

	/**
	 * A ? binds only to one character, group or class, so anything longer is wrapped: ab becomes
	 * (ab)? while # becomes #?.
	 */
	private static String makeOptional(String regex) {

		if (regex.endsWith(")") || regex.endsWith("]") || regex.length() == 1) {
			return regex + "?";
		} else {
			return String.format("(%s)?", regex);
		}
	}
}
