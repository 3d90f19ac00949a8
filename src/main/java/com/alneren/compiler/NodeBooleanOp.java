/*
 * Wraps a lazily computed boolean. The supplier runs again on every read with no caching, and
 * number and text forms are coerced from each fresh result.
 */
package com.alneren.compiler;

import java.util.function.Supplier;

public class NodeBooleanOp extends Node {

   protected Supplier<Boolean> supplier;

   public NodeBooleanOp(Supplier<Boolean> supplier) {
      this.supplier = supplier;
   }

   @Override
   public double asNumber() {
      return ValueCoercion.asNumber(supplier.get());
   }

   @Override
   public boolean asBoolean() {
      return supplier.get();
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
