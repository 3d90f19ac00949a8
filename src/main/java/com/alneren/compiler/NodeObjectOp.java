/*
 * Wraps a lazily computed value of any type, recomputing it on each read and coercing it on
 * request through ValueCoercion.
 */
package com.alneren.compiler;

import java.util.function.Supplier;

public class NodeObjectOp extends Node {

   protected Supplier<Object> supplier;

   public NodeObjectOp(Supplier<Object> supplier) {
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
      return ValueCoercion.asString(supplier.get());
   }

   @Override
   public Object asObject() {
      return supplier.get();
   }

   @Override
   public Node asNonNullNode() {
      // Only an exact NodeObjectOp is wrapped. Subclasses, NodeNonNull included, are returned as
      // they are, so their overrides stay in effect and wrapping never nests.
      return (getClass() == NodeObjectOp.class) ? new NodeNonNull(supplier) : this;
   }
}
