/*
 * Holds four 64-bit integer fields as a Thrift struct, and keeps a one-byte bit set that records
 * which of them have been assigned. Setters, the value constructor and the copy constructor update
 * values and bits together. equals and hashCode look only at the values, while compareTo also
 * orders by the bits. read and write pick a scheme by the protocol's scheme class: the standard
 * scheme writes tagged fields and rejects input that lacks any of the four, and the tuple scheme
 * writes the four values bare in a fixed order. Java serialization goes through the compact
 * protocol, so it uses the same Thrift encoding.
 */
package com.sensorsdata.analytics.batchloader.parquet.index;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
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

@SuppressWarnings("all")
public class DataPageIndex implements Serializable, Cloneable, Comparable<DataPageIndex>, TBase<DataPageIndex, DataPageIndex._Fields> {
	private static final TStruct STRUCT_DESC = new TStruct("DataPageIndex");

	/**
	 * Type byte 10 is Thrift's I64 type code and the short is the wire field id; ids 1 to 4 here
	 * must match the _Fields constants and the cases in the standard reader's switch.
	 */
	private static final TField START_OFFSET_FIELD_DESC = new TField(
			"start_offset", (byte) 10, (short) 1);
	private static final TField RAW_SIZE_FIELD_DESC = new TField("raw_size",
			(byte) 10, (short) 2);
	private static final TField VALUES_COUNT_FIELD_DESC = new TField(
			"values_count", (byte) 10, (short) 3);
	private static final TField FIRST_USER_ID_FIELD_DESC = new TField(
			"first_user_id", (byte) 10, (short) 4);
	/**
	 * Filled once by the static block near the end of the class; that block runs after this
	 * initializer because static initializers run in textual order.
	 */
	private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap();

	/**
	 * Public fields can be assigned directly, which bypasses the set bits: the value is still
	 * written by both schemes, but the matching isSet method keeps reporting false.
	 */
	public long start_offset;
	public long raw_size;
	public long values_count;
	public long first_user_id;
	  
	/**
	 * Maps wire ids and field names to constants so setFieldValue, getFieldValue, isSet and
	 * fieldForId can address fields generically.
	 */
	public static enum _Fields
    implements TFieldIdEnum
	 {
	    START_OFFSET((short) 1, "start_offset"),
	    RAW_SIZE((short) 2, "raw_size"),
	    VALUES_COUNT((short) 3, "values_count"),
	    FIRST_USER_ID((short) 4, "first_user_id");
	    
		private static final Map<String, _Fields> byName = new HashMap();

		/**
		 * Any id outside 1 to 4 yields null; for example, fieldForId(5) returns null rather than
		 * throwing.
		 */
		public static _Fields findByThriftId(int fieldId)
		{
			switch (fieldId)
			{
			case 1:
				return START_OFFSET;
			case 2:
				return RAW_SIZE;
			case 3:
				return VALUES_COUNT;
			case 4:
				return FIRST_USER_ID;
			}
			return null;
		}

		/**
		 * For callers that want an unknown id to fail fast; the message carries the offending id.
		 */
		public static _Fields findByThriftIdOrThrow(int fieldId)
		{
			_Fields fields = findByThriftId(fieldId);
			if (fields == null)
				throw new IllegalArgumentException(
						"Field " + fieldId + " doesn't exist!");
			return fields;
		}

		/**
		 * Exact, case-sensitive lookup on the wire name, such as "raw_size"; any other string
		 * returns null.
		 */
		public static _Fields findByName(String name)
		{
			return (_Fields) byName.get(name);
		}

		/**
		 * Runs once at enum initialization, after all four constants exist, keying each by its
		 * field name.
		 */
		static
		{
			Iterator<_Fields> i = EnumSet.allOf(_Fields.class).iterator();
			while (i.hasNext())
			{
				_Fields fields = i.next();
				byName.put(fields.getFieldName(), fields);
			}
		}

		private final short _thriftId;
		private final String _fieldName;

		private _Fields(short thriftId, String fieldName)
		{
			this._thriftId = thriftId;
			this._fieldName = fieldName;
		}

		@Override
		public short getThriftFieldId()
		{
			return this._thriftId;
		}

		@Override
		public String getFieldName()
		{
			return this._fieldName;
		}
	}

