/*
 * Defines a Thrift struct holding a row range (start_row, end_row) and an optional user_id, all
 * 64-bit integers, for rows that skip computation. Callers set fields through setters or
 * constructors, and each setter also flips a bit in a shared presence bitfield, since primitive
 * longs cannot be null. read and write pick a standard or tuple scheme by the protocol's scheme
 * class. The standard scheme checks that both range fields are present only after the whole struct
 * has been read. Java serialization goes through the compact protocol, so Thrift encoding is the
 * only persistent form.
 */
package com.sensorsdata.analytics.batchloader.parquet.index;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * 跳过计算的行范围
 *
 */
public class SkipRowRange implements Serializable, Cloneable, Comparable<SkipRowRange>, TBase<SkipRowRange, SkipRowRange._Fields> {
    /**
     * Struct name written by the standard scheme at the start of each struct.
     */
    private static final TStruct STRUCT_DESC = new TStruct("SkipRowRange");

    /**
     * Byte 10 is the Thrift i64 type code, and the short is the wire field id that the readers
     * switch on, so these ids must stay in step with the _Fields enum and the read cases.
     */
    private static final TField START_ROW_FIELD_DESC = new TField("start_row", (byte)10, (short)1);
    private static final TField END_ROW_FIELD_DESC = new TField("end_row", (byte)10, (short)2);
    private static final TField USER_ID_FIELD_DESC = new TField("user_id", (byte)10, (short)3);
    /**
     * Keyed by scheme class (standard or tuple), filled once in the static block and looked up on
     * every read and write.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes;

    /**
     * Public for direct access, but writing a field directly does not update the presence bits;
     * only the setters and the schemes do.
     */
    public long start_row;
    public long end_row;
    public long user_id;
    /**
     * Bit positions inside __isset_bitfield; the accessors below use the literal positions 0, 1
     * and 2, which must match these.
     */
    private static final int __START_ROW_ISSET_ID = 0;
    private static final int __END_ROW_ISSET_ID = 1;
    private static final int __USER_ID_ISSET_ID = 2;

    /**
     * Maps Thrift field ids and field names to the three fields, for generic access through
     * setFieldValue, getFieldValue and isSet.
     */
    public enum _Fields implements TFieldIdEnum {
        START_ROW((short) 1, "start_row"),
        END_ROW((short) 2, "end_row"),
        USER_ID((short) 3, "user_id");

        /**
         * Filled by the enum's static block, so findByName works once the enum class is
         * initialised; unknown names return null.
         */
        private static final Map<String, _Fields> byName = new HashMap();
        private final short _thriftId;
        private final String _fieldName;

