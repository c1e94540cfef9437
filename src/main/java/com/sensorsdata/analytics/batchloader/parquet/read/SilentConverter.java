/*
 * Provides one shared Parquet converter that takes in a whole subtree and keeps nothing from it.
 * Asked for the child of any field, its group view returns the same instance, so nesting of any
 * depth resolves to this one object. Every start, end and add call is a no-op.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.PrimitiveConverter;

/**
 * Converter for the fields the flat readers do not keep (group fields): every value below it is
 * dropped.
 */
public class SilentConverter extends Converter {

    /**
     * The only instance. The private constructor keeps it that way, and the group view hands it
     * back for every field index.
     */
    public static final SilentConverter instance = new SilentConverter();

    private final GroupConverter groupConverter = new GroupConverter() {
        @Override
        public Converter getConverter(int fieldIndex) {
            return instance;
        }

        @Override
        public void start() {
        }

        @Override
        public void end() {
        }
    };

    private final PrimitiveConverter primitiveConverter = new PrimitiveConverter() {
        @Override
        public void addBinary(Binary value) {
        }

        @Override
        public void addBoolean(boolean value) {
        }

        @Override
        public void addDouble(double value) {
        }

        @Override
        public void addFloat(float value) {
        }

        @Override
        public void addInt(int value) {
        }

        @Override
        public void addLong(long value) {
        }
    };

    private SilentConverter() {
    }

    /**
     * It answers false here, but it still supplies both a group view and a primitive view, so the
     * same object can be returned for group children and primitive children alike.
     */
    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public GroupConverter asGroupConverter() {
        return groupConverter;
    }

    @Override
    public PrimitiveConverter asPrimitiveConverter() {
        return primitiveConverter;
    }
}
