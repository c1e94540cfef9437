/*
 * Binds Java values to PreparedStatement parameters by JDBC type. Callers look up a setter with
 * getSetterBySqlType, then call doSet with the parameter index and the value. Each nested subclass
 * calls the typed PreparedStatement method for its type family and holds no state, so the shared
 * singletons can be reused. The recursiveSet flag decides null handling: when true, a null value
 * is bound as SQL NULL; otherwise the null goes down the typed branch as is.
 */
package com.sensorsdata.analytics.common.db.sql;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreparedStatementFieldSetter {
    private static final Logger logger = LoggerFactory.getLogger(PreparedStatementFieldSetter.class);
    public static final PreparedStatementFieldSetter INT_SETTER = new IntSetter();
    public static final PreparedStatementFieldSetter LONG_SETTER = new LongSetter();
    public static final PreparedStatementFieldSetter STRING_SETTER = new StringSetter();
    public static final PreparedStatementFieldSetter BYTES_SETTER = new BytesSetter();
    public static final PreparedStatementFieldSetter NULL_SETTER = new NullSetter();
    public static final PreparedStatementFieldSetter DATE_SETTER = new DateSetter();
    public static final PreparedStatementFieldSetter TIME_SETTER = new TimeSetter();
    /**
     * Keyed by java.sql.Types constants. A type with no entry, such as CHAR or DOUBLE, makes
     * getSetterBySqlType return null, so callers must handle a missing setter.
     */
    public static final Map<Integer, PreparedStatementFieldSetter> sqlTypeToFieldSetter;

    static {
        sqlTypeToFieldSetter = new HashMap<Integer, PreparedStatementFieldSetter>();
        // BIGINT, INTEGER, SMALLINT and NUMERIC share INT_SETTER, which picks setLong or setInt
        // from the runtime class of the value rather than from the column type.
        sqlTypeToFieldSetter.put(java.sql.Types.BIGINT, INT_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.INTEGER, INT_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.SMALLINT, INT_SETTER);

        sqlTypeToFieldSetter.put(java.sql.Types.NUMERIC, INT_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.VARCHAR, STRING_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.LONGNVARCHAR, STRING_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.LONGVARCHAR, STRING_SETTER);

        sqlTypeToFieldSetter.put(java.sql.Types.VARBINARY, BYTES_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.LONGVARBINARY, BYTES_SETTER);

        // Every time and timestamp type binds through setTimestamp, so its values must be
        // java.sql.Timestamp.
        sqlTypeToFieldSetter.put(java.sql.Types.TIME, TIME_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.TIMESTAMP, TIME_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.TIME_WITH_TIMEZONE, TIME_SETTER);
        sqlTypeToFieldSetter.put(java.sql.Types.TIMESTAMP_WITH_TIMEZONE, TIME_SETTER);

        sqlTypeToFieldSetter.put(java.sql.Types.DATE, DATE_SETTER);

        // Types.NULL always binds SQL NULL, whatever value is passed.
        sqlTypeToFieldSetter.put(java.sql.Types.NULL, NULL_SETTER);
    }

    public static PreparedStatementFieldSetter getSetterBySqlType(int sqlType) {
        return sqlTypeToFieldSetter.get(sqlType);
    }

    /**
     * Uses Types.NULL as the type hint for every null parameter.
     */
    private static void setNull(PreparedStatement stmt, int index) throws SQLException {
        stmt.setNull(index,  java.sql.Types.NULL);
    }

    // base implementation does nothing; subclasses set the value
    public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
            throws SQLException {
    }

    /**
     * Last resort for a value class the setter does not handle. It logs the index, the value and
     * the statement text at warn level, then lets the driver infer the type through setObject.
     */
    private static void setFallbackObject(PreparedStatement stmt, int index, Object value) throws SQLException {
        logger.warn("maybe an type-unmatched value got, index={}, value={}, stmt_sql={}",
                index, value, stmt.toString());
        stmt.setObject(index, value);
    }

    public static class IntSetter extends PreparedStatementFieldSetter {
        @Override
        public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
                throws SQLException {
            // A null with recursiveSet false is neither Long nor Integer, so it reaches the
            // fallback below and is bound through setObject with a warning.
            if (recursiveSet && null == ob) {
                setNull(stmt, index);
            } else {
                // For example, a Long 5000000000 goes through setLong, an Integer 7 through
                // setInt, and a String "7" falls back to setObject.
                if (ob instanceof Long) {
                    stmt.setLong(index, ((Long) ob).longValue());
                } else if (ob instanceof Integer) {
                    stmt.setInt(index, ((Integer) ob).intValue());
                } else {
                    setFallbackObject(stmt, index, ob);
                }
            }
        }
    }
    public static class LongSetter extends PreparedStatementFieldSetter {
        @Override
        public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
                throws SQLException {
            if (recursiveSet && null == ob) {
                setNull(stmt, index);
            } else {
                // Same dispatch as IntSetter: the value's class, not the setter's name, decides
                // between setLong and setInt.
                if (ob instanceof Long) {
                    stmt.setLong(index, ((Long) ob).longValue());
                } else if (ob instanceof Integer) {
                    stmt.setInt(index, ((Integer) ob).intValue());
                } else {
                    setFallbackObject(stmt, index, ob);
                }
            }
        }
    }
    public static class StringSetter extends PreparedStatementFieldSetter {
        @Override
        public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
                throws SQLException {
            if (recursiveSet && null == ob) {
                setNull(stmt, index);
            } else {
                // There is no fallback here: a non-String value throws ClassCastException, and a
                // null with recursiveSet false is passed to setString as null.
                stmt.setString(index, (String) ob);
            }
        }
    }
    public static class BytesSetter extends PreparedStatementFieldSetter {
        @Override
        public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
                throws SQLException {
            if (recursiveSet && null == ob) {
                setNull(stmt, index);
            } else {
                // Any value that is not a byte array fails the cast.
                stmt.setBytes(index, (byte[]) ob);
            }
        }
    }
    public static class NullSetter extends PreparedStatementFieldSetter {
        @Override
        public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
                throws SQLException {
            // Ignores both the value and recursiveSet.
            setNull(stmt, index);
        }
    }
    public static class DateSetter extends PreparedStatementFieldSetter {
        @Override
        public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
                throws SQLException {
            if (recursiveSet && null == ob) {
                setNull(stmt, index);
            } else {
                // Expects a java.sql.Date; a plain java.util.Date fails the cast.
                stmt.setDate(index, (Date) ob);
            }
        }
    }
    public static class TimeSetter extends PreparedStatementFieldSetter {
        @Override
        public void doSet(PreparedStatement stmt, int index, Object ob, boolean recursiveSet)
                throws SQLException {
            if (recursiveSet && null == ob) {
                setNull(stmt, index);
            } else {
                stmt.setTimestamp(index, (Timestamp) ob);
            }
        }
    }
}
