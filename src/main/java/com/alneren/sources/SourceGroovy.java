/*
 * Runs a user Groovy script as a sheet source and stores what it returns. accept builds the import
 * helper from the script's dependencies, and read uses that helper and then closes it, so each
 * read needs an accept before it. The script runs only if it is approved, or in a preview when
 * adminTrusted was set at construction. An Iterator result becomes rows and a String result is
 * parsed as plain text. Two listeners request script approval when a project is created or its
 * configuration is posted.
 */
package com.alneren.sources;

import com.alneren.GroovySheetImports;
import com.alneren.GroovyUtils;
import com.alneren.RunContext;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.XmlFile;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.Project;
import hudson.model.Saveable;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.SaveableListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import jenkins.model.Jenkins;

import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

public class SourceGroovy extends Source.WithRawData {
	public static final String id = "groovy";
	public final String script;
	
	private final transient boolean adminTrusted;
	private transient GroovySheetImports imports;
	
    @DataBoundConstructor
	public SourceGroovy(String script) {
		// A null script is stored as empty, so the approval calls and parsing never receive null.
		this.script = script == null ? "" : script;
		this.adminTrusted = GroovyUtils.isScriptTrustedByAdmin(this.script);
	}
	
	@Override
	public void accept(TableManager table) {
		imports = new GroovySheetImports(table.getDependencies());
		imports.extractDependencies(script);
	}
	
	@Override
	public void read(TableManager table) throws Exception {
		// The approval check is skipped only for a preview whose script had adminTrusted set at
		// construction; every non-preview run needs approval.
		final boolean trustedAdminPreview = table.isPreview() && adminTrusted;
		if (!trustedAdminPreview && !GroovyUtils.isScriptApproved(script)) {
			throw new RuntimeException("The script is not yet approved for use");
		}
		
		try (GroovyUtils.GroovyBinding binding = new GroovyUtils.GroovyBinding(RunContext.getActiveListener())) {
			binding.addEnv(System.getenv());
			binding.addEnv(table.getVariables());
			binding.setPreview(table.isPreview());
			imports.addToBinding(binding);
			// E.g. a sheet named "Sales" runs as "Sales.groovy".
			final String scriptName = table.sheetName + ".groovy";
			final CompilerConfiguration configuration = imports.createCompilerConfiguration();
			final Object result = GroovyUtils.createShell(binding, configuration, shell -> {
				return shell.parse(script, scriptName).run();
			});
			if (result instanceof Iterator) {
				saveTableResult(((Iterator<?>)result), table);
			} else if (result instanceof String) {
				saveTextResult((String)result, table);
			} else {
				throw new RuntimeException("The script produced no output");
			}
		} finally {
			imports.close();
		}
	}
	
	@SuppressWarnings("unchecked") 
	private void saveTableResult(Iterator<?> result, TableManager table) throws Exception {
		while (result.hasNext()) {
			// Each element must be a List, or the cast throws ClassCastException.
			final List<Object> resultRow = (List<Object>)result.next();
			table.addRow(resultRow);
		}
	}
	
	private void saveTextResult(String result, TableManager table) throws Exception {
		try (InputStream stream = IOUtils.toInputStream(result, StandardCharsets.UTF_8)) {
			// The text is parsed as a UTF-8 txt input, with 0 passed as its size.
			convert(stream, 0L, table, "txt", "text/plain", StandardCharsets.UTF_8);
		}
	}
	
	@Extension
	public static class CreateListener extends ItemListener {
		@SuppressWarnings("rawtypes")
		@Override
		public void onCreated(Item item) {
			if (item instanceof Project) {
				final Project<?,?> project = (Project<?,?>)item;
				// Passes a predicate that accepts every source of the new project.
				GroovyUtils.requestScriptApproval(project, source -> true);
			}
		}
	}
	
	@Extension
	public static class ChangeListener extends SaveableListener {
		@Override
		public void onChange(@SuppressWarnings("rawtypes") Saveable item, XmlFile file) {
			if (item instanceof Project) {
				final StaplerRequest2 req = Stapler.getCurrentRequest2();
				// With no current request, project stays null and cannot equal item, so req is
				// never dereferenced on the next line.
				final Project<?,?> project = (req != null ? req.findAncestorObject(Project.class) : null);
				// Only a POST to config.xml for this same project triggers an approval request.
				if (project == item && req.getMethod().equals("POST") && req.getPathInfo().endsWith("/config.xml")) {
					final boolean isAdmin = Jenkins.get().hasPermission(Jenkins.ADMINISTER);
					// For a user without ADMINISTER the predicate accepts every source; for a user
					// with it, only sources that have adminTrusted set.
					GroovyUtils.requestScriptApproval(project, source -> !isAdmin || ((SourceGroovy)source).adminTrusted);
				}
			}
		}
	}
	
	@Extension
	public static class SourceDescriptor extends Descriptor<Source> {
      	public String getDisplayName() { return "Groovy Script"; }
	}
}
