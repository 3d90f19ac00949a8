/*
 * Carries one ValueException and rethrows that same instance from every conversion, so the error
 * passes through any expression that reads it.
 */
package com.alneren.compiler;

public class NodeError extends Node {

   private ValueException ex;

   public NodeError() {
      ex = new ValueException.UnexpectedValueException();
   }

   public NodeError(ValueException ex) {
      this.ex = ex;
   }

   @Override
   public double asNumber() {
      throw ex;
   }

   @Override
   public boolean asBoolean() {
      throw ex;
   }

   @Override
   public String asString() {
      throw ex;
   }

   @Override
   public Object asObject() {
      throw ex;
   }
}
