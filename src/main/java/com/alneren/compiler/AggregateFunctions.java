/*
 * Implements aggregates (sum, product, average, min, max, several counts, sample standard
 * deviation, concatenation and text join) as accumulators that take values one at a time and then
 * give a single result. Three private bases decide which inputs are used. The numeric base folds
 * only Number values and rethrows error values. The string base turns every non-error value into
 * text. The counting base tests each value with isCountable. Callers that must not throw use
 * addNoThrow and resultNoThrow, which turn a failure into an error accumulator or into an
 * exception returned as a value.
 */
package com.alneren.compiler;

import java.util.function.Predicate;

public class AggregateFunctions {

   /**
    * Base contract: add feeds one value and result reads the aggregate. isNull reports false
    * unless a subclass tracks whether it is empty.
    */
   public abstract static class Accumulator {
      public abstract void add(Object value);
      public abstract Object result();
      public boolean isNull() { return false; }

      /**
       * Returns the accumulator to keep using, so callers must reassign, as in acc =
       * acc.addNoThrow(v). After a failure, the returned ErrorAccumulator absorbs all later input
       * and keeps the first error.
       */
      public Accumulator addNoThrow(Object value) {
         try {
            add(value);
            return this;
         }
         catch (ValueException ex) {
            return new ErrorAccumulator(ex);
         }
      }

      /**
       * Hands back the exception itself instead of throwing it, so an error becomes an ordinary
       * result value.
       */
      public Object resultNoThrow() {
         try {
            return result();
         }
         catch (ValueException ex) {
            return ex;
         }
      }
   }

   public static class Sum extends NumericAccumulator {
      private double sum = 0;

      @Override
      void aggregate(double value) {
         sum += value;
      }

      @Override
      public Object result() {
         return sum;
      }
   }

   public static class Product extends NumericAccumulator {
      private double product = 1.0;

      @Override
      void aggregate(double value) {
         product = product * value;
      }

      @Override
      public Object result() {
         // An empty product reports 0.0, not the neutral 1.0 held in the field.
         return count == 0 ? 0.0 : product;
      }
   }

   public static class Average extends NumericAccumulator {
      private double sum = 0.0;

      @Override
      void aggregate(double value) {
         sum += value;
      }

      @Override
      public Object result() {
         // With no numeric input the mean is undefined, so it fails as a division by zero instead
         // of returning NaN.
         if (count == 0) {
            throw new ValueException.DivByZeroException();
         }
         return sum / count;
      }
   }

   public static class Min extends NumericAccumulator {
      private double min = Double.POSITIVE_INFINITY;

      @Override
      void aggregate(double value) {
         min = Math.min(min, value);
      }

      @Override
      public Object result() {
        // With no numbers, min would still be positive infinity, so 0.0 is reported instead. Max
        // does the same with negative infinity.
        return count == 0 ? 0.0 : min;
      }
   }

   public static class Max extends NumericAccumulator {
      private double max = Double.NEGATIVE_INFINITY;

      @Override
      void aggregate(double value) {
         max = Math.max(max, value);
      }

      @Override
      public Object result() {
         return count == 0 ? 0.0 : max;
      }
   }

   public static class Count extends CountingAccumulator {
      @Override
      boolean isCountable(Object value) {
         // Counts numbers only; text, booleans, null and error values are skipped.
         return value instanceof Number;
      }

      @Override
      public Object result() {
         return count;
      }
   }

   public static class CountA extends CountingAccumulator {
      @Override
      boolean isCountable(Object value) {
         // Any non-null value counts, including error values passed in as ValueException objects.
         return value != null;
      }

      @Override
      public Object result() {
         return count;
      }
   }

   public static class CountAnything extends CountingAccumulator {
      @Override
      boolean isCountable(Object value) {
        // Null counts too, so the result is how many values were offered.
        return true;
      }

      @Override
      public Object result() {
         return count;
      }
   }

   public static class CountIf extends CountingAccumulator {
      private final Predicate<Object> predicate;

      public CountIf(Predicate<Object> predicate) {
         this.predicate = predicate;
      }