        /**
         * Returns null for any id other than 1, 2 or 3, which lets callers treat unknown ids as
         * skippable.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch(fieldId) {
                case 1:
                    return START_ROW;
                case 2:
                    return END_ROW;
                case 3:
                    return USER_ID;
                default:
                    return null;
            }
        }

        /**
         * Strict variant for callers that treat an unknown id as a programming error rather than
         * data to skip.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            } else {
                return fields;
            }
        }

        public static _Fields findByName(String name) {
            return (_Fields)byName.get(name);
        }

        _Fields(short thriftId, String fieldName) {
            this._thriftId = thriftId;
            this._fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return this._thriftId;
        }

        public String getFieldName() {
            return this._fieldName;
        }

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }
    }

    /**
     * Presence flags: bit 0 is start_row, bit 1 is end_row and bit 2 is user_id, so a byte is wide
     * enough for all three.
     */
    private byte __isset_bitfield = 0;
    private static final _Fields optionals[];
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    static {
        schemes = new HashMap<>();
        schemes.put(StandardScheme.class, new SkipRowRangeStandardSchemeFactory());
        schemes.put(TupleScheme.class, new SkipRowRangeTupleSchemeFactory());
        // Only USER_ID is optional; the tuple scheme sends a one-bit set that flags whether it is
        // present.
        optionals = new _Fields[] {_Fields.USER_ID};
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap(_Fields.class);
        // Requirement byte 1 marks a required field and 2 an optional one; both range ends are
        // required, user_id is optional.
        tmpMap.put(SkipRowRange._Fields.START_ROW, new FieldMetaData("start_row", (byte) 1
                , new FieldValueMetaData((byte) 10)));
        tmpMap.put(SkipRowRange._Fields.END_ROW, new FieldMetaData("end_row", (byte) 1,
                new FieldValueMetaData((byte) 10)));
        tmpMap.put(SkipRowRange._Fields.USER_ID, new FieldMetaData("user_id", (byte) 2,
                new FieldValueMetaData((byte) 10)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers the metadata with Thrift's global per-class registry so generic tools can
        // inspect the struct.
        FieldMetaData.addStructMetaDataMap(SkipRowRange.class, metaDataMap);
    }

    public SkipRowRange() {
    }

    /**
     * Sets both required fields and their bits and leaves user_id unset, so this instance writes
     * without user_id.
     */
    public SkipRowRange(long start_row, long end_row) {
        this();
        this.start_row = start_row;
        this.setStart_rowIsSet(true);
        this.end_row = end_row;
        this.setEnd_rowIsSet(true);
    }

    /**
     * Copies the bitfield along with the values, so presence state is preserved exactly; deepCopy
     * relies on this.
     */
    public SkipRowRange(SkipRowRange other) {
        this.__isset_bitfield = other.__isset_bitfield;
        this.start_row = other.start_row;
        this.end_row = other.end_row;
        this.user_id = other.user_id;
    }

    public SkipRowRange deepCopy() {
        return new SkipRowRange(this);
    }

    /**
     * Clears each bit and also zeroes each value, so a cleared struct matches a new one.
     */
    public void clear() {
        this.setStart_rowIsSet(false);
        this.start_row = 0L;
        this.setEnd_rowIsSet(false);
        this.end_row = 0L;
        this.setUser_idIsSet(false);
        this.user_id = 0L;
    }

    public long getStart_row() {
        return this.start_row;
    }

    public SkipRowRange setStart_row(long start_row) {
        this.start_row = start_row;
        this.setStart_rowIsSet(true);
        return this;
    }

    /**
     * Clears only the presence bit; the old value stays in the field but is ignored by writers and
     * by the user_id checks in equals.
     */
    public void unsetStart_row() {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 0);
    }

    public boolean isSetStart_row() {
        return EncodingUtils.testBit(this.__isset_bitfield, 0);
    }

    public void setStart_rowIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0, value);
    }

    public long getEnd_row() {
        return this.end_row;
    }

    public SkipRowRange setEnd_row(long end_row) {
        this.end_row = end_row;
        this.setEnd_rowIsSet(true);
        return this;
    }

