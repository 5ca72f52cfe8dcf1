/*
 * Robolectric tests of the pending transaction records. One saves a record, reads every field back
 * and deletes it; the other pays by SMS through the plug-in and checks that re-initialising
 * uploads the stored record exactly once and then clears it. Each check builds a new
 * TransRecordStore on the same application context, so the records must outlive a single store
 * object.
 */
package com.lanrevan.core.cache;

import static com.obdaren.lib.lanrevan.PluginHarness.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrevan.data.PendingRecord;
import com.lanrevan.pay.Client;
import com.obdaren.lib.lanrevan.LanreVanPlugin;
import com.obdaren.lib.lanrevan.PluginHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransRecordStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedRecordIsPendingUntilDeleted() {
        // An empty store answers null, not an empty list; the same holds again after the last
        // delete.
        assertNull(new TransRecordStore(context).queryPendingRecords());
        assertTrue(new TransRecordStore(context).saveRecord("t1", "gems", "52001123", "1700000000000", 1));

        List<PendingRecord> pending = new TransRecordStore(context).queryPendingRecords();
        assertEquals(1, pending.size());
        PendingRecord record = pending.get(0);
        assertEquals("t1", record.transactionId);
        assertEquals("gems", record.desc);
        assertEquals("52001123", record.imsi);
        assertEquals("1700000000000", record.timestamp);
        // payType was saved as the int 1 but reads back as the string "1"; uploadFlag and
        // sdkVersion come back set although saveRecord was not given them.
        assertEquals("1", record.payType);
        assertEquals("1", record.uploadFlag);
        assertEquals("100040000", record.sdkVersion);
        assertEquals(String.valueOf(Client.getProductId()), String.valueOf(record.productId));

        assertTrue(new TransRecordStore(context).deleteRecord("t1"));
        // Deleting the same id twice returns false the second time, so the result tells whether a
        // row was removed.
        assertFalse(new TransRecordStore(context).deleteRecord("t1"));
        assertNull(new TransRecordStore(context).queryPendingRecords());
    }

    @Test
    public void initUploadsTheSmsPaymentsRecordOnce() throws Exception {
        PluginHarness h = new PluginHarness(true);
        try {
            h.init();
            h.grant(PluginHarness.SMS_PERMISSIONS);
            LanreVanPlugin.payBySMS("t1", "THB", "1000", 3, "gems", false);
            // The SMS payment must have stored its record before any re-init, or the later upload
            // check would pass vacuously.
            awaitEvent("BLUE_PAY_RESULT", 1);
            assertEquals("t1", new TransRecordStore(context).queryPendingRecords().get(0).transactionId);

            // Two uninit and init rounds but one upload request expected: the second init must not
            // resend a record the first already uploaded and removed.
            for (int round = 0; round < 2; round++) {
                LanreVanPlugin.uninit();
                h.init();
            }
            assertEquals(1, h.requests("upload").size());
            Map<String, String> upload = h.requests("upload").get(0);
            assertEquals("t1", upload.get("transactionId"));
            assertEquals("1001", upload.get("productId"));
            assertNull(new TransRecordStore(context).queryPendingRecords());
        } finally {
            h.close();
        }
    }
}