	/**
	 * Bit positions inside __isset_bitfield; the accessor methods below use the matching literal
	 * indices 0 to 3.
	 */
	private static final int __START_OFFSET_ISSET_ID = 0;
	private static final int __RAW_SIZE_ISSET_ID = 1;
	private static final int __VALUES_COUNT_ISSET_ID = 2;
	private static final int __FIRST_USER_ID_ISSET_ID = 3;
	/**
	 * Bit 0 is start_offset, 1 raw_size, 2 values_count and 3 first_user_id. For example, after
	 * only setStart_offset and setValues_count the byte is binary 0101, which is 5.
	 */
	private byte __isset_bitfield = 0;
	public static final Map<_Fields, FieldMetaData> metaDataMap;

	/**
	 * Leaves every value at zero and every bit clear, so no field counts as set until a setter or
	 * read fills it.
	 */
	public DataPageIndex()
	{
	}

	/**
	 * Marks all four fields set, so the result passes the standard reader's required-field checks
	 * after a round trip.
	 */
	public DataPageIndex(long start_offset, long raw_size,
			long values_count, long first_user_id)
	{
		this();
		this.start_offset = start_offset;
		setStart_offsetIsSet(true);
		this.raw_size = raw_size;
		setRaw_sizeIsSet(true);
		this.values_count = values_count;
		setValues_countIsSet(true);
		this.first_user_id = first_user_id;
		setFirst_user_idIsSet(true);
	}

	/**
	 * Copies the bit set and the four values; all fields are primitives, so the copy shares no
	 * state with the source.
	 */
	public DataPageIndex(DataPageIndex other)
	{
		this.__isset_bitfield = other.__isset_bitfield;
		this.start_offset = other.start_offset;
		this.raw_size = other.raw_size;
		this.values_count = other.values_count;
		this.first_user_id = other.first_user_id;
	}

	@Override
	public DataPageIndex deepCopy()
	{
		return new DataPageIndex(this);
	}

	/**
	 * Each flag is cleared and its value zeroed, which returns the object to the
	 * default-constructed state.
	 */
	@Override
	public void clear()
	{
		setStart_offsetIsSet(false);
		this.start_offset = 0L;

		setRaw_sizeIsSet(false);
		this.raw_size = 0L;

		setValues_countIsSet(false);
		this.values_count = 0L;

		setFirst_user_idIsSet(false);
		this.first_user_id = 0L;
	}

	public long getStart_offset()
	{
		return this.start_offset;
	}

	/**
	 * Returns this so setters can be chained, and marks the field set even when the value is 0.
	 */
	public DataPageIndex setStart_offset(long start_offset)
	{
		this.start_offset = start_offset;
		setStart_offsetIsSet(true);
		return this;
	}

	/**
	 * Clears only the flag; the stored number stays, and getStart_offset still returns it.
	 */
	public void unsetStart_offset()
	{
		this.__isset_bitfield = EncodingUtils
				.clearBit(this.__isset_bitfield, 0);
	}

	public boolean isSetStart_offset()
	{
		return EncodingUtils.testBit(this.__isset_bitfield, 0);
	}

