package com.alneren;

import com.alneren.compiler.ValueCoercion;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.function.Function;

public class DbUtils {
    private static long SQL_EPOCH = ExcelDateTime.fromDate(1970, 1, 1).getSerialNumber();

    /**
     * Create a database column value validator that checks the
     * compatibility of a value with the capabilities of the database column.
     *
     * @param columnMetadata the column metadata row from the result of a DatabaseMetaData.getColumns query
     * @return a function which tests whether a value can be inserted into a database column,
     *         or null if the column is auto-incremented or generated
     */
    public static Function<Object,Boolean> createColumnValidator(ResultSet columnMetadata) throws SQLException {
        Function<Object,Object> converter = createColumnConverter(columnMetadata);
        // Auto-increment and generated columns get no validator. The caller must skip them.
        if(converter == null) return null;

        int columnSize = columnMetadata.getInt("COLUMN_SIZE");
        switch(columnMetadata.getInt("DATA_TYPE")) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR: // LONGVARCHAR == TEXT for SQL Server
            case Types.LONGNVARCHAR: // LONGNVARCHAR == NVARCHAR(MAX) for SQL Server
            case Types.NCHAR:
            case Types.NVARCHAR:
                return (value) -> {
                    try {
                        String s = (String)converter.apply(value);
                        // The length is counted in Java chars against COLUMN_SIZE. Any conversion
                        // failure, including a null result, makes the value invalid.
                        if(s.length() <= columnSize) return true;
                    }
                    catch(Exception e) {
                        return false;
                    }
                    return false;
                };

            case Types.BINARY: // BINARY & VARBINARY treated like CHAR & VARCHAR
            case Types.VARBINARY:
            case Types.LONGVARBINARY: // LONGVARBINARY == IMAGE for SQL Server
                return (value) -> {
                    try {
                        byte[] a = (byte[])converter.apply(value);
                        // The length is counted in bytes after UTF-8 encoding, so "é" counts as 2.
                        if(a.length <= columnSize) return true;
                    }
                    catch(Exception e) {
                        return false;
                    }
                    return false;
                };

            case Types.DECIMAL:
            case Types.NUMERIC: {
                int decimalDigits = columnMetadata.getInt("DECIMAL_DIGITS");
                // For DECIMAL(10,2), 10 - 2 = 8 integer digits are allowed. Fractional digits are
                // not checked.
                int maxIntegerDigits = columnSize - decimalDigits;
                return (value) -> {
                    try {
                        // The absolute value keeps the sign from counting as a digit. For 12345.5,
                        // precision 6 minus scale 1 gives 5 integer digits. NaN or infinity throws
                        // and is rejected.
                        double n = Math.abs(((Number) converter.apply(value)).doubleValue());
                        BigDecimal decimal = new BigDecimal(n);
                        int integerDigits = decimal.precision() - decimal.scale();
                        if (integerDigits <= maxIntegerDigits) return true;
                    } catch (Exception e) {
                        return false;
                    }
                    return false;
                };
            }

            default:
                return (value) -> {
                    try {
                        converter.apply(value);
                        return true;
                    }
                    catch(Exception e) {
                        return false;
                    }
                };
        }
    }

    /**
     * Create a database column value converter
     *
     * @param columnMetadata the column metadata row from the result of a DatabaseMetaData.getColumns query
     * @return a function for conversion and validation of column values,
     *         or null if the column is auto-incremented or generated
     */
    public static Function<Object,Object> createColumnConverter(ResultSet columnMetadata) throws SQLException {
        // Only the exact string "YES" counts. "NO", empty or null means the column is writable.
        boolean isAutoIncrement = "YES".equals(columnMetadata.getString("IS_AUTOINCREMENT"));
        boolean isGenerated = "YES".equals(columnMetadata.getString("IS_GENERATEDCOLUMN"));
        if(isAutoIncrement || isGenerated) return null;

        switch(columnMetadata.getInt("DATA_TYPE")) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR: // LONGVARCHAR == TEXT for SQL Server
            case Types.LONGNVARCHAR: // LONGNVARCHAR == NVARCHAR(MAX) for SQL Server
            case Types.NCHAR:
            case Types.NVARCHAR:
                return (value) -> ValueCoercion.asOutputString(value);

            case Types.BINARY: // BINARY & VARBINARY treated like CHAR & VARCHAR
            case Types.VARBINARY:
            case Types.LONGVARBINARY: // LONGVARBINARY == IMAGE for SQL Server
                return (value) -> ValueCoercion.asOutputString(value).getBytes(StandardCharsets.UTF_8);

            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return (value) -> ValueCoercion.asNumber(value);

            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // The cast truncates toward zero, so 3.9 becomes 3.
                return (value) -> (long)ValueCoercion.asNumber(value);

            case Types.BIT:
            case Types.BOOLEAN:
                return (value) -> ValueCoercion.asBoolean(value);

            case Types.DATE:
                return (value) -> new Date(convertToSqlTime(value));
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return (value) -> new Time(convertToSqlTime(value));
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return (value) -> new Timestamp(convertToSqlTime(value));

            default:
                // Unlisted types pass through unchanged, so the default validator accepts them.
                return (value) -> value;
        }
    }

    private static long convertToSqlTime(Object value) {
        // The result is the offset from the serial number of 1970-01-01. Null maps to 0, the epoch
        // itself.
        return value == null ? 0 : ValueCoercion.asDateTime(value).getSerialNumber() - SQL_EPOCH;
    }
}
