/*
 * Base for table operations; each op configures a TableManager when applied.
 */
package com.alneren.ops;

import com.alneren.TableManager;

import hudson.model.Describable;

import java.util.function.Consumer;

public abstract class Op implements Describable<Op>, Consumer<TableManager> {
}
