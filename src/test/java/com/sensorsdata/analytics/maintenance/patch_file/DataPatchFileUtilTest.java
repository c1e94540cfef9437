/*
 * Writes a RowGroupDataPatch holding one user remapping with DataPatchFileUtil, then reads the
 * file back through DataPatchFileReaderUtil and expects an equal patch.
 */
package com.sensorsdata.analytics.maintenance.patch_file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.UserRemappingInfo;
import com.sensorsdata.analytics.maintenance.utils.DataPatchFileReaderUtil;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataPatchFileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patchWrittenIsReadBackByTheReaderTool() throws Exception {
        RowGroupDataPatch patch = new RowGroupDataPatch();
        UserRemappingInfo info = new UserRemappingInfo();
        info.setUser_id(7L);
        info.setRemapping_user_id(-42L);
        info.setDistinct_id("device-1");
        patch.addToUser_remapping_list(info);

        File file = new File(tmp.getRoot(), ".patch.part-0");
        DataPatchFileUtil.writeToFile(new Path(file.toURI()), patch, new Configuration());

        // readPatchFile is private and looked up by name and String parameter, so renaming it or
        // changing its signature fails this test only when it runs.
        Method read = DataPatchFileReaderUtil.class.getDeclaredMethod("readPatchFile", String.class);
        read.setAccessible(true);
        RowGroupDataPatch back = (RowGroupDataPatch) read.invoke(new DataPatchFileReaderUtil(), file.getPath());
        assertEquals(patch, back);
        // A field never set before writing must still read back as unset.
        assertFalse(back.isSetSkip_row_ranges());
        // The negative id checks that the sign survives the round trip.
        assertEquals(-42L, back.getUser_remapping_list().get(0).getRemapping_user_id());
    }
}
