/*
 * Represents a rows-by-columns table of nodes stored row-major. Element nodes and raw Java values
 * are both held behind suppliers, so each side is built only when asked for. Factories build
 * tables from nodes, from nested lists, or by applying an operation cell by cell; fromNodes and
 * fromObjects return the lone node when the result has one cell. Scalar reads fail, so callers
 * reach cells through get, consume or asObjectArray.
 */
package com.alneren.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class NodeArray extends Node implements NodeArraySupplier {

   private final Supplier<List<Node>> nodes;
   private final Supplier<List<?>> values;
   private final int rows;
   private final int columns;

   public static NodeArray fromNode(Node node) {
      // File nodes and arrays hand over their own table; any other node is wrapped as a 1x1 array.
      if (node instanceof NodeArraySupplier) {
         return ((NodeArraySupplier)node).asNodeArray();
      }

      List<Node> nodes = Collections.singletonList(node);
      return new NodeArray(() -> nodes, valuesFromNodes(nodes, 1), 1, 1);
   }

   public static Node fromNodes(List<Node> nodes, int columns) {
      if (nodes.size() == 1) {
         return nodes.get(0);
      }

      // Integer division: the list is expected to hold whole rows of length columns.
      int rows = nodes.size() / columns;
      return new NodeArray(() -> nodes, valuesFromNodes(nodes, columns), rows, columns);
   }

   public static Node fromObjects(List<?> values) {
      int rows = values.size();
      // The width is the longest row. A non-list row counts as one cell, and an empty list gives
      // 0x0.
      int columns = values.stream().mapToInt(row -> (row instanceof List<?>) ? ((List<?>)row).size() : 1).
            max().orElse(0);

      if (rows == 1 && columns == 1) {
         return Node.fromObject(values.get(0));
      }
      return new NodeArray(nodesFromValues(values, columns), () -> values, rows, columns);
   }

   /**
    * Broadcasts an operation over array arguments. The result takes the largest row count and the
    * largest column count among them. Each cell calls opBuilder on a slice of scalar arguments,
    * then wraps the result with constructor.
    */
   public static <T> Node fromOpCall(Function<Node[], Supplier<T>> opBuilder, Node[] args,
         Function<Supplier<T>, Node> constructor) {
      int arrayRows = 0;
      int arrayColumns = 0;
      for (Node arg : args) {
         if (arg instanceof NodeArray) {
            arrayRows = Math.max(arrayRows, ((NodeArray)arg).rows);
            arrayColumns = Math.max(arrayColumns, ((NodeArray)arg).columns);
         }
      }

      int arraySize = arrayRows * arrayColumns;
      // With no array argument the size is zero, and the operation runs once on the original
      // arguments.
      if (arraySize == 0) {
         return constructor.apply(opBuilder.apply(args));
      }

      List<Node> opNodes = new ArrayList<>();
      for (int i = 0; i < arraySize; ++i) {
         int row = i / arrayColumns;
         int column = i % arrayColumns;
         Node[] argSlice = Stream.of(args).map(arg -> {
            if (!(arg instanceof NodeArray)) {
               return arg;
            }

            NodeArray arrayArg = (NodeArray)arg;
            if (arrayArg.size() == 1) {
               return arrayArg.get(0);
            }
            if (row < arrayArg.rows && column < arrayArg.columns) {
               return arrayArg.get(row, column);
            }
            // A single row repeats down every result row, and a single column repeats across every
            // result column. With a 2x1 and a 1x3 argument the result is 2x3, and cell (1,2) takes
            // (1,0) from the first and (0,2) from the second.
            if (arrayArg.rows == 1) {
               if (column < arrayArg.columns) {
                  return arrayArg.get(0, column);
               }
            }
            else if (arrayArg.columns == 1) {
               if (row < arrayArg.rows) {
                  return arrayArg.get(row, 0);
               }
            }

            // A cell outside an argument that cannot be repeated becomes a not-available error
            // rather than failing the whole call.
            return new NodeError(new ValueException.NotAvailableException());
         }).toArray(Node[]::new);

         opNodes.add(constructor.apply(opBuilder.apply(argSlice)));
      }

      // Cell results are joined using the broadcast width; a 1x1 outcome comes back as its lone
      // node.
      return fromNodes(opNodes, arrayColumns);
   }

   private NodeArray(Supplier<List<Node>> nodes, Supplier<List<?>> values, int rows, int columns) {
      this.nodes = nodes;
      this.values = values;
      this.rows = rows;
      this.columns = columns;
   }

   @Override
   public double asNumber() {
      throw new ValueException.UnexpectedValueException();
   }

   @Override
   public boolean asBoolean() {
      throw new ValueException.UnexpectedValueException();
   }

   @Override
   public String asString() {
      throw new ValueException.UnexpectedValueException();
   }

   @Override
   public Object asObject() {
      // A whole array cannot be one value, so reading it as an object reports a spill error.
      throw new ValueException.ArraySpillException();
   }

   public ObjectArray asObjectArray() {
      return ObjectArray.fromList(values.get());
   }

   @Override
   public NodeArray asNodeArray() {
      return this;
   }

   public int size() {
      return rows * columns;
   }

   public int rows() {
      return rows;
   }

   public int columns() {
      return columns;
   }

   public Node get(int index) {
      return nodes.get().get(index);
   }

   public Node get(int row, int column) {
      // Row-major: in a 2x3 table, (1,2) is index 1*3+2 = 5.
      return get(row * columns + column);
   }

   public static void consume(Node nodeArray, Consumer<Node> consumer) {
      if (nodeArray instanceof NodeArray) {
         ((NodeArray)nodeArray).nodes.get().forEach(consumer);
      }
      else {
         consumer.accept(nodeArray);
      }
   }

   /**
    * Builds the node list on the first call and keeps it in the captured list. Short rows and
    * scalar rows are padded with NodeNull to the full width, so [[1,2],[3]] with two columns
    * becomes 1, 2, 3, null.
    */
   private static Supplier<List<Node>> nodesFromValues(List<?> values, int columns) {
      List<Node> nodes = new ArrayList<>();

      return () -> {
         if (nodes.isEmpty()) {
            values.forEach(row -> {
               for (int i = 0; i < columns; ++i) {
                  if (row instanceof List<?>) {
                     if (i < ((List<?>)row).size()) {
                        nodes.add(Node.fromObject(((List<?>)row).get(i)));
                     }
                     else {
                        nodes.add(NodeNull.INSTANCE);
                     }
                  }
                  else {
                     if (i == 0) {
                        nodes.add(Node.fromObject(row));
                     }
                     else {
                        nodes.add(NodeNull.INSTANCE);
                     }
                  }
               }
            });
         }

         return nodes;
      };
   }

   /**
    * Not cached: each call reads every node again, keeping failures as exception objects through
    * asObjectOrException.
    */
   private static Supplier<List<?>> valuesFromNodes(List<Node> nodes, int columns) {
      if (columns == 1) {
         // One column gives a flat list of values rather than one-element rows.
         return () -> nodes.stream().map(Node::asObjectOrException).toList();
      }

      return () -> {
         List<Object> values = new ArrayList<>();
         List<Object> currentRow = null;

         for (int i = 0; i < nodes.size(); ++i) {
            if (i % columns == 0) {
               currentRow = new ArrayList<>();
            }

            currentRow.add(nodes.get(i).asObjectOrException());

            // A row is stored only once it is full, so a trailing partial row is not included.
            if ((i + 1) % columns == 0) {
               values.add(currentRow);
            }
         }

         return values;
      };
   }
}
