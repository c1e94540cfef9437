// The parquet index structs generated in the build: the row group index written to .index.<file>
// beside each parquet file, and the data patch written to .patch.<file> (both TCompactProtocol).
namespace java com.sensorsdata.analytics.batchloader.parquet.index

include "base.thrift"

struct ColumnIndex {
  1: string name
  2: list<base.DataPageIndex> page_index
}

struct RowGroupIndex {
  1: list<ColumnIndex> column_index
  2: optional binary user_bloom_filter
  3: optional string created_by
}

struct UserRemappingInfo {
  1: i64 user_id
  2: i64 remapping_user_id
  3: optional string distinct_id
}

struct RowGroupDataPatch {
  1: optional list<base.SkipRowRange> skip_row_ranges
  2: optional list<UserRemappingInfo> user_remapping_list
}
