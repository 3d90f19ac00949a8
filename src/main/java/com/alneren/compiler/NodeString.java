/*
 * Holds a constant string and parses it into a number or boolean on demand through ValueCoercion.
 */
package com.alneren.compiler;

public class NodeString extends Node {

   private String value;

   public NodeString(String value) {
      this.value = value;
   }

   @Override
   public double asNumber() {
      return ValueCoercion.asNumber(value);
   }

   @Override
   public boolean asBoolean() {
      return ValueCoercion.asBoolean(value);
   }

   @Override
   public String asString() {
      return value;
   }

   @Override
   public Object asObject() {
      return value;
   }

   @Override
   public Node asNumericNode() {
      try {
         return new NodeNumeric(asNumber());
      }
      catch (ValueException ex) {
         // Text that cannot be parsed as a number becomes an error node here.
         return new NodeError(ex);
      }
   }

   @Override
   public Node asBooleanNode() {
      try {
         return new NodeBoolean(asBoolean());
      }
      catch (ValueException ex) {
         // Text that is not a boolean keeps the string node itself, unlike the numeric case, which
         // gives an error node.
         return this;
      }
   }
}
