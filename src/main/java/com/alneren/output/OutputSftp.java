/*
 * Uploads collected output content to a directory on a configured SFTP site once the output is
 * closed. open evaluates the path template and creates the content collectors straight away, but
 * nothing is sent until the returned AutoCloseable is closed. At that point the path is resolved,
 * report properties are recorded, write access is checked and each collector is written as its own
 * remote file over one shared channel. The nested descriptor fills the site drop-down with the
 * names of configured SFTP resources.
 */
package com.alneren.output;

import com.alneren.Configuration;
import com.alneren.JUnitReport;
import com.alneren.ListUtils;
import com.alneren.TableProgress;
import com.alneren.resources.Resource;
import com.alneren.resources.SftpResource;
import com.jcraft.jsch.ChannelSftp;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.Closeable;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OutputSftp extends Output {
	
	public static final String id = "sftp";
	
	public String site;
	public String path;
	public List<Object> refs;
	
	@DataBoundConstructor
	public OutputSftp(String site, String path, List<Object> refs, Boolean disabled) {
		super(disabled);
		
		this.site = site;
		this.path = path;
		this.refs = refs;
	}
	
	@DataBoundSetter
	public void setRefsAsString(String refsAsString) {
		// The parsed list is stored into refs, so this setter replaces any list given to the
		// constructor.
		refs = ListUtils.stringToList(refsAsString, false);
	}
	
	public String getRefsAsString() {
		return ListUtils.stringFromList(refs);
	}
	
	@Override
	public AutoCloseable open(final OutputDependencyManager dependencies, Map<String, ?> variables, JUnitReport report, TableProgress.Step progressStep) throws Exception {
		// Only the supplier is built here; get is called in close, after the content has been
		// produced.
		final Supplier<String> pathSupplier = evaluate("file path", path, dependencies, variables, false);
		
		final List<OutputCollector> contentList = OutputCollector.create(dependencies, refs, progressStep);
		
		return new AutoCloseable() {
			@Override
			public void close() throws Exception {
				try (Closeable timer = report.measureTimeElapsed()) {
					String path = pathSupplier.get();
					
					report.setProperty("Site", site);
					report.setProperty("Path", path);
					report.setProperty("Sheets", ListUtils.stringFromList(refs));
					
					SftpResource resource = Resource.get(site, SftpResource.class);
					
					// The access check runs before any channel is opened, so a read-only site
					// fails the whole output without creating any remote file.
					if (resource.getAccess() != Resource.Access.READWRITE) {
						throw new SecurityException(site + " is read-only");
					}
					
					String outputPath = resource.resolveDirectoryPath(path);
					
					ChannelSftp channel = resource.openChannel();
					try {
						contentList.forEach(content -> {
							try {
								// Each collector becomes one remote file in the resolved
								// directory, e.g. outputPath "/exports" and filename "sales.csv"
								// give "/exports/sales.csv".
								String filePath = outputPath + "/" + content.getFilename();
								
								try (OutputStream fileStream = channel.put(filePath)) {
									content.writeTo(fileStream);
								}
							} catch (Exception e) {
								// A failing file is reported and the loop moves on, so one bad
								// upload does not stop the rest and close does not throw for it.
								report.reportError(e);
							}
						});
					} finally {
						// The finally block hands the channel back to the resource whatever
						// happens inside the loop.
						resource.closeChannel(channel);
					}
				}
			}
		};
	}
	
	@Extension
	public static class OutputDescriptor extends Descriptor<Output> {
		
		@Override
		public String getDisplayName() {
			return "Upload to SFTP";
		}
		
		public ListBoxModel doFillSiteItems() {
			ListBoxModel items = new ListBoxModel();
			Configuration.get().getResourceNames(SftpResource.class).forEach(items::add);
			return items;
		}
	}
}
