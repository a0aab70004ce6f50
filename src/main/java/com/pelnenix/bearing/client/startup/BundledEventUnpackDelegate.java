/*
 * Turns the percent callbacks of a long-running unpack into overall splash progress values.
 * processDidUpdateToPercentComplete halves the reported percent and stores it in either the asset
 * slot or the db slot, chosen by the usingAssets flag. It then sums both slots, scales the sum by
 * the increment and adds the current base before publishing through the StartupService delegate.
 * The caller moves the base forward with setTotalProgress between items, and the other callbacks
 * do nothing.
 */
package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate {
    private static final String TAG = BundledEventUnpackDelegate.class.getSimpleName();

    private final StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate;
    /**
     * Width of the bar one item may add on top of the base, reached when both slots sum to 100.
     */
    final int _totalIncrement;
    int _dbCompletion = 0;
    int _assetCompletion = 0;
    int _totalProgress;
    boolean _usingAssets;

    public BundledEventUnpackDelegate( StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate, int increment, int totalProgress ) {
        this.unpackProgressDelegate = unpackProgressDelegate;
        _totalIncrement = increment;
        _totalProgress = totalProgress;
    }

    public void setTotalProgress( int progress ) {
        _totalProgress = progress;
    }

    public void setUsingAssets( boolean usingAssets ) {
        _usingAssets = usingAssets;
    }

    protected void publishProgress( int asset, int db ) {
        // Example: asset 50, db 0 and increment 10 give total 0.5, so a base of 20 publishes 20 +
        // ceil(5) = 25.
        float total = (asset + db) / 100f;
        unpackProgressDelegate.publishUnpackProgress(_totalProgress + (int) Math.ceil( _totalIncrement *total) );
    }

    @Override
    public void processDidUpdateToPercentComplete ( Object runningObject, int percentComplete ) {
        if ( DebugConstants.DEBUG ) {
            CCLogger.log( TAG , "processDidUpdateToPercentComplete" , " Percent=" + percentComplete );
        }

        if (_usingAssets) {
            // Halving lets the two slots together reach 100; ceil rounds 99 up to 50, so a
            // near-finished item shows as full.
            _assetCompletion = (int) Math.ceil( percentComplete /2f );
        } else {
            _dbCompletion = (int) Math.ceil( percentComplete /2f );
        }

        publishProgress( _assetCompletion, _dbCompletion );
    }

    @Override
    public void processDidBeginTask ( Object runningObject , String message ) { }

    @Override
    public void processDidError ( Object runningObject , String errorMessage , Exception exception ) { }

    @Override
    public void processDidComplete ( Object runningObject , String message ) {
    }
}
