/*
 * Represents a blank value: asObject yields null, and the number, boolean and string views pass
 * that null through ValueCoercion.
 */
package com.alneren.compiler;

public class NodeNull extends Node {

   /**
    * The shared instance is the formula blank; ValueFunctions treats any other NodeNull instance
    * as SQL NULL.
    */
   public static final NodeNull INSTANCE = new NodeNull();

   @Override
   public double asNumber() {
      return ValueCoercion.asNumber(asObject());
   }

   @Override
   public boolean asBoolean() {
      return ValueCoercion.asBoolean(asObject());
   }

   @Override
   public String asString() {
      return ValueCoercion.asString(asObject());
   }

   @Override
   public Object asObject() {
      return null;
   }

   @Override
   public Node asNonNullNode() {
      return new NodeNonNull(this::asObject);
   }
}
