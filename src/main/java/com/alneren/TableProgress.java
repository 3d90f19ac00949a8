/*
 * Publishes per-step progress of the active run as a Jenkins action under the URL name "progress",
 * exported through the remote API. Constructing it attaches it to the run from
 * RunContext.getActiveRun(), and close() detaches it, so it fits in try-with-resources around the
 * work. Callers add named steps and then give each one a Supplier that reports a percentage.
 * Stream counts bytes read from a file or stream against its size, and WithParts folds a series of
 * such suppliers into one overall figure. Each step's progress is read live from its supplier
 * whenever the API is queried.
 */
package com.alneren;

import hudson.model.Action;
import hudson.model.Api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.ProxyInputStream;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

@ExportedBean
public class TableProgress implements Action, AutoCloseable
{
	public enum State
	{
		PENDING,
		RUNNING,
		DONE,
		FAILED,
		SKIPPED,
	}

	public static interface Supplier
	{
		int getProgress();
	}

	/**
	 * Counts the bytes that pass through the wrapped stream, by read or skip, and reports them as
	 * a percentage of the expected size. The count is read under the same lock it is written with.
	 */
	public static class Stream extends ProxyInputStream implements Supplier
	{
		private final long streamSize;
		private long streamRead = 0;

		public Stream(final Path path) throws IOException
		{
			this(Files.newInputStream(path), Files.size(path));
		}

		public Stream(InputStream stream, long streamSize)
		{
			super(stream);
			// Clamped to at least 1 so that an empty stream divides by 1 rather than by zero.
			this.streamSize = Math.max(streamSize, 1);
		}

		@Override
		public synchronized int getProgress()
		{
			// Multiplies before dividing, in long arithmetic, so small fractions are not truncated
			// to zero. For example, 250 of 1000 bytes gives 25000 / 1000 = 25.
			return (int)(100 * streamRead / streamSize);
		}

		@Override
		protected synchronized void afterRead(final int n) throws IOException
		{
			// afterRead receives -1 at end of stream, which must not lower the count.
			if(n > 0)
				streamRead += n;
		}

		@Override
		public synchronized long skip(final long length) throws IOException
		{
			// Skipped bytes are counted here because skip does not pass through afterRead.
			long skip = super.skip(length);
			streamRead += skip;
			return skip;
		}
	}

	/**
	 * Combines partCount sequential parts into one percentage. Each addPart call marks the
	 * previous part complete, so parts must be added in order, and the current part counts only
	 * through its own supplier.
	 */
	public static class WithParts implements Supplier
	{
		private final int partCount;
		private Supplier partSupplier;
		private int partsCompleted;

		public WithParts(int partCount)
		{
			this.partCount = partCount;
		}

		public void addPart(Supplier partSupplier)
		{
			if(this.partSupplier != null)
				partsCompleted++;
			this.partSupplier = partSupplier;
		}

		@Override
		public int getProgress()
		{
			// Returns 0 before the first part is added; a partCount of 0 also returns 0 instead of
			// dividing by zero.
			if(partSupplier == null || partCount == 0)
				return 0;
			if(partsCompleted >= partCount)
				return 100;
			// With 4 parts, 2 completed and the current one at 50%, this gives (50 + 200) / 4 =
			// 62.
			return (partSupplier.getProgress() + partsCompleted * 100) / partCount;
		}
	}

	/**
	 * One row of the progress table: a fixed name, plus a state and a progress source that the
	 * running code updates. Until setSupplier is called, progress reads as 0 and units as an empty
	 * string.
	 */
	@ExportedBean
	public static class Step
	{
		private final String name;
		private Supplier supplier;
		private String units;
		private State state = State.PENDING;

		public Step(final String name)
		{
			this.name = name;
			this.supplier = Step::nullSupplier;
			this.units = "";
		}

		public void setSupplier(final Supplier supplier, final String units)
		{
			this.supplier = supplier;
			this.units = units;
		}

		public void setState(final State state)
		{
			this.state = state;
		}

		@Exported
		public String getName()
		{
			return name;
		}

		@Exported
		public int getProgress()
		{
			return supplier.getProgress();
		}

		@Exported
		public String getUnits()
		{
			return units;
		}

		@Exported
		public State getState()
		{
			return state;
		}

		/**
		 * Matches Supplier's single method so it can serve as the default supplier; the Integer
		 * result unboxes to int.
		 */
		private static Integer nullSupplier()
		{
			return 0;
		}
	}

	private List<Step> steps = new ArrayList<>();

	public TableProgress()
	{
		// Requires an active run in RunContext at construction, and the action shows on that run
		// at once.
		RunContext.getActiveRun().addAction(this);
	}

	@Override
	public void close()
	{
		// Looks up the active run again, so close must be called while the same run is still
		// active.
		RunContext.getActiveRun().removeAction(this);
	}

	public Step addStep(final String name)
	{
		Step step = new Step(name);
		steps.add(step);
		return step;
	}

	public Api getApi()
	{
		return new Api(this);
	}

	@Override
	public String getIconFileName()
	{
		// A null icon keeps the action out of the run's side panel, while it stays reachable under
		// its URL name.
		return null;
	}

	@Override
	public String getDisplayName()
	{
		return null;
	}

	@Override
	public String getUrlName()
	{
		return "progress";
	}

	@Exported
	public synchronized List<Step> getSteps()
	{
		return steps;
	}
}
