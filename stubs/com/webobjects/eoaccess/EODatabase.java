// Stand-in helper of the EOF stand-in (com.webobjects.eoaccess), which EOEditingContext hands its
// reads and writes to: one JDBC connection to the H2 database named by the setting PBMDatabaseURL, or
// else by the model's connection dictionary; the model's tables are created when missing. Rows are
// dictionaries of column names and values.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSProperties;
import com.webobjects.foundation.NSTimestamp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EODatabase {
    private Connection _connection;

    public EODatabase() {
        NSDictionary connectionDictionary = (NSDictionary)EOClassDescription.model().objectForKey("connectionDictionary");
        String url = NSProperties.getProperty("PBMDatabaseURL", (String)connectionDictionary.objectForKey("URL"));
        try {
            _connection = DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new EOGeneralAdaptorException(e.getMessage());
        }
        _createTablesWhenMissing();
    }

    // one sequence numbers the rows of every table
    private void _createTablesWhenMissing() {
        _execute("CREATE SEQUENCE IF NOT EXISTS \"EO_PK\"", new NSArray());
        for (Object name : ((NSDictionary)EOClassDescription.model().objectForKey("entities")).keySet()) {
            EOClassDescription entity = EOClassDescription.classDescriptionForEntityName((String)name);
            StringBuilder columns = new StringBuilder(_quoted(primaryKey(entity)) + " BIGINT PRIMARY KEY");
            for (Object attribute : entity.attributes().keySet()) {
                if (!attribute.equals(primaryKey(entity))) {
                    columns.append(", " + _quoted(attribute) + " " + entity.attributes().objectForKey(attribute));
                }
            }
            NSMutableArray foreignKeys = new NSMutableArray();
            for (Object key : entity.relationships().keySet()) {
                String joinTable = (String)entity.relationship((String)key).objectForKey("joinTable");
                if (!entity.isToMany((String)key)) {
                    foreignKeys.addObject(primaryKey(entity.destination((String)key)));
                    columns.append(", " + _quoted(foreignKeys.lastObject()) + " BIGINT");
                } else if (joinTable != null) {
                    _execute("CREATE TABLE IF NOT EXISTS " + _quoted(joinTable) + " (" + _quoted(primaryKey(entity)) + " BIGINT, "
                        + _quoted(primaryKey(entity.destination((String)key))) + " BIGINT)", new NSArray());
                }
            }
            _execute("CREATE TABLE IF NOT EXISTS " + _quoted(name) + " (" + columns + ")", new NSArray());
            // the rows of a to-many are found by their foreign key
            for (Object foreignKey : foreignKeys) {
                _execute("CREATE INDEX IF NOT EXISTS " + _quoted(name + "_" + foreignKey) + " ON " + _quoted(name) + " (" + _quoted(foreignKey) + ")", new NSArray());
            }
        }
        try {
            _connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new EOGeneralAdaptorException(e.getMessage());
        }
    }

    // the primary key column of an entity, which is also the foreign key column of a to-one to it
    public static String primaryKey(EOClassDescription entity) {
        return "id_" + entity.entityName();
    }

    public NSArray rows(EOClassDescription entity, EOQualifier qualifier) {
        NSMutableArray values = new NSMutableArray();
        String where = qualifier == null ? "" : " WHERE " + qualifier.sqlString(values);
        return _execute("SELECT * FROM " + _quoted(entity.entityName()) + where, values);
    }

    public NSDictionary rowWithPrimaryKey(EOClassDescription entity, Object primaryKey) {
        NSArray rows = rows(entity, new EOKeyValueQualifier(primaryKey(entity), EOQualifier.QualifierOperatorEqual, primaryKey));
        return rows.count() == 0 ? null : (NSDictionary)rows.objectAtIndex(0);
    }

    // the rows of a to-many relationship: through its join table, or by their foreign key
    public NSArray rowsForRelationship(EOClassDescription entity, String key, Object primaryKey) {
        EOClassDescription destination = entity.destination(key);
        String joinTable = (String)entity.relationship(key).objectForKey("joinTable");
        if (joinTable == null) {
            return rows(destination, new EOKeyValueQualifier(primaryKey(entity), EOQualifier.QualifierOperatorEqual, primaryKey));
        }
        String destinationKey = _quoted(primaryKey(destination));
        return _execute("SELECT d.* FROM " + _quoted(destination.entityName()) + " d JOIN " + _quoted(joinTable) + " j ON d." + destinationKey
            + " = j." + destinationKey + " WHERE j." + _quoted(primaryKey(entity)) + " = ?", new NSArray(primaryKey));
    }

    public Object nextPrimaryKey() {
        NSDictionary row = (NSDictionary)_execute("SELECT NEXT VALUE FOR \"EO_PK\" AS \"key\"", new NSArray()).objectAtIndex(0);
        return row.objectForKey("key");
    }

    public void insertRow(EOClassDescription entity, NSDictionary row) {
        StringBuilder columns = new StringBuilder(), marks = new StringBuilder();
        for (Object column : row.keySet()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(_quoted(column));
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        _execute("INSERT INTO " + _quoted(entity.entityName()) + " (" + columns + ") VALUES (" + marks + ")", row.allValues());
    }

    public void updateRow(EOClassDescription entity, NSDictionary row) {
        StringBuilder columns = new StringBuilder();
        for (Object column : row.keySet()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(_quoted(column) + " = ?");
        }
        NSMutableArray values = new NSMutableArray(row.allValues());
        values.addObject(row.objectForKey(primaryKey(entity)));
        _execute("UPDATE " + _quoted(entity.entityName()) + " SET " + columns + " WHERE " + _quoted(primaryKey(entity)) + " = ?", values);
    }

    // the row and the join rows of either side
    public void deleteRow(EOClassDescription entity, Object primaryKey) {
        _execute("DELETE FROM " + _quoted(entity.entityName()) + " WHERE " + _quoted(primaryKey(entity)) + " = ?", new NSArray(primaryKey));
        for (Object name : ((NSDictionary)EOClassDescription.model().objectForKey("entities")).keySet()) {
            EOClassDescription source = EOClassDescription.classDescriptionForEntityName((String)name);
            for (Object key : source.relationships().keySet()) {
                String joinTable = (String)source.relationship((String)key).objectForKey("joinTable");
                if (joinTable != null && (source == entity || source.destination((String)key) == entity)) {
                    _execute("DELETE FROM " + _quoted(joinTable) + " WHERE " + _quoted(primaryKey(entity)) + " = ?", new NSArray(primaryKey));
                }
            }
        }
    }

    public void setJoinRows(EOClassDescription entity, String key, Object primaryKey, NSArray destinationKeys) {
        String joinTable = _quoted(entity.relationship(key).objectForKey("joinTable"));
        _execute("DELETE FROM " + joinTable + " WHERE " + _quoted(primaryKey(entity)) + " = ?", new NSArray(primaryKey));
        for (Object destinationKey : destinationKeys) {
            NSMutableArray values = new NSMutableArray();
            values.addObject(primaryKey);
            values.addObject(destinationKey);
            _execute("INSERT INTO " + joinTable + " VALUES (?, ?)", values);
        }
    }

    public void commit() {
        try {
            _connection.commit();
        } catch (SQLException e) {
            throw new EOGeneralAdaptorException(e.getMessage());
        }
    }

    public void rollback() {
        try {
            _connection.rollback();
        } catch (SQLException e) {
            throw new EOGeneralAdaptorException(e.getMessage());
        }
    }

    private static String _quoted(Object identifier) {
        return "\"" + identifier + "\"";
    }

    // runs one statement with its values; answers the rows of a query, null otherwise
    private NSArray _execute(String sql, NSArray values) {
        try (PreparedStatement statement = _connection.prepareStatement(sql)) {
            for (int i = 0; i < values.count(); i++) {
                Object value = values.objectAtIndex(i);
                statement.setObject(i + 1, value instanceof NSData ? ((NSData)value).bytes() : value);
            }
            if (!statement.execute()) {
                return null;
            }
            NSMutableArray rows = new NSMutableArray();
            ResultSet resultSet = statement.getResultSet();
            while (resultSet.next()) {
                NSMutableDictionary row = new NSMutableDictionary();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    Object value = resultSet.getObject(i);
                    if (value instanceof Timestamp) {
                        value = new NSTimestamp(((Timestamp)value).getTime());
                    } else if (value instanceof byte[]) {
                        value = new NSData((byte[])value);
                    }
                    row.put(resultSet.getMetaData().getColumnLabel(i), value);
                }
                rows.addObject(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new EOGeneralAdaptorException(e.getMessage());
        }
    }
}
