package com.pelnenix.bearing.client.eventguide.controller;

import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.Scan;

import java.util.Date;
import java.util.UUID;

/**
 * The lead scanner (nx://leadScanner): scans a badge like {@link QRScanController} and keeps the
 * code as a pending lead scan of the selected event, starts the upload and returns to the list.
 */
public class LeadScanController extends QRScanController {

    @Override
    protected void onScanned(String code) {
        Scan scan = new Scan();
        scan.setOid(UUID.randomUUID().toString());
        scan.put("raw_code", code);
        scan.put("scanned_at", new Date());
        scan.put("is_uploaded", false);
        scan.setUpdatedBy("C");
        scan.save();
        ScansUploadingService.startService(this, "lead-scanned");
        finish();
    }
}
