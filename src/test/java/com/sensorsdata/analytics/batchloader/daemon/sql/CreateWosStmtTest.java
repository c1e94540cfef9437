/*
 * Checks CreateWosStmt on Kudu SHOW CREATE TABLE text and on broken statements. Each test builds a
 * statement from a string and calls parse first, then reads its getters. On success it checks the
 * table name, the column definitions, the primary key order, the partition clause and the table
 * properties. On failure parse returns false and the getters give the recorded syntax error
 * positions.
 */
package com.sensorsdata.analytics.batchloader.daemon.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Test;

public class CreateWosStmtTest {

    /** What SHOW CREATE TABLE prints for an event write table in Kudu. */
    static final String SHOW_CREATE_TABLE = "CREATE TABLE rawdata.event_wos_p1 (\n"
            + "  day INT NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION,\n"
            + "  sampling_group INT NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION,\n"
            + "  user_id BIGINT NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION,\n"
            + "  `time` TIMESTAMP NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION,\n"
            + "  _offset BIGINT NOT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION,\n"
            + "  event_id INT NULL ENCODING BIT_SHUFFLE COMPRESSION DEFAULT_COMPRESSION,\n"
            + "  distinct_id STRING NULL ENCODING DICT_ENCODING COMPRESSION DEFAULT_COMPRESSION,\n"
            + "  p_amount DECIMAL(10, 2) NULL ENCODING AUTO_ENCODING COMPRESSION LZ4,\n"
            + "  PRIMARY KEY (day, sampling_group, user_id, `time`, _offset)\n"
            + ")\n"
            + "PARTITION BY HASH (user_id) PARTITIONS 16\n"
            + "STORED AS KUDU\n"
            + "TBLPROPERTIES ('kudu.master_addresses'='localhost:7051', "
            + "'kudu.table_name'='impala::rawdata.event_wos_p1')";

    @Test
    public void parsesShowCreateTableOutput() throws Exception {
        // parse must run before any getter, because the getters return what parse collected.
        CreateWosStmt stmt = new CreateWosStmt(SHOW_CREATE_TABLE);
        assertTrue(stmt.parse());

        assertEquals("event_wos_p1", stmt.getTableName());
        // Each (name, definition) pair becomes one string, so a single list comparison checks
        // name, type, nullability, encoding and compression in column order.
        List<String> columns = stmt.getFields().stream()
                .map(f -> f.getLeft() + " " + f.getRight().getTypeName() + " " + f.getRight().getNullable() + " "
                        + f.getRight().getEncodingName() + " " + f.getRight().getCompressionName())
                .collect(Collectors.toList());
        // NOT NULL reads as false and NULL as true. DECIMAL(10, 2) comes back without its inner
        // space, and the backticks around time stay part of the column name.
        assertEquals(Arrays.asList(
                "day INT false BIT_SHUFFLE DEFAULT_COMPRESSION",
                "sampling_group INT false BIT_SHUFFLE DEFAULT_COMPRESSION",
                "user_id BIGINT false BIT_SHUFFLE DEFAULT_COMPRESSION",
                "`time` TIMESTAMP false BIT_SHUFFLE DEFAULT_COMPRESSION",
                "_offset BIGINT false BIT_SHUFFLE DEFAULT_COMPRESSION",
                "event_id INT true BIT_SHUFFLE DEFAULT_COMPRESSION",
                "distinct_id STRING true DICT_ENCODING DEFAULT_COMPRESSION",
                "p_amount DECIMAL(10,2) true AUTO_ENCODING LZ4"), columns);
        assertEquals(Arrays.asList("day", "sampling_group", "user_id", "`time`", "_offset"), stmt.getPrimaryKeys());
        // The partition clause comes back with every space and newline removed, so "PARTITION BY
        // HASH (user_id) PARTITIONS 16" becomes this string.
        assertEquals("PARTITIONBYHASH(user_id)PARTITIONS16", stmt.getPartitionStmt());
        // Properties come back in source order as key/value pairs with their quotes stripped.
        assertEquals(Arrays.asList(new ImmutablePair<>("kudu.master_addresses", "localhost:7051"),
                new ImmutablePair<>("kudu.table_name", "impala::rawdata.event_wos_p1")), stmt.getTblProperties());
    }

    @Test
    public void reportsSyntaxErrors() throws Exception {
        CreateWosStmt stmt = new CreateWosStmt("CREATE TABLE t (a INT NOT NULL,, PRIMARY KEY (a)) STORED AS KUDU");
        assertFalse(stmt.parse());
        // Lines count from 1 and columns from 0. The second comma is the 32nd character, so it is
        // reported at column 31.
        assertEquals(new ImmutablePair<>(1, 31), stmt.getSyntaxErrorPositions().get(0));

        // A character no token matches counts as an error too.
        stmt = new CreateWosStmt("CREATE TABLE t (a INT, PRIMARY KEY (a)) STORED AS KUDU @");
        assertFalse(stmt.parse());
        // The trailing @ is the 56th character of the statement, so its position is column 55.
        assertEquals(new ImmutablePair<>(1, 55), stmt.getSyntaxErrorPositions().get(0));
    }
}
