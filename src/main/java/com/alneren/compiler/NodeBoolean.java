/*
 * Holds a constant boolean; its number and text forms come from ValueCoercion.
 */
package com.alneren.compiler;

public class NodeBoolean extends Node {

   private boolean value;

   public NodeBoolean(boolean value) {
      this.value = value;
   }

   @Override
   public double asNumber() {
      return ValueCoercion.asNumber(value);
   }

   @Override
   public boolean asBoolean() {
      return value;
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
    * Numeric contexts such as equalsLiteral see the converted number instead of the boolean.
    */
   @Override
   public Node asNumericNode() {
      return new NodeNumeric(asNumber());
   }
}