    public void unsetEnd_row() {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 1);
    }

    public boolean isSetEnd_row() {
        return EncodingUtils.testBit(this.__isset_bitfield, 1);
    }

    public void setEnd_rowIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 1, value);
    }

    public long getUser_id() {
        return this.user_id;
    }

    public SkipRowRange setUser_id(long user_id) {
        this.user_id = user_id;
        this.setUser_idIsSet(true);
        return this;
    }

    public void unsetUser_id() {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 2);
    }

    public boolean isSetUser_id() {
        return EncodingUtils.testBit(this.__isset_bitfield, 2);
    }

    public void setUser_idIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 2, value);
    }

    /**
     * A null value unsets the field; any other value must be a Long, otherwise the cast throws
     * ClassCastException.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch(field) {
            case START_ROW:
                if (value == null) {
                    this.unsetStart_row();
                } else {
                    this.setStart_row((Long)value);
                }
                break;
            case END_ROW:
                if (value == null) {
                    this.unsetEnd_row();
                } else {
                    this.setEnd_row((Long)value);
                }
                break;
            case USER_ID:
                if (value == null) {
                    this.unsetUser_id();
                } else {
                    this.setUser_id((Long)value);
                }
        }

    }

    /**
     * Returns the boxed current value even when the field is unset, for example 0 after clear().
     */
    public Object getFieldValue(_Fields field) {
        switch(field) {
            case START_ROW:
                return this.getStart_row();
            case END_ROW:
                return this.getEnd_row();
            case USER_ID:
                return this.getUser_id();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Rejects a null field with IllegalArgumentException instead of reaching the switch.
     */
    public boolean isSet(_Fields field) {
        if (field == null) {
            throw new IllegalArgumentException();
        } else {
            switch(field) {
                case START_ROW:
                    return this.isSetStart_row();
                case END_ROW:
                    return this.isSetEnd_row();
                case USER_ID:
                    return this.isSetUser_id();
                default:
                    throw new IllegalStateException();
            }
        }
    }

    public boolean equals(Object that) {
        return that == null ? false : (that instanceof SkipRowRange ? this.equals((SkipRowRange)that) : false);
    }

    /**
     * start_row and end_row are always compared by value whatever their bits, while user_id counts
     * as equal only when both sides leave it unset, or both set it to the same value.
     */
    public boolean equals(SkipRowRange that) {
        if (that == null) {
            return false;
        } else {
            boolean this_present_start_row = true;
            boolean that_present_start_row = true;
            if (this_present_start_row || that_present_start_row) {
                if (!this_present_start_row || !that_present_start_row) {
                    return false;
                }

                if (this.start_row != that.start_row) {
                    return false;
                }
            }

            boolean this_present_end_row = true;
            boolean that_present_end_row = true;
            if (this_present_end_row || that_present_end_row) {
                if (!this_present_end_row || !that_present_end_row) {
                    return false;
                }

                if (this.end_row != that.end_row) {
                    return false;
                }
            }

            boolean this_present_user_id = this.isSetUser_id();
            boolean that_present_user_id = that.isSetUser_id();
            if (this_present_user_id || that_present_user_id) {
                if (!this_present_user_id || !that_present_user_id) {
                    return false;
                }

                if (this.user_id != that.user_id) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Follows equals: for each field it adds a presence flag and then the value, and user_id is
     * added only when set, so equal structs get equal hashes.
     */
    public int hashCode() {
        List<Object> list = new ArrayList();
        boolean present_start_row = true;
        list.add(present_start_row);
        if (present_start_row) {
            list.add(this.start_row);
        }

        boolean present_end_row = true;
        list.add(present_end_row);
        if (present_end_row) {
            list.add(this.end_row);
        }

        boolean present_user_id = this.isSetUser_id();
        list.add(present_user_id);
        if (present_user_id) {
            list.add(this.user_id);
        }

        return list.hashCode();
    }

    /**
     * Orders by class name first, then field by field in id order: presence first (unset sorts
     * before set), then value. Example: (start 5, end 9) against (start 5, end 12) ties on
     * start_row and returns a negative value from end_row.
     */
    public int compareTo(SkipRowRange other) {
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        } else {
            int lastComparison = 0;
            lastComparison = Boolean.valueOf(this.isSetStart_row()).compareTo(other.isSetStart_row());
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.isSetStart_row()) {
                    lastComparison = TBaseHelper.compareTo(this.start_row, other.start_row);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = Boolean.valueOf(this.isSetEnd_row()).compareTo(other.isSetEnd_row());
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.isSetEnd_row()) {
                        lastComparison = TBaseHelper.compareTo(this.end_row, other.end_row);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = Boolean.valueOf(this.isSetUser_id()).compareTo(other.isSetUser_id());
                    if (lastComparison != 0) {
                        return lastComparison;
                    } else {
                        if (this.isSetUser_id()) {
                            lastComparison = TBaseHelper.compareTo(this.user_id, other.user_id);
                            if (lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        return 0;
                    }
                }
            }
        }
    }

    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Looks up the factory for the protocol's scheme and gets a new scheme object for each call;
     * the scheme does the actual field reading.
     */
    public void read(TProtocol iprot) throws TException {
        ((SchemeFactory)schemes.get(iprot.getScheme())).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        ((SchemeFactory)schemes.get(oprot.getScheme())).getScheme().write(oprot, this);
    }

    /**
     * Always prints both range ends and prints user_id only when its bit is set, for example
     * "SkipRowRange(start_row:5, end_row:9)".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("SkipRowRange(");
        boolean first = true;
        sb.append("start_row:");
        sb.append(this.start_row);
        first = false;
        if (!first) {
            sb.append(", ");
        }

        sb.append("end_row:");
        sb.append(this.end_row);
        first = false;
        if (this.isSetUser_id()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("user_id:");
            sb.append(this.user_id);
            first = false;
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Does no checks; the standard scheme enforces required fields itself after reading.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization writes the struct in Thrift compact form and wraps any TException in an
     * IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            this.write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException e) {
            throw new IOException(e);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Java deserialization does not run field initialisers, so presence bits are cleared
            // explicitly before the stream sets them.
            this.__isset_bitfield = 0;
            this.read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException e) {
            throw new IOException(e);
        }
    }

    private static class SkipRowRangeStandardSchemeFactory implements SchemeFactory {
        private SkipRowRangeStandardSchemeFactory() {
        }

        public SkipRowRangeStandardScheme getScheme() {
            return new SkipRowRangeStandardScheme();
        }
    }

    private static class SkipRowRangeStandardScheme extends StandardScheme<SkipRowRange> {
        private SkipRowRangeStandardScheme() {
        }

        /**
         * Reads fields until the STOP marker, dispatches on field id and skips unknown ids, so
         * data from a struct with extra fields still reads.
         */
        public void read(TProtocol iprot, SkipRowRange struct) throws TException {
            iprot.readStructBegin();

            while(true) {
                TField schemeField = iprot.readFieldBegin();
                // Type 0 is Thrift's STOP marker; required fields are checked only here, after
                // every field has been consumed.
                if (schemeField.type == 0) {
                    iprot.readStructEnd();
                    // A missing range end makes the read fail with TProtocolException, while a
                    // missing user_id is allowed.
                    if (!struct.isSetStart_row()) {
                        throw new TProtocolException("Required field 'start_row' was not found in serialized data! Struct: " + this.toString());
                    }

                    if (!struct.isSetEnd_row()) {
                        throw new TProtocolException("Required field 'end_row' was not found in serialized data! Struct: " + this.toString());
                    }

                    struct.validate();
                    return;
                }

                switch(schemeField.id) {
                    case 1:
                        // A known id that arrives with a type other than i64 is skipped, and its
                        // bit stays unset, so the required check below can still fail.
                        if (schemeField.type == 10) {
                            struct.start_row = iprot.readI64();
                            struct.setStart_rowIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2:
                        if (schemeField.type == 10) {
                            struct.end_row = iprot.readI64();
                            struct.setEnd_rowIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3:
                        if (schemeField.type == 10) {
                            struct.user_id = iprot.readI64();
                            struct.setUser_idIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }

                iprot.readFieldEnd();
            }
        }

        /**
         * start_row and end_row are always written, even if their bits are clear (then their
         * current values, such as 0, go out), and user_id is written only when set.
         */
        public void write(TProtocol oprot, SkipRowRange struct) throws TException {
            struct.validate();
            oprot.writeStructBegin(SkipRowRange.STRUCT_DESC);
            oprot.writeFieldBegin(SkipRowRange.START_ROW_FIELD_DESC);
            oprot.writeI64(struct.start_row);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(SkipRowRange.END_ROW_FIELD_DESC);
            oprot.writeI64(struct.end_row);
            oprot.writeFieldEnd();
            if (struct.isSetUser_id()) {
                oprot.writeFieldBegin(SkipRowRange.USER_ID_FIELD_DESC);
                oprot.writeI64(struct.user_id);
                oprot.writeFieldEnd();
            }

            // The STOP marker ends the field list, and the reader's loop exits on it.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    private static class SkipRowRangeTupleSchemeFactory implements SchemeFactory {
        private SkipRowRangeTupleSchemeFactory() {
        }

        public SkipRowRangeTupleScheme getScheme() {
            return new SkipRowRangeTupleScheme();
        }
    }

    private static class SkipRowRangeTupleScheme extends TupleScheme<SkipRowRange> {
        private SkipRowRangeTupleScheme() {
        }

        /**
         * Tuple encoding has no field headers: both range ends, then a one-bit set, then user_id
         * only if bit 0 is set, so reader and writer must keep this exact order.
         */
        public void write(TProtocol prot, SkipRowRange struct) throws TException {
            TTupleProtocol oprot = (TTupleProtocol)prot;
            oprot.writeI64(struct.start_row);
            oprot.writeI64(struct.end_row);
            BitSet optionals = new BitSet();
            if (struct.isSetUser_id()) {
                optionals.set(0);
            }

            oprot.writeBitSet(optionals, 1);
            if (struct.isSetUser_id()) {
                oprot.writeI64(struct.user_id);
            }

        }

        /**
         * Reads in the same fixed order as write and marks both range ends set without further
         * checks, because tuple data always carries them.
         */
        public void read(TProtocol prot, SkipRowRange struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol)prot;
            struct.start_row = iprot.readI64();
            struct.setStart_rowIsSet(true);
            struct.end_row = iprot.readI64();
            struct.setEnd_rowIsSet(true);
            BitSet incoming = iprot.readBitSet(1);
            // Bit 0 of the one-bit set stands for user_id, matching optionals.set(0) in write.
            if (incoming.get(0)) {
                struct.user_id = iprot.readI64();
                struct.setUser_idIsSet(true);
            }

        }
    }
}
