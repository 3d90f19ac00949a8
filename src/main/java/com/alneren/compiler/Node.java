/*
 * Defines the value node through which compiled expressions are evaluated. Each subclass answers
 * asNumber, asBoolean, asString and asObject, either from a stored constant or by calling a
 * supplier on demand. fromObject turns a raw Java value into the matching node. The asNumericNode,
 * asBooleanNode and asNonNullNode hooks let subclasses return a converted node; by default they
 * return the node itself.
 */
package com.alneren.compiler;

import com.alneren.ExcelDateTime;
import com.alneren.FileVariable;

import hudson.util.Secret;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Supplier;

import net.sf.json.JSON;

public abstract class Node {

   public static Node fromObject(Object value) {
      if (value instanceof String) {
         return new NodeString((String)value);
      }
      else if (value instanceof Number) {
         return new NodeNumeric((Number)value);
      }
      else if (value instanceof Boolean) {
         return new NodeBoolean((Boolean)value);
      }
      else if (value instanceof ValueException) {
         return new NodeError((ValueException)value);
      }
      else if (value instanceof JSON || value instanceof Secret) {
         return new NodeSpecial(value);
      }
      else if (value instanceof Supplier) {
         // Supplier values stay lazy, and get runs each time the node is read.
         return new NodeObjectOp(Supplier.class.cast(value)::get);
      }
      else if (value instanceof List) {
         return NodeArray.fromObjects((List<?>)value);
      }
      else if (value instanceof FileVariable) {
         return NodeFile.fromFileVariable((FileVariable)value);
      }
      else if (value == null) {
         return NodeNull.INSTANCE;
      }
      else {
         // Unsupported types become an error node instead of throwing here.
         return new NodeError(new ValueException.UnexpectedValueException());
      }
   }

   public boolean equalsLiteral(int rhs) {
      Node lhs = asNumericNode();
      // Only a NodeNumeric after conversion is compared. The op nodes keep the default
      // asNumericNode and so give false.
      return lhs instanceof NodeNumeric ? lhs.asInt() == rhs : false;
   }

   public int asInt() {
      return (int)asNumber();
   }

   public BigDecimal asBigDecimal() {
      // Goes through Double.toString, so 0.1 becomes 0.1 rather than the long binary expansion
      // that new BigDecimal(double) would give.
      return new BigDecimal(Double.toString(asNumber()));
   }

   public ExcelDateTime asDateTime() {
      try {
         return ExcelDateTime.fromDouble(asNumber(), 1000);
      }
      catch (IllegalArgumentException e) {
         throw new ValueException.InvalidNumberException();
      }
   }

   public Object asObjectOrException() {
      try {
         return asObject();
      }
      catch (Exception e) {
         return e;
      }
   }

   /**
    * Unlike NodeBoolean.asNumber, this rejects booleans. Text must parse as a number, and null
    * counts as 0.0.
    */
   public double asStrictNumber() {
      Object obj = asObject();
      if (obj == null) {
         return 0.0;
      }
      if (obj instanceof Number) {
         return ((Number)obj).doubleValue();
      }
      if (obj instanceof Boolean) {
         throw new ValueException.UnexpectedValueException();
      }
      Number number = ValueParser.parseNumeric(obj.toString());
      if (number == null) {
         throw new ValueException.UnexpectedValueException();
      }
      return number.doubleValue();
   }

   public Node asNumericNode() {
      return this;
   }

   public Node asBooleanNode() {
      return this;
   }

   public Node asNonNullNode() {
      return this;
   }

   public abstract double asNumber();

   public abstract boolean asBoolean();

   public abstract String asString();

   public abstract Object asObject();
}
