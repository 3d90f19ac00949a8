/*
 * Defines a configurable archive, a Jenkins describable with a display name, a filename
 * expression, an optional password credential id and a list of table references, and opens a whole
 * list of them for a run. The static open method gives each archive its own TableDependencyManager
 * and lets the subclass build an ArchiveManager that registers its references there. It then
 * resolves those references against the supplied tables. A failure is recorded on that archive's
 * entry in the JUnit report and the loop moves on. The returned Instances list closes every
 * manager it holds.
 */
package com.alneren.archives;

import com.alneren.JUnitReport;
import com.alneren.JsonHelper;
import com.alneren.ListUtils;
import com.alneren.PasswordUtils;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;

import hudson.Extension;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundSetter;

public abstract class Archive implements Describable<Archive> {

    public String name;
    public String filename;
    public String passwordId;

    /**
     * Table references; setRefsAsString parses the configured text form into this list.
     */
    public List<Object> refs;

    public Archive(String name, String filename, String passwordId, List<Object> refs) {
        this.name = name;
        this.filename = filename;
        this.passwordId = passwordId;
        this.refs = refs;
    }

    public static Archive fromJson(JSONObject json) {
        return JsonHelper.fromJson(json, Archive.class);
    }

    @DataBoundSetter
    public void setRefsAsString(String refsAsString) {
        this.refs = ListUtils.stringToList(refsAsString, false);
    }

    public String getRefsAsString() {
        return ListUtils.stringFromList(this.refs);
    }

    /**
     * Nothing is added to the report when the list is empty. An archive whose open or resolve
     * throws gets the error on its own testcase; if only resolve throws, its manager is already in
     * the result.
     */
    public static Instances open(List<Archive> archives, List<TableManager> tables, Map<String,String> variables, JUnitReport report) {
        Instances archiveRefs = new Instances();
        if (!archives.isEmpty()) {
            Map<Object,TableManager> tableMap = TableManager.createMap(tables);

            JUnitReport archiveReportRoot = report.createChild("Archives", "testsuite");
            for (Archive archive :  archives) {
                String archiveName = archive.getDescriptor().getDisplayName();
                JUnitReport archiveReport = archiveReportRoot.createChild(archiveName, "testcase");
                try {
                    TableDependencyManager dependencies = new TableDependencyManager();
                    // Open runs first because the manager registers its references with
                    // dependencies while it is built, and resolve can only match references that
                    // are already registered.
                    archiveRefs.add(archive.open(dependencies, variables, archiveReport));
                    dependencies.resolve(tableMap);
                }
                catch (Exception e) {
                    archiveReport.reportError(e);
                }
            }
        }
        return archiveRefs;
    }

    public abstract ArchiveManager open(TableDependencyManager dependencies, Map<String,String> variables, JUnitReport report) throws Exception;

    public static class Instances extends ArrayList<ArchiveManager> implements AutoCloseable {

        @Override
        public void close() {
            for (ArchiveManager archiveRef : this) {
                if (Thread.currentThread().isInterrupted())
                    archiveRef.report.setSkipped();
                archiveRef.close();
            }
        }
    }

    @Extension
    public static class ArchiveDescriptor extends Descriptor<Archive> {

        public ListBoxModel doFillPasswordIdItems() {
            return PasswordUtils.fillPasswordIdItems();
        }
    }
}
