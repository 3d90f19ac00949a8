/*
 * Base for steps that hold a nested list of steps. The list is built from either a JSON array or a
 * ready list, and preRun is passed on to each child.
 */
package com.alneren.web;

import java.util.List;

/**
 * Collapsible container in the flow tree.
 */
public abstract class WebOpContainer extends WebOp {
	private static final long serialVersionUID = 9054236515312266197L;

	public final List<WebOp> ops;
	public final Boolean collapse;
	
	protected WebOpContainer(List<?> ops, Boolean collapse, String label) {
		super(label);
		this.ops = WebOp.toWebOpList(ops);
		// Only an explicit true is kept, so false and unset both become null and serialize the
		// same way for isEquivalent.
		this.collapse = Boolean.TRUE.equals(collapse) ? true : null;
	}
	
	@Override
	public boolean hasChildren() {
		return true;
	}
	
	@Override
	public List<WebOp> getChildren() {
		return ops;
	}
	
	@Override
	public void preRun() {
		ops.forEach(WebOp::preRun);
	}
}
