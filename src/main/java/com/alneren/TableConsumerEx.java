/*
 * Receives table rows along with their row number; closing does nothing unless overridden.
 */
package com.alneren;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface TableConsumerEx extends Closeable {

    public void accept(List<Object> row, int rowNum) throws IOException;

    @Override
    default void close() throws IOException {}
}
