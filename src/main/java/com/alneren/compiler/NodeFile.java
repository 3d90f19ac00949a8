/*
 * Gives CSV file variables table access; files of other content types stay opaque NodeSpecial
 * values.
 */
package com.alneren.compiler;

import com.alneren.FileVariable;

public class NodeFile extends NodeSpecial implements NodeArraySupplier {

   public static Node fromFileVariable(FileVariable value) {
      if (value.getContentType().equals("text/csv")) {
         return new NodeFile(value);
      }

      return new NodeSpecial(value);
   }

   private NodeFile(FileVariable value) {
      super(value);
   }

   @Override
   public NodeArray asNodeArray() {
      FileVariable file = (FileVariable)asObject();
      // The table is kept in the file's cache under NodeArray.class. A load failure becomes an
      // error node, which fromNode wraps as a 1x1 array.
      return file.cache(NodeArray.class, () -> NodeArray.fromNode(loadTable(file)));
   }

   private static Node loadTable(FileVariable file) {
      try {
         return NodeArray.fromObjects(file.asObjectArray());
      }
      catch (RuntimeException e) {
         return new NodeError();
      }
   }
}