	/**
	 * EncodingUtils.setBit sets bit 0 when value is true and clears it when false, leaving the
	 * other three bits untouched.
	 */
	public void setStart_offsetIsSet(boolean value)
	{
		this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0,
				value);
	}

	public long getRaw_size()
	{
		return this.raw_size;
	}

	public DataPageIndex setRaw_size(long raw_size)
	{
		this.raw_size = raw_size;
		setRaw_sizeIsSet(true);
		return this;
	}

	public void unsetRaw_size()
	{
		this.__isset_bitfield = EncodingUtils
				.clearBit(this.__isset_bitfield, 1);
	}

	public boolean isSetRaw_size()
	{
		return EncodingUtils.testBit(this.__isset_bitfield, 1);
	}

	public void setRaw_sizeIsSet(boolean value)
	{
		this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 1,
				value);
	}

	public long getValues_count()
	{
		return this.values_count;
	}

	public DataPageIndex setValues_count(long values_count)
	{
		this.values_count = values_count;
		setValues_countIsSet(true);
		return this;
	}

	public void unsetValues_count()
	{
		this.__isset_bitfield = EncodingUtils
				.clearBit(this.__isset_bitfield, 2);
	}

	public boolean isSetValues_count()
	{
		return EncodingUtils.testBit(this.__isset_bitfield, 2);
	}

	public void setValues_countIsSet(boolean value)
	{
		this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 2,
				value);
	}

	public long getFirst_user_id()
	{
		return this.first_user_id;
	}

	public DataPageIndex setFirst_user_id(long first_user_id)
	{
		this.first_user_id = first_user_id;
		setFirst_user_idIsSet(true);
		return this;
	}

	public void unsetFirst_user_id()
	{
		this.__isset_bitfield = EncodingUtils
				.clearBit(this.__isset_bitfield, 3);
	}

	public boolean isSetFirst_user_id()
	{
		return EncodingUtils.testBit(this.__isset_bitfield, 3);
	}

	public void setFirst_user_idIsSet(boolean value)
	{
		this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 3,
				value);
	}

	/**
	 * A null value unsets the field but keeps the stored number. Any other value must be a Long,
	 * otherwise the cast throws ClassCastException.
	 */
	@Override
	public void setFieldValue(_Fields field, Object value)
	{
		switch (field)
		{
		case START_OFFSET:
			if (value == null)
			{
				unsetStart_offset();
			}
			else
			{
				setStart_offset(((Long) value).longValue());
			}
			break;
		case RAW_SIZE:
			if (value == null)
			{
				unsetRaw_size();
			}
			else
			{
				setRaw_size(((Long) value).longValue());
			}
			break;
		case VALUES_COUNT:
			if (value == null)
			{
				unsetValues_count();
			}
			else
			{
				setValues_count(((Long) value).longValue());
			}
			break;
		case FIRST_USER_ID:
			if (value == null)
			{
				unsetFirst_user_id();
			}
			else
			{
				setFirst_user_id(((Long) value).longValue());
			}
			break;
		default:
			    break;
		}
	}

	/**
	 * Boxes the current value whether or not the field is set. A null field fails in the switch
	 * with NullPointerException before any case is tried.
	 */
	@Override
	public Object getFieldValue(_Fields field)
	{
		switch (field)
		{
		case START_OFFSET:
			return Long.valueOf(getStart_offset());
		case RAW_SIZE:
			return Long.valueOf(getRaw_size());
		case VALUES_COUNT:
			return Long.valueOf(getValues_count());
		case FIRST_USER_ID:
			return Long.valueOf(getFirst_user_id());
		}
		throw new IllegalStateException();
	}

	/**
	 * Rejects null explicitly with IllegalArgumentException, then delegates to the per-field bit
	 * test.
	 */
	@Override
	public boolean isSet(_Fields field)
	{
		if (field == null)
		{
			throw new IllegalArgumentException();
		}

		switch (field)
		{
		case START_OFFSET:
			return isSetStart_offset();
		case RAW_SIZE:
			return isSetRaw_size();
		case VALUES_COUNT:
			return isSetValues_count();
		case FIRST_USER_ID:
			return isSetFirst_user_id();
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public boolean equals(Object that)
	{
		if (that == null)
			return false;
		if ((that instanceof DataPageIndex))
			return equals((DataPageIndex) that);
		return false;
	}

	/**
	 * The presence locals are always true, so the method reduces to comparing the four values. Set
	 * flags are ignored: an object whose start_offset is unset but holds the same number compares
	 * equal.
	 */
	public boolean equals(DataPageIndex that)
	{
		if (that == null)
			return false;

		boolean this_present_start_offset = true;
		boolean that_present_start_offset = true;
		if ((this_present_start_offset)
				|| (that_present_start_offset))
		{
			if ((!this_present_start_offset)
					|| (!that_present_start_offset))
				return false;
			if (this.start_offset != that.start_offset)
				return false;
		}

		boolean this_present_raw_size = true;
		boolean that_present_raw_size = true;
		if ((this_present_raw_size) || (that_present_raw_size))
		{
			if ((!this_present_raw_size) || (!that_present_raw_size))
				return false;
			if (this.raw_size != that.raw_size)
				return false;
		}

		boolean this_present_values_count = true;
		boolean that_present_values_count = true;
		if ((this_present_values_count)
				|| (that_present_values_count))
		{
			if ((!this_present_values_count)
					|| (!that_present_values_count))
				return false;
			if (this.values_count != that.values_count)
				return false;
		}

		boolean this_present_first_user_id = true;
		boolean that_present_first_user_id = true;
		if ((this_present_first_user_id)
				|| (that_present_first_user_id))
		{
			if ((!this_present_first_user_id)
					|| (!that_present_first_user_id))
				return false;
			if (this.first_user_id != that.first_user_id)
				return false;
		}

		return true;
	}

	/**
	 * Builds the list [true, start_offset, true, raw_size, true, values_count, true,
	 * first_user_id] and returns List.hashCode. Like equals, it ignores the set flags.
	 */
	@Override
	public int hashCode()
	{
		List<Object> list = new ArrayList();

		boolean present_start_offset = true;
		list.add(Boolean.valueOf(present_start_offset));
		if (present_start_offset)
			list.add(Long.valueOf(this.start_offset));

		boolean present_raw_size = true;
		list.add(Boolean.valueOf(present_raw_size));
		if (present_raw_size)
			list.add(Long.valueOf(this.raw_size));

		boolean present_values_count = true;
		list.add(Boolean.valueOf(present_values_count));
		if (present_values_count)
			list.add(Long.valueOf(this.values_count));

		boolean present_first_user_id = true;
		list.add(Boolean.valueOf(present_first_user_id));
		if (present_first_user_id)
			list.add(Long.valueOf(this.first_user_id));

		return list.hashCode();
	}

	/**
	 * If the classes differ, it orders by class name. Otherwise it walks the fields in id order,
	 * comparing the set flag first (unset sorts before set, since false < true) and then the
	 * value. For example, start_offsets 5 and 9 give a negative result without looking at later
	 * fields.
	 */
	@Override
	public int compareTo(DataPageIndex other)
	{
		if (!getClass().equals(other.getClass()))
		{
			return getClass().getName().compareTo(other.getClass().getName());
		}

		int lastComparison = 0;

		lastComparison = Boolean.valueOf(isSetStart_offset()).compareTo(
				Boolean.valueOf(other.isSetStart_offset()));
		if (lastComparison != 0)
		{
			return lastComparison;
		}
		if (isSetStart_offset())
		{
			lastComparison = TBaseHelper.compareTo(this.start_offset, other.start_offset);
			if (lastComparison != 0)
			{
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetRaw_size()).compareTo(
				Boolean.valueOf(other.isSetRaw_size()));
		if (lastComparison != 0)
		{
			return lastComparison;
		}
		if (isSetRaw_size())
		{
			lastComparison = TBaseHelper.compareTo(this.raw_size, other.raw_size);
			if (lastComparison != 0)
			{
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetValues_count()).compareTo(
				Boolean.valueOf(other.isSetValues_count()));
		if (lastComparison != 0)
		{
			return lastComparison;
		}
		if (isSetValues_count())
		{
			lastComparison = TBaseHelper.compareTo(this.values_count, other.values_count);
			if (lastComparison != 0)
			{
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetFirst_user_id()).compareTo(
				Boolean.valueOf(other.isSetFirst_user_id()));
		if (lastComparison != 0)
		{
			return lastComparison;
		}
		if (isSetFirst_user_id())
		{
			lastComparison = TBaseHelper.compareTo(this.first_user_id, other.first_user_id);
			if (lastComparison != 0)
			{
				return lastComparison;
			}
		}
		return 0;
	}

	@Override
	public _Fields fieldForId(int fieldId)
	{
		return _Fields.findByThriftId(fieldId);
	}

	/**
	 * The factory is chosen by the protocol's scheme class, and a fresh scheme object is made for
	 * each call.
	 */
	@Override
	public void read(TProtocol iprot) throws TException
	{
		((SchemeFactory) schemes.get(iprot.getScheme())).getScheme().read(iprot, this);
	}

	@Override
	public void write(TProtocol oprot) throws TException
	{
		((SchemeFactory) schemes.get(oprot.getScheme())).getScheme().write(oprot, this);
	}

	/**
	 * Prints all four values even when unset, e.g. "DataPageIndex(start_offset:0, raw_size:10,
	 * values_count:3, first_user_id:7)".
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("DataPageIndex(");
		boolean first = true;

		sb.append("start_offset:");
		sb.append(this.start_offset);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("raw_size:");
		sb.append(this.raw_size);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("values_count:");
		sb.append(this.values_count);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("first_user_id:");
		sb.append(this.first_user_id);
		first = false;
		sb.append(")");
		return sb.toString();
	}

	public void validate() throws TException
	{
	}

	/**
	 * Replaces default Java field serialization with the compact Thrift encoding written straight
	 * onto the object stream; a TException is wrapped in IOException to fit the serialization
	 * contract.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		try
		{
			write(new TCompactProtocol(
					new TIOStreamTransport(out)));
		}
		catch (TException te)
		{
			throw new IOException(te);
		}
	}

	/**
	 * Clears the bits first so only fields actually read from the stream count as set. The compact
	 * protocol selects the standard scheme, so a missing field surfaces here as an IOException
	 * wrapping TProtocolException.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		try
		{
			this.__isset_bitfield = 0;
			read(new TCompactProtocol(
					new TIOStreamTransport(in)));
		}
		catch (TException te)
		{
			throw new IOException(te);
		}
	}

	/**
	 * Registers both scheme factories and builds the field metadata. Requirement byte 1 marks each
	 * field as required and value type 10 is I64. The map is made unmodifiable and registered with
	 * FieldMetaData for lookup by class.
	 */
	static
	{
		schemes.put(StandardScheme.class, new DataPageIndexStandardSchemeFactory());
		schemes.put(TupleScheme.class, new DataPageIndexTupleSchemeFactory());

		Map<_Fields, FieldMetaData>tmpMap = new EnumMap(
				_Fields.class);
		tmpMap.put(_Fields.START_OFFSET, new FieldMetaData("start_offset",
				(byte) 1, new FieldValueMetaData((byte) 10)));
		tmpMap.put(_Fields.RAW_SIZE, new FieldMetaData("raw_size",
				(byte) 1, new FieldValueMetaData((byte) 10)));
		tmpMap.put(_Fields.VALUES_COUNT, new FieldMetaData(
				"values_count", (byte) 1, new FieldValueMetaData((byte) 10)));
		tmpMap.put(_Fields.FIRST_USER_ID, new FieldMetaData(
				"first_user_id", (byte) 1, new FieldValueMetaData((byte) 10)));
		metaDataMap = Collections.unmodifiableMap(tmpMap);
		FieldMetaData.addStructMetaDataMap(DataPageIndex.class,
				metaDataMap);
	}

	private static class DataPageIndexStandardSchemeFactory
			implements SchemeFactory
	{
		@Override
		public DataPageIndex.DataPageIndexStandardScheme getScheme()
		{
			return new DataPageIndex.DataPageIndexStandardScheme();
		}
	}

	/**
	 * Reads tagged fields in any order until the stop marker, then checks that all four were
	 * present.
	 */
	private static class DataPageIndexStandardScheme
			extends StandardScheme<DataPageIndex>
	{
		@Override
		public void read(TProtocol iprot, DataPageIndex struct)
				throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				// Type 0 is Thrift's STOP marker, which ends the field list.
				if (schemeField.type == 0)
				{
					break;
				}
				// Ids 1 to 4 carrying type I64 are stored and flagged. A known id with another
				// type, or any unknown id, is skipped, so input with extra or mistyped fields
				// still parses up to the required checks.
				switch (schemeField.id)
				{
				case 1:
					if (schemeField.type == 10)
					{
						struct.start_offset = iprot.readI64();
						struct.setStart_offsetIsSet(true);
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				case 2:
					if (schemeField.type == 10)
					{
						struct.raw_size = iprot.readI64();
						struct.setRaw_sizeIsSet(true);
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				case 3:
					if (schemeField.type == 10)
					{
						struct.values_count = iprot.readI64();
						struct.setValues_countIsSet(true);
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				case 4:
					if (schemeField.type == 10)
					{
						struct.first_user_id = iprot.readI64();
						struct.setFirst_user_idIsSet(true);
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}

				iprot.readFieldEnd();
			}

			iprot.readStructEnd();
			// Checks happen only after the whole struct is consumed, and the first missing field
			// throws. For example, input carrying only ids 1 and 2 fails on values_count.
			if (!struct.isSetStart_offset())
			{
				throw new TProtocolException(
						"Required field 'start_offset' was not found in serialized data! Struct: "
								+toString());
			}
			if (!struct.isSetRaw_size())
			{
				throw new TProtocolException(
						"Required field 'raw_size' was not found in serialized data! Struct: "
								+ toString());
			}
			if (!struct.isSetValues_count())
			{
				throw new TProtocolException(
						"Required field 'values_count' was not found in serialized data! Struct: "
								+ toString());
			}
			if (!struct.isSetFirst_user_id())
			{
				throw new TProtocolException(
						"Required field 'first_user_id' was not found in serialized data! Struct: "
								+ toString());
			}
			struct.validate();
		}

		/**
		 * Writes all four fields unconditionally in id order, whatever their set flags, then the
		 * stop marker that the reader's loop waits for.
		 */
		@Override
		public void write(TProtocol oprot, DataPageIndex struct)
				throws TException
		{
			struct.validate();

			oprot.writeStructBegin(DataPageIndex.STRUCT_DESC);
			oprot.writeFieldBegin(DataPageIndex.START_OFFSET_FIELD_DESC);
			oprot.writeI64(struct.start_offset);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(DataPageIndex.RAW_SIZE_FIELD_DESC);
			oprot.writeI64(struct.raw_size);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(DataPageIndex.VALUES_COUNT_FIELD_DESC);
			oprot.writeI64(struct.values_count);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(DataPageIndex.FIRST_USER_ID_FIELD_DESC);
			oprot.writeI64(struct.first_user_id);
			oprot.writeFieldEnd();
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}

	private static class DataPageIndexTupleSchemeFactory implements SchemeFactory {

		@Override
		public DataPageIndexTupleScheme getScheme() {
			return new DataPageIndexTupleScheme();
		}
	}

	/**
	 * The tuple form carries no field ids, types or presence bits, just four I64 values. Writer
	 * and reader must use the same order: start_offset, raw_size, values_count, first_user_id.
	 */
	private static class DataPageIndexTupleScheme extends TupleScheme<DataPageIndex> {

		@Override
		public void write(TProtocol prot, DataPageIndex struct) throws TException {
			// The cast assumes the protocol is a TTupleProtocol, which is the protocol whose
			// scheme class selects this scheme.
			TTupleProtocol oprot = (TTupleProtocol) prot;
			oprot.writeI64(struct.start_offset);
			oprot.writeI64(struct.raw_size);
			oprot.writeI64(struct.values_count);
			oprot.writeI64(struct.first_user_id);
		}

		/**
		 * Every field is marked set, since the tuple form always carries all four values. A
		 * reordered writer would silently swap values, because nothing on the wire identifies a
		 * field.
		 */
		@Override
		public void read(TProtocol prot, DataPageIndex struct) throws TException {
			TTupleProtocol iprot = (TTupleProtocol) prot;
			struct.start_offset = iprot.readI64();
			struct.setStart_offsetIsSet(true);
			struct.raw_size = iprot.readI64();
			struct.setRaw_sizeIsSet(true);
			struct.values_count = iprot.readI64();
			struct.setValues_countIsSet(true);
			struct.first_user_id = iprot.readI64();
			struct.setFirst_user_idIsSet(true);
		}
	}

}
