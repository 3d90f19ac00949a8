/*
 * Wraps a lazily computed number, calling the supplier again on each read.
 */
package com.alneren.compiler;

import java.util.function.Supplier;

public class NodeNumericOp extends Node {

   protected final Supplier<Number> supplier;
   public NodeNumericOp(Supplier<Number> supplier) {
      this.supplier = supplier;
   }

   @Override
   public double asNumber() {
      // The supplied Number is unboxed directly, so the supplier must not return null here.
      return supplier.get().doubleValue();
   }

   @Override
   public boolean asBoolean() {
      return ValueCoercion.asBoolean(supplier.get());
   }

   @Override
   public String asString() {
      return ValueCoercion.asString(supplier.get());
   }

   @Override
   public Object asObject() {
      return supplier.get();
   }
}
