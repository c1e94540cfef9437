/*
 * Checks that ListSerde reads back a list unchanged even when an item contains a comma, and reads
 * an empty stored string as no items.
 */
package com.sensorsdata.analytics.common.serde;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class ListSerdeTest {

    @Test
    public void serializedListReadsBackAsItsItems() {
        String stored = ListSerde.serialize(Arrays.asList("a", "b,c", "d"));
        assertArrayEquals(new String[] {"a", "b,c", "d"}, ListSerde.deserialize(stored));
        assertArrayEquals(new String[0], ListSerde.deserialize(""));
    }
}
