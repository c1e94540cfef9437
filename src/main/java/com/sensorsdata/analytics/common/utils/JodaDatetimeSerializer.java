/*
 * Jackson serializer that writes each Joda DateTime as a JSON string in yyyy-MM-dd HH:mm:ss form,
 * in the value's own zone, with no milliseconds.
 */
package com.sensorsdata.analytics.common.utils;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import shaded.com.fasterxml.jackson.core.JsonGenerator;
import shaded.com.fasterxml.jackson.databind.JsonSerializer;
import shaded.com.fasterxml.jackson.databind.SerializerProvider;

public class JodaDatetimeSerializer extends JsonSerializer<DateTime> {

  /**
   * Joda formatters are immutable, so one instance is shared by all calls.
   */
  private static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

  @Override
  public void serialize(DateTime value, JsonGenerator generator, SerializerProvider serializerProvider)
      throws IOException {
    generator.writeString(value.toString(formatter));
  }
}
