/*
 * Holds the per-source counter record used in data source count reports, plus a helper that trims
 * a report to the top entries of each lib. Callers fill CountEntry objects through setters and
 * incWrite, collect them per project in maps keyed by a string, and pass the list of project maps
 * with a limit and a comparator to simplifyCountEntry, which returns the trimmed lists per project
 * id.
 */
package com.sensorsdata.analytics.common.db.bean;

import com.sensorsdata.analytics.common.ErrorCode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts stored in data_source_count.content. The rows themselves are written from maps by
 * DataSourceDao; CountEntry is the per-source record inside them.
 */
public class DataSourceCountBean {

    /**
     * Read/send/write/error counts of one data source: an event with its app version and lib
     * fields, within one receive-time bucket starting at nginxTimeOrigin. errMap holds the error
     * counts per error code, each with its sample messages.
     */
    public static class CountEntry {

        /**
         * Largest write count first.
         */
        public static Comparator<CountEntry> comparatorByWrite =
                (a, b) -> Long.compare(b.getWrite(), a.getWrite());

        private String event;
        private String appVersion;
        private String lib;
        private String libVersion;
        private String libMethod;
        private String libDetail;
        private long nginxTimeOrigin;
        private long read;
        private long send;
        private long write;
        private long err;
        /**
         * Starts empty, so callers can add per-code entries without a null check; setErrMap
         * replaces the map object itself.
         */
        private Map<ErrorCode, CountEntry> errMap = new HashMap<>();
        /**
         * Also starts empty; setSample stores the given list itself.
         */
        private List<String> sample = new ArrayList<>();

        /**
         * Groups each project's entries by lib and keeps, per lib, the first perLibLimit entries in
         * comparator order; the rest are dropped. Projects with no entries are left out, so the
         * result is empty (never null) when there is nothing to report.
         */
        public static Map<Integer, List<CountEntry>> simplifyCountEntry(
                List<Map.Entry<Integer, Map<String, CountEntry>>> entries, int perLibLimit,
                Comparator<CountEntry> comparator) {
            // Example: a project whose lib js has entries with writes 3, 7 and 5 and whose lib
            // android has one with write 2, with limit 2 and comparatorByWrite, keeps js 7 and 5
            // plus android 2.
            Map<Integer, List<CountEntry>> result = new HashMap<>();
            for (Map.Entry<Integer, Map<String, CountEntry>> projectEntries : entries) {
                // Entries are regrouped by lib; the inner map's string keys are not used, and a
                // null lib forms its own group, since HashMap accepts a null key.
                Map<String, List<CountEntry>> byLib = new HashMap<>();
                for (CountEntry entry : projectEntries.getValue().values()) {
                    byLib.computeIfAbsent(entry.getLib(), k -> new ArrayList<>()).add(entry);
                }
                List<CountEntry> kept = new ArrayList<>();
                // Libs come out in HashMap order, so the kept list is sorted within each lib but
                // not across libs.
                for (List<CountEntry> libEntries : byLib.values()) {
                    // Sorts a fresh per-lib list, so the caller's maps are not reordered.
                    libEntries.sort(comparator);
                    // Math.min keeps subList in range for short groups; perLibLimit must not be
                    // negative, since subList rejects a negative end.
                    kept.addAll(libEntries.subList(0, Math.min(perLibLimit, libEntries.size())));
                }
                // With limit 0 every group is cut to nothing, so every project is left out.
                if (!kept.isEmpty()) {
                    // If the input lists a project id twice, the later project's list replaces the
                    // earlier one.
                    result.put(projectEntries.getKey(), kept);
                }
            }
            return result;
        }

        public void incWrite() {
            // A plain unsynchronized increment; entries shared between threads need outside
            // locking.
            write++;
        }

        public String getEvent() {
            return event;
        }

        public void setEvent(String event) {
            this.event = event;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public String getLib() {
            return lib;
        }

        public void setLib(String lib) {
            this.lib = lib;
        }

        public String getLibVersion() {
            return libVersion;
        }

        public void setLibVersion(String libVersion) {
            this.libVersion = libVersion;
        }

        public String getLibMethod() {
            return libMethod;
        }

        public void setLibMethod(String libMethod) {
            this.libMethod = libMethod;
        }

        public String getLibDetail() {
            return libDetail;
        }

        public void setLibDetail(String libDetail) {
            this.libDetail = libDetail;
        }

        public long getNginxTimeOrigin() {
            return nginxTimeOrigin;
        }

        public void setNginxTimeOrigin(long nginxTimeOrigin) {
            this.nginxTimeOrigin = nginxTimeOrigin;
        }

        public long getRead() {
            return read;
        }

        public void setRead(long read) {
            this.read = read;
        }

        public long getSend() {
            return send;
        }

        public void setSend(long send) {
            this.send = send;
        }

        public long getWrite() {
            return write;
        }

        public void setWrite(long write) {
            this.write = write;
        }

        public long getErr() {
            return err;
        }

        public void setErr(long err) {
            this.err = err;
        }

        public Map<ErrorCode, CountEntry> getErrMap() {
            return errMap;
        }

        public void setErrMap(Map<ErrorCode, CountEntry> errMap) {
            this.errMap = errMap;
        }

        public List<String> getSample() {
            return sample;
        }

        public void setSample(List<String> sample) {
            this.sample = sample;
        }

        @Override
        public String toString() {
            // Prints every field, including errMap, whose values are CountEntry objects printed
            // the same way.
            return "CountEntry{" +
                    "event='" + event + '\'' +
                    ", appVersion='" + appVersion + '\'' +
                    ", lib='" + lib + '\'' +
                    ", libVersion='" + libVersion + '\'' +
                    ", libMethod='" + libMethod + '\'' +
                    ", libDetail='" + libDetail + '\'' +
                    ", nginxTimeOrigin=" + nginxTimeOrigin +
                    ", read=" + read +
                    ", send=" + send +
                    ", write=" + write +
                    ", err=" + err +
                    ", errMap=" + errMap +
                    ", sample=" + sample +
                    '}';
        }
    }
}
