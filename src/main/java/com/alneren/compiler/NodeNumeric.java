/*
 * Holds a constant Number and converts it to boolean and text through ValueCoercion.
 */
package com.alneren.compiler;

public class NodeNumeric extends Node {

   protected Number value;

   public NodeNumeric(Number value) {
      this.value = value;
   }

   @Override
   public double asNumber() {
      return value.doubleValue();
   }

   @Override
   public boolean asBoolean() {
      return ValueCoercion.asBoolean(value);
   }

   @Override
   public String asString() {
      return ValueCoercion.asString(value);
   }

   @Override
   public Object asObject() {
      return value;
   }

   /**
    * Boolean contexts receive a real NodeBoolean carrying the coerced truth value.
    */
   @Override
   public Node asBooleanNode() {
      return new NodeBoolean(asBoolean());
   }
}
