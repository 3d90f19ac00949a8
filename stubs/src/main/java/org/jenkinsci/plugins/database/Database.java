// Stand-in for the database plugin's org.jenkinsci.plugins.database.Database: a configured database, giving a
// JDBC DataSource.
package org.jenkinsci.plugins.database;

import hudson.model.Describable;

import java.sql.SQLException;

import javax.sql.DataSource;

public abstract class Database implements Describable<Database> {
    public abstract DataSource getDataSource() throws SQLException;
}
