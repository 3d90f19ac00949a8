package com.alneren.ai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Represents a Target table configuration, stored as a JSON file within a group folder.
 */
@ExportedBean
public class TargetFormat {

    /**
     * The file at ai-config/<group>/<name>.json under the Jenkins root; name and group are read
     * back from this path.
     */
    private final Path path;

    public TargetFormat(Path path) {
        this.path = path;
    }

    /**
     * Gets the target table, if it exists
     * @param name The name of the target table
     * @param group The group containing the target table
     * @return target format, or null if it doesn't exist
     */
    public static TargetFormat get(String name, String group) {
        // Scans every table file and returns null when none matches both name and group.
        return all().stream().filter( fmt -> fmt.matches( name, group ) ).findFirst().orElse( null );
    }

    /**
     * Sets the target table, creating it if necessary
     * @param name The name of the target table
     * @param group The group containing the target table
     * @param config The target table configuration JSON
     * @throws IOException if a write error occurs.
     */
    public static void set(String name, String group, String config) throws IOException {
        // Throws SecurityException when name or group would lead outside ai-config.
        Path path = getConfigPath( name, group );
        Path folder = path.getParent();
        if( folder != null )
            Files.createDirectories( folder );
        // config is parsed as a JSON object. An existing file is overwritten, and its "name" field
        // is always set to the fixed text "Target table"; the real name comes from the file name.
        JSONObject json = JSONObject.fromObject( config );
        json.put( "name", "Target table" );
        Files.writeString( path, json.toString( 0 ), StandardCharsets.UTF_8 );
    }

    /**
     * Deletes the target table if it exists
     * @param name The name of the target table
     * @param group The group containing the target table
     * @throws IOException if a write error occurs.
     */
    public static void delete(String name, String group) throws IOException {
        Path path = getConfigPath( name, group );
        Files.deleteIfExists( path );
    }

    /**
     * Gets all existing Target tables
     * @return Target table list
     */
    public static List<TargetFormat> all() {
        // Looks only one folder level deep: only .json files directly inside a group folder count.
        // An unreadable group is skipped, and an unreadable root gives an empty list.
        Path rootPath = getRootPath();
        try( DirectoryStream<Path> groupPaths = Files.newDirectoryStream( rootPath ) ) {
            List<TargetFormat> targets = new ArrayList<>();
            groupPaths.forEach( groupPath -> {
                if( Files.isDirectory( groupPath ) ) {
                    try( DirectoryStream<Path> targetPaths = Files.newDirectoryStream( groupPath ) ) {
                        targetPaths.forEach( targetPath -> {
                            if( !Files.isDirectory( targetPath ) && targetPath.toString().endsWith( ".json" ) )
                                targets.add( new TargetFormat( targetPath ) );
                        } );
                    } catch( IOException ignored ) { }
                }
            } );
            return targets;
        } catch( IOException e ) {
            return Collections.emptyList();
        }
    }

    /**
     * Gets the target table configuration file
     * @return configuration JSON
     * @throws IOException if a read error occurs
     */
    public String getConfig() throws IOException {
        return Files.readString( path, StandardCharsets.UTF_8 );
    }

    /**
     * Gets the name of the target table
     * @return the name
     */
    @Exported
    public String getName() {
        return FilenameUtils.getBaseName( path.toString() );
    }

    /**
     * Gets the group containing the target table
     * @return the group name
     */
    @Exported
    public String getGroup() {
        Path parent = path.getParent();
        return parent != null ? FilenameUtils.getName( parent.toString() ) : "";
    }

    /**
     * Gets the description for the target table
     * @return the description, or an empty string if it can't be read
     */
    @Exported
    public String getDescription() {
        try {
            // Any read or parse error yields an empty string instead of an exception.
            return JSONObject.fromObject( getConfig() ).optString( "description" );
        } catch( IOException | RuntimeException e ) {
            return "";
        }
    }

    private boolean matches(String name, String group) {
        return getName().equals( name ) && getGroup().equals( group );
    }

    private static Path getRootPath() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if( jenkins == null )
            return null;
        return jenkins.getRootDir().toPath().resolve( "ai-config" );
    }

    private static Path getConfigPath(String name, String group) {
        Path rootPath = getRootPath();
        // normalize() collapses "..", so the prefix check rejects paths that leave ai-config. For
        // example, group ".." with name "x" would land beside ai-config and is refused.
        Path path = rootPath.resolve( group ).resolve( name + ".json" ).normalize();
        if( !path.startsWith( rootPath ) )
            throw new SecurityException( "Invalid path: " + group + "/" + name );
        return path;
    }

}
