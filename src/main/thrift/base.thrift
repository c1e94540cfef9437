// The two index structs kept as Java sources in src/main/java. Declared here only so that
// index.thrift can refer to them; this file is never generated.
namespace java com.sensorsdata.analytics.batchloader.parquet.index

struct DataPageIndex {
  1: required i64 start_offset
  2: required i64 raw_size
  3: required i64 values_count
  4: required i64 first_user_id
}

struct SkipRowRange {
  1: required i64 start_row
  2: required i64 end_row
  3: optional i64 user_id
}
