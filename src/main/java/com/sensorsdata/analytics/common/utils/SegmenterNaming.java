/*
 * Builds and parses the names of segmenter tables and files. Table names join the project id, the
 * segmenter id and an optional base time in milliseconds as 'segmenter_pj<p>_s<s>[_bt<ms>]', with
 * an optional '_parq' or '_store' suffix, and parseName gets the three numbers back with separate
 * patterns. A second scheme names files 'bt<ms>_<tail>' and parses them back. Raw tables are named
 * from a record id.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.db.bean.SegmenterBean;
import com.sensorsdata.analytics.common.db.bean.SegmenterPartitionBean;
import com.sensorsdata.analytics.common.db.dao.SegmenterDao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;

import scala.Tuple3;

public class SegmenterNaming {
    private SegmenterNaming() {
    }

    /**
     * The pj and s patterns need an underscore after their digits, so a name ending in '_s7'
     * yields no segmenter id; the bt pattern does not.
     */
    private static final Pattern PROJECT_ID_PATTERN = Pattern.compile(".*_pj(?<pj>\\d+)_.*");
    private static final Pattern SEGMENTER_ID_PATTERN = Pattern.compile(".*_s(?<s>\\d+)_.*");
    private static final Pattern BT_PATTERN = Pattern.compile(".*_bt(?<bt>\\d+).*");
    /**
     * Accepts a negative bt, though makeFileNameWithBaseTimeStampMs refuses to produce one.
     */
    private static final Pattern BT_FILE_NAME_PATTERN = Pattern.compile("^bt(?<bt>-?\\d+)_(?<tail>\\d+)$");

    private static final String SUFFIX_PARQ = "_parq";
    private static final String SUFFIX_STORE = "_store";

    private static final String PREFIX_BT = "bt";

    private static final String SEGMENTER_RAW_TABLE_FORMAT = "seg_raw_record_id_%d";

    public static String constructFinalTableName(String segmenterName, Integer projectId) throws Exception {
        SegmenterDao dao = new SegmenterDao();
        // Builds the '_store' name without a base time: for example, project 3 and id 7 give
        // 'segmenter_pj3_s7_store'.
        SegmenterBean segmenterBean = dao.getSegmenterBeanByProjectIdAndName(projectId, segmenterName);
        return makeNameStore(segmenterBean, null);
    }

    /**
     * 由项目 id、分群 id 及可选的 baseTime 生成分群名称
     */
    public static String makeName(SegmenterBean segmenterBean, SegmenterPartitionBean partitionBean) throws Exception {
        if (null == segmenterBean) {
            throw new Exception("segmenterBean must not be null to make a upload filename");
        }
        int projectId = segmenterBean.getProjectId();

        Long timestamp = null;
        // A base time is used only when both the partition and its baseTime are present; otherwise
        // the name has no bt part.
        if (null != partitionBean && partitionBean.getBaseTime() != null) {
            timestamp = partitionBean.getBaseTime().getTime();
        }

        if (null == timestamp) {
            return String.format("segmenter_pj%d_s%d", projectId, segmenterBean.getId());
        } else {
            // For example, project 3, segmenter 7 and base time 1000 give
            // 'segmenter_pj3_s7_bt1000'.
            return String.format("segmenter_pj%d_s%d_bt%d", projectId, segmenterBean.getId(), timestamp);
        }
    }

    public static String makeNameRaw(int recordId) {
        return String.format(SEGMENTER_RAW_TABLE_FORMAT, recordId);
    }

    public static String makeNameParq(SegmenterBean segmenterBean, SegmenterPartitionBean partitionBean) throws Exception {
        return makeName(segmenterBean, partitionBean) + SUFFIX_PARQ;
    }

    public static String makeNameStore(SegmenterBean segmenterBean, SegmenterPartitionBean partitionBean) throws Exception {
        return makeName(segmenterBean, partitionBean) + SUFFIX_STORE;
    }


    /**
     * 基于 baseTimeStamp 生成新的 FileName
     */
    public static String makeFileNameWithBaseTimeStampMs(Long bt, Long tail) throws Exception {
        if (null == bt) {
            throw new Exception("baseTime is null");
        } else if (bt < 0) {
            throw new Exception("baseTime < 0");
        } else {
            // For example, bt 1000 and tail 2 give 'bt1000_2'.
            return PREFIX_BT + bt + "_" + tail;
        }
    }

    /**
     * 解析基于 baseTimeStamp 生成的 FileName
     */
    public static ImmutablePair<Long, Long> parseFileNameWithBaseTimeStampMs(String name) {
        Matcher matcher = BT_FILE_NAME_PATTERN.matcher(name);
        // matches() requires the whole name to fit the pattern. Otherwise a pair of two nulls
        // comes back rather than null itself, and digits too long for a Long throw.
        if (matcher.matches()) {
            return new ImmutablePair<>(Long.valueOf(matcher.group("bt")), Long.valueOf(matcher.group("tail")));
        } else {
            return new ImmutablePair<>(null, null);
        }
    }

    public static Tuple3<Integer, Integer, Long> parseName(String name) {
        Integer pj = null;
        Integer s = null;
        Long bt = null;
        Matcher pjMatcher = PROJECT_ID_PATTERN.matcher(name);
        // For example, 'segmenter_pj3_s7_bt1000_store' gives (3, 7, 1000); any number that is not
        // found stays null.
        if (pjMatcher.matches()) {
            pj = Integer.valueOf(pjMatcher.group("pj"));
        }
        Matcher sMatcher = SEGMENTER_ID_PATTERN.matcher(name);
        if (sMatcher.matches()) {
            s = Integer.valueOf(sMatcher.group("s"));
        }
        Matcher btMatcher = BT_PATTERN.matcher(name);
        if (btMatcher.matches()) {
            bt = Long.valueOf(btMatcher.group("bt"));
        }
        return new Tuple3<>(pj, s, bt);
    }
}
