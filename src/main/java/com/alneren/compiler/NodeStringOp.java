/*
 * Wraps a lazily computed string. The supplier runs on every read; its result is returned as is
 * for text or object and coerced for numbers and booleans.
 */
package com.alneren.compiler;

import java.util.function.Supplier;

public class NodeStringOp extends Node {

   protected Supplier<String> supplier;

   public NodeStringOp(Supplier<String> supplier) {
      this.supplier = supplier;
   }

   @Override
   public double asNumber() {
      return ValueCoercion.asNumber(supplier.get());
   }

   @Override
   public boolean asBoolean() {
      return ValueCoercion.asBoolean(supplier.get());
   }

   @Override
   public String asString() {
      return supplier.get();
   }

   @Override
   public Object asObject() {
      return supplier.get();
   }
}
