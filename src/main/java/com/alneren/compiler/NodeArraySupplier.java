/*
 * Marks nodes that can present their contents as a NodeArray table.
 */
package com.alneren.compiler;

public interface NodeArraySupplier {
   NodeArray asNodeArray();
}
