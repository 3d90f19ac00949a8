package com.alneren;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface TableReferenceHandler
{
	void addTableReference(String id, String warehouse, Consumer<Supplier<Object>> jsonSupplierConsumer);
}
