/*
 * Reports a null supplier result as 0.0, only through asObject; other conversions see the raw
 * result.
 */
package com.alneren.compiler;

import java.util.function.Supplier;

public class NodeNonNull extends NodeObjectOp {
   public NodeNonNull(Supplier<Object> supplier) {
      super(supplier);
   }

   @Override
   public Object asObject() {
      Object value = supplier.get();
      return value == null ? 0.0 : value;
   }
}
