/*
 * Receives table rows one list at a time; closing does nothing unless an implementation overrides
 * it.
 */
package com.alneren;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface TableConsumer extends Closeable {

    public void accept(List<Object> row) throws IOException;

    @Override
    default void close() throws IOException {}
}