      @Override
      boolean isCountable(Object value) {
         // A predicate that throws a ValueException leaves the value uncounted instead of failing
         // the whole count.
         try {
            return predicate.test(value);
         }
         catch (ValueException ex) {
            return false;
         }
      }

      @Override
      public Object result() {
         return count;
      }
   }

   public static class Stdev extends NumericAccumulator {
      private double sum = 0;
      private double squareSum = 0;

      @Override
      void aggregate(double value) {
         sum += value;
         squareSum += value * value;
      }

      @Override
      public Object result() {
         // Sample deviation divides by count - 1, so fewer than two numbers cannot be used.
         if (count <= 1) {
            throw new ValueException.DivByZeroException();
         }

         // Sum of squared deviations from the mean, expanded from the running sums:

         double mean = sum / count;
         // Example for 2 and 4: sum 6, squareSum 20, mean 3, giving 20 - 36 + 18 = 2. Divided by 1
         // and rooted, the result is about 1.414.
         double squaredDifferences = squareSum - (2 * mean * sum) + (count * mean * mean);

         return Math.sqrt(squaredDifferences / (count - 1));
      }
   }

   public static class Concat extends StringAccumulator {
      @Override
      void aggregate(String value) {
         stringBuilder.append(value);
      }

      @Override
      public Object result() {
         return stringBuilder.toString();
      }
   }

   public static class TextJoin extends StringAccumulator {
      private final String separator;
      private final boolean skipEmptyText;
      private boolean firstItem = true;

      public TextJoin(String separator, boolean skipEmptyText) {
         this.separator = separator;
         this.skipEmptyText = skipEmptyText;
      }
      @Override
      void aggregate(String value) {
         // Skipped empties never reach the separator logic. With separator "," the values a,
         // empty, b give "a,b" when skipping and "a,,b" otherwise.
         if (skipEmptyText && value.isEmpty()) {
            return;
         }

         // firstItem stays true until the first kept value, so the output never starts with a
         // separator.
         if (firstItem) {
            firstItem = false;
         }
         else {
            stringBuilder.append(separator);
         }

         stringBuilder.append(value);
      }

      @Override
      public Object result() {
         return stringBuilder.toString();
      }
   }

   private abstract static class NumericAccumulator extends Accumulator
   {
      /**
       * Counts only the values that reached aggregate; Product, Average, Min, Max, Stdev and
       * isNull all branch on it.
       */
      protected int count = 0;

      @Override
      public boolean isNull() {
         return count == 0;
      }

      @Override
      public void add(Object value) {
         // Values that are neither numbers nor errors (text, booleans, null) are ignored, not
         // coerced.
         if (value instanceof Number) {
            aggregate(((Number)value).doubleValue());
            ++count;
         }
         else if (value instanceof ValueException) {
            throw (ValueException)value;
         }
      }

      abstract void aggregate(double value);
   }

   private abstract static class StringAccumulator extends Accumulator
   {
      protected final StringBuilder stringBuilder = new StringBuilder();
      /**
       * Stays true until the first add. A value that TextJoin skips as empty still clears it.
       */
      protected boolean isNull = true;

      @Override
      public boolean isNull() {
         return isNull;
      }

      @Override
      public void add(Object value) {
         // Errors are always propagated.

         if (value instanceof ValueException) {
            throw (ValueException)value;
         }

         aggregate(ValueCoercion.asString(value));
         isNull = false;
      }

      abstract void aggregate(String value);
   }

   private abstract static class CountingAccumulator extends Accumulator {

      protected int count = 0;

      @Override
      public void add(Object value) {
         // Nothing here throws on error values; whether they count is left to isCountable.
         if (isCountable(value)) {
            ++count;
         }
      }

      abstract boolean isCountable(Object value);
   }

   /**
    * Terminal state after a failure: every later add is ignored, and result returns the stored
    * exception without throwing.
    */
   private static class ErrorAccumulator extends Accumulator {
      private final ValueException ex;

      public ErrorAccumulator(ValueException ex) {
         this.ex = ex;
      }

      @Override
      public void add(Object value) {
      }

      @Override
      public Accumulator addNoThrow(Object value) {
         return this;
      }

      @Override
      public Object result() {
         return ex;
      }

      @Override
      public Object resultNoThrow() {
         return ex;
      }
   }
}
