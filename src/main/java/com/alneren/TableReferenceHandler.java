/*
 * Callback contract for registering a reference to a table column, handing back a consumer that
 * receives a value supplier.
 */
package com.alneren;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface TableReferenceHandler
{
	void addTableReference(String tableName, String columnName, Consumer<Supplier<Object>> tableOutput);
}
