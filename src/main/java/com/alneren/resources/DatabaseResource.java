/*
 * Holds a named Database and converts it to and from a JSON config. getConfig writes the name and
 * the database, which JsonHelper serializes and which is tagged with an "id" holding the class's
 * simple name. The JSONObject constructor reads the name and rebuilds the database through
 * JsonHelper.
 */
package com.alneren.resources;

import com.alneren.JsonHelper;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.Secret;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.database.Database;
import org.jenkinsci.plugins.database.GenericDatabase;
import org.kohsuke.stapler.DataBoundConstructor;

public class DatabaseResource extends Resource {
    public String name;
    public Database database;

    /**
     * Creates an empty resource with a blank name and no database.
     */
    public DatabaseResource() {
        this.name = "";
        this.database = null;
    }

    /**
     * Expects "name" and a "database" object in the form that getConfig produces.
     */
    public DatabaseResource(JSONObject config) {
        this.name = config.getString("name");
        this.database = fromJson(config.getJSONObject("database"));
    }

    @DataBoundConstructor
    public DatabaseResource(String name, Database database) {
        this.name = name;
        this.database = database;
    }

    @Override
    public String getName() {
        return name;
    }

    public Database getDatabase() {
        return database;
    }

    @Override
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        config.put("name", name);
        config.put("database", toJson(database));
        return config;
    }

    private static JSONObject toJson(Database db) {
        // A null database is replaced by a blank GenericDatabase, so the config always carries a
        // database object.
        if (db == null)
            db = new GenericDatabase("", "", "", Secret.fromString(""));
        JSONObject json = JsonHelper.toJson(db);
        // The simple class name is added after serialization, for example "GenericDatabase".
        json.put("id", db.getClass().getSimpleName());
        return json;
    }

    private static Database fromJson(JSONObject json) {
        return JsonHelper.fromJson(json, Database.class);
    }

    /**
     * Registered as an extension, so this resource type appears as "Database".
     */
    @Extension
    public static class ResourceDescriptor extends Descriptor<Resource> {

        @Override
        public String getDisplayName() {
            return "Database";
        }

    }
}
