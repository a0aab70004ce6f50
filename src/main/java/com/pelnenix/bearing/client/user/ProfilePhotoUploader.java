/*
 * Lets a FragmentActivity pick or shoot a profile photo and upload it while a progress dialog is
 * shown. register installs a receiver for the dismiss action that closes the fragment tagged
 * "progress_indicator". promptEditProfilePhoto builds a chooser intent through a CameraHandler
 * kept in a field. uploadPhotoForResult passes the chooser's result and that handler to an
 * UploaderDialog. The dialog scales the image off the main thread, encodes it as PNG, posts it to
 * the avatar URL, and then refreshes the User avatar, shows a toast and broadcasts dismiss. Prompt
 * before uploading so the camera URI is available, and pair unregister with register.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.ImageFilePath;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ProfilePhotoUploader {
    private static final String TAG = ProfilePhotoUploader.class.getSimpleName();
    /**
     * Created once by getReceiver; unregister removes this same instance.
     */
    private BroadcastReceiver receiver;
    private CameraHandler cameraHandler;

    public void register( FragmentActivity context) {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance( context );
        // A second register reuses the first receiver, which keeps the FragmentManager captured on
        // first creation.
        mgr.registerReceiver(getReceiver(context.getSupportFragmentManager()) , getFilter( ));
    }

    private IntentFilter getFilter ( ) {
        return new IntentFilter( "com.pelnenix.dismissDialog" );
    }

    /**
     * The user's access token is appended as part of the URL.
     */
    protected static Uri getImageUploadUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_AVATAR_URL);
        builder.appendAccessToken();

        return builder.build();
    }

    /**
     * The fm argument is used only when the receiver is first created; later calls return the
     * cached one.
     */
    public BroadcastReceiver getReceiver ( final FragmentManager fm ) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override public void onReceive ( Context context , Intent intent ) {
                    if ( "com.pelnenix.dismissDialog".equals( intent.getAction( ) ) ) {
                        // Assumes the tagged fragment is a SpinningProgressDialog; null means no
                        // such fragment is currently attached.
                        SpinningProgressDialog dialog = (SpinningProgressDialog) fm.findFragmentByTag( "progress_indicator" );
                        if ( dialog != null ) {
                            dialog.dismiss( );
                        } else {
                            CCLogger.warn( TAG , "onReceive: " , "failed to dismiss dialog" );
                        }
                    }
                }
            };
        }

        return receiver;
    }

    public Intent promptEditProfilePhoto(final FragmentActivity context, boolean withCamera, boolean withFileChooser) {
        Intent intent;

        // Replaced on every prompt, so an upload uses the handler from the latest prompt, or null
        // if there was none.
        cameraHandler = new CameraHandler( context );
        intent = cameraHandler.createFileChooserIntent(withCamera, withFileChooser);

        return intent;
    }

    public Intent promptEditProfilePhoto( final FragmentActivity context ) {
        return promptEditProfilePhoto(context, true, true);
    }

    /**
     * Starts the upload at once and returns the dialog without showing it.
     */
    public UploaderDialog uploadPhotoForResult( Intent data, Activity context ) {
        String title = context.getString( R.string.uploading_photo );
        UploaderDialog dialog = new UploaderDialog( );
        dialog.setIndefinite( true );
        dialog.setCameraHandler( cameraHandler );
        dialog.setTitle( title );

        dialog.doUpload( context , data );
        return dialog;
    }

        /**
         * Sends the image bytes as a stream under the "data" field.
         */
        static private RequestParams getRequestParams( byte[] data ) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("data", new ByteArrayInputStream(data));

            return requestParams;
        }

    public void unregister( Context context ) {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance( context );
        mgr.unregisterReceiver( receiver );
    }

    public static class UploaderDialog extends SpinningProgressDialog {
        private CameraHandler cameraHandler;

        public void setCameraHandler( CameraHandler cameraHandler ) {
            this.cameraHandler = cameraHandler;
        }

        /**
         * Returns a bitmap scaled toward 150 by 150 from the chosen image path.
         */
        public Bitmap getBitmapFromCameraData( Intent data ) {
            Bitmap bitmap = null;
            Uri selectedImage = null;

            // The intent's data wins; the camera URI is used when no intent or no data came back.
            // With neither, null is returned.
            if( data != null ) {
                selectedImage = data.getData( );
            }
            if ( selectedImage == null && cameraHandler != null ) {
                selectedImage = cameraHandler.getCameraResultUri( );
            }


            if ( selectedImage != null ) {
                String picturePath = ImageFilePath.getPath( ApplicationDelegate.getContext( ), selectedImage );
                bitmap = BitmapTransformer.getSizedBitmap(picturePath, 150, 150);
            }

            return bitmap;
        }

        public void doUpload ( final Activity context, final Intent data ) {
            CustomAsyncTask<Void , Void , RequestParams> uploadTask = new CustomAsyncTask<Void , Void , RequestParams>( context ) {

                @Override protected RequestParams doInBackground ( Void... params ) {
                    // Stays null when no image is found or PNG compression fails.
                    RequestParams requestParams = null;
                    Bitmap bitmap = getBitmapFromCameraData( data );

                    if( bitmap != null ) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();

                        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
                        if( bitmap.compress( Bitmap.CompressFormat.PNG , 100 , os ) ) {
                            byte[] byteData = os.toByteArray();
                            requestParams = ProfilePhotoUploader.getRequestParams(byteData);
                        }
                    }

                    return requestParams;
                }

                @Override protected void onPostExecute ( RequestParams requestParams ) {
                    super.onPostExecute( requestParams );

                    Uri uri = getImageUploadUrl( );
                    CompassHttpClient.getInstance( ).uploadFile( uri.toString( ) , requestParams , new HttpClientResultCallback( ) {
                        @Override public void didStartRequest ( ) { }

                        @Override public void didFinishRequest ( int statusCode , HttpHeaders headers , Object result ) {
                            // Rebuilds the user's avatar from a new bitmap handler before the
                            // toast, so the UI sees the uploaded photo.
                            BitmapHandler handler = new BitmapHandlerFactory( getActivity( ) ).getBitmapHandler( );
                            User.getInstance( ).updateAvatar( handler );
                            Toast.makeText( getActivity( ) , "Photo Updated" , Toast.LENGTH_LONG ).show( );

                            // Both the success and error paths send this action, so the registered
                            // receiver closes the dialog either way.
                            Intent intent = new Intent( "com.pelnenix.dismissDialog" );
                            LocalBroadcastManager.getInstance( getActivity( ) ).sendBroadcast( intent );
                        }

                        @Override public void didFinishWithError ( final HubError hubError ) {
                            Toast.makeText( getActivity( ) , R.string.picture_upload_failure , Toast.LENGTH_LONG ).show( );

                            Intent intent = new Intent( "com.pelnenix.dismissDialog" );
                            LocalBroadcastManager.getInstance( getActivity( ) ).sendBroadcast( intent );
                        }
                    } );
                }
            };

            // The bitmap loading and PNG encoding run in the background step, and the upload
            // starts in onPostExecute.
            uploadTask.execute();
        }
    }
}
