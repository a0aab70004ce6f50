package com.pelnenix.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.CustomCameraController;
import com.pelnenix.bearing.client.util.BitmapTransformer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for launching camera and getting image data back. Needs to be instantiated from an activity.
 */
public class CameraHandler {
	/**
	 * Tag passed to CCLogger by the debug logging in handleActivityResult.
	 */
	public static final String TAG = CameraHandler.class.getSimpleName();

	private FragmentActivity activity;
	/**
	 * Path the camera is told to write to. createCameraIntent sets it, the second constructor can
	 * restore it, and handleActivityResult clears it after a RESULT_OK result that yields an image.
	 */
	private String mCameraFilePath;

	/**
	 * Constructor for CameraHandler when camera isn't being used.
	 *
	 * @param activity Activity from which ActivityResult is called.
	 */
	public CameraHandler(FragmentActivity activity) {
		this.activity = activity;
		this.mCameraFilePath = null;
	}

	/**
	 * Constructor for CameraHandler when camera is being used.
	 *
	 * @param activity Activity from which ActivityResult is called.
	 * @param cameraFilePath Filename of an previously file that was being used as the source for the camera
	 */
	public CameraHandler(FragmentActivity activity, String cameraFilePath) {
		this.activity = activity;
		this.mCameraFilePath = cameraFilePath;
	}

	/**
	 * Returns false when there is no activity or package manager, and true if either a back or a
	 * front camera is reported.
	 */
	public boolean deviceHasCameraHardware() {
		if (activity == null || activity.getPackageManager() == null) {
			return false;
		}

		// check if the device is equipped with a camera (either front or back camera)
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * Starts a startActivityForResult call with the camera intent.
	 *
	 * @param context Fragment on which the Intent is launches
	 * @return Uri of the file the camera writes to
	 */
	public Uri captureImage(Fragment context) {
		Intent intent = createCameraIntent();
		// Request code 100 is fixed here, so the caller's result handling must match 100. The
		// return below must stay after createCameraIntent, which is what sets the path it parses.
		context.startActivityForResult(intent, 100);
		return Uri.parse(mCameraFilePath);
	}

	/**
	 * Gets a photo file Uri for a camera photo.
	 *
	 * @param type Use 1 for a media type image
	 * @return Uri Reference to the new Media file (null if some error occurs)
	 */
	public static Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return (mediaFile == null) ? null : Uri.fromFile(mediaFile);
	}

	/**
	 * Create a File for saving an image. Uses external storage that is publicly available.
	 *
	 * @param type Use 1 for a media type image
	 * @return File Reference to the new Media file (null if some error occurs)
	 */
	private static File getOutputMediaFile(int type) {

		// To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState() before
		// doing this.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getPhotoStorageArea());

		// This location works best if you want the created images to be shared between applications and persist after your
		// app has been uninstalled.

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				if (DebugConstants.DEBUG) {
					CCLogger.warn("DetailFragment", "failed to create directory");
				}
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		// Only type 1 yields a file. Any other type, like a failed mkdirs, gives null. Names have
		// one-second resolution, e.g. IMG_yyyyMMdd_HHmmss.jpg, so two calls in the same second
		// produce the same name.
		if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		}
		else {
			return null;
		}
		return mediaFile;
	}

	/**
	 * Create an chooser intent to select the source to get image from. The source can be camera's (front/back) or gallery.
	 * Camera Intent and an openable document intent are included in the chooser intent.
	 *
	 * @param openCamera
	 * @param openFileChooser
	 */
	public Intent createFileChooserIntent(boolean openCamera, boolean openFileChooser) {
		Intent mainIntent;
		// Camera only gives the camera intent itself. Chooser only gives a chooser with no extra
		// entries.
		if (openCamera && !openFileChooser) {
			mainIntent = createCameraIntent();
		} else if (!openCamera && openFileChooser) {
			mainIntent = createChooserIntent();
		} else {
			// Both flags true, and also both false, give a chooser that offers the camera as an
			// extra entry.
			mainIntent = createChooserIntent(createCameraIntent());
		}

		// Added in all three branches. For a chooser this is the target intent whose handlers are
		// listed next to the initial intents.
		mainIntent.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
		return mainIntent;
	}

	/**
	 * Create a chooser intent to select the source to get image from. The source can be camera's (front/back) or gallery.
	 * If additional intents are supplied, they are also included into chooser.
	 */
	private Intent createChooserIntent(Intent... additionalIntent) {
		Intent starterIntent = new Intent(Intent.ACTION_CHOOSER);
		// With no arguments this is an empty array, and the chooser then lists only the
		// document/gallery handlers.
		starterIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, additionalIntent);
		starterIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.cc_account_settings_choose_photo));
		return starterIntent;
	}

	/**
	 * Create an intent to start a document from the Storage Access Framework (Kitkat) or from Image Picker for pre-kitkat devices.
	 *
	 * @return an Intent from which user can select the document to select an attachment
	 */
	private Intent createOpenableIntent(String fileType) {
		Intent starterIntent;
		// Document picker from API 19 (KitKat) on, plain content picker before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			starterIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			starterIntent = new Intent(Intent.ACTION_GET_CONTENT);
		}

		starterIntent.addCategory(Intent.CATEGORY_OPENABLE);
		// Restricts the picker to content on the device and to items that can be opened as a
		// stream.
		starterIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		starterIntent.setType(fileType);
		return starterIntent;
	}

	/**
	 * Create a camera intent to picture from camera.
	 *
	 * @return intent to start camera
	 */
	private Intent createCameraIntent() {

		// Explicit intent to the in-app camera screen rather than a system camera app.
		Intent starterIntent = new Intent(activity, CustomCameraController.class);

		// create a app-specific directory for the photo
		File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File pelneNixPictureDirectory = new File(pictureDirectory.getAbsolutePath() + File.separator + getPhotoStorageArea());
		pelneNixPictureDirectory.mkdirs();
		// Every call replaces the pending path with a millisecond-named file, e.g.
		// DCIM/ExamplePhotos/1234567890123.jpg. This differs from the IMG_ naming in
		// getOutputMediaFile.
		mCameraFilePath = pelneNixPictureDirectory.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		starterIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
		return starterIntent;
	}

	/**
	 * Returns a Uri object from the async call from startActivityForResult() with a camera intent.
	 *
	 * @return Uri Reference to the image file (null if there is an error)
	 */
	public Uri getCameraResultUri() {
		Uri resultUri = null;
		// Requires a pending path, set either by createCameraIntent or by the second constructor.
		File tempFile = new File(mCameraFilePath);
		if (tempFile.exists()) {
			resultUri = Uri.fromFile(tempFile);
		}
		return resultUri;
	}

	/**
	 * This method handles the return data from the startActivityForResult() calls.
	 *
	 * @param resultCode     The result code Android gives back to this class when opening the photo gallery
	 * @param intent         The result Intent that gives us the image URL
	 * @return Uri Reference to the image file (<b>null</b> if <i>resultCode</i> is not equal to RESULT_OK)
	 */
	public Uri handleActivityResult(int resultCode, Intent intent) {
		// DEBUG is always false, so this and the other CCLogger calls here never run unless that
		// flag is edited.
		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "handleActivityResult", String.format("resultCode = %s, intent = %s, mCameraFilePath = %s", resultCode, intent, mCameraFilePath));
		}
		Uri resultUri = null;
		// Any other result code returns null and leaves the pending camera path untouched.
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = null;

			// Check if the result includes a file URL
			selectedImageUri = (intent == null ? null : intent.getData());

			// Try to get the bitmap thumbnail if there is no URL
			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "handleActivityResult", String.format("selected image file url = %s", (selectedImageUri != null) ? selectedImageUri.toString() : "NONE"));
			}
			// A result with no data Uri is treated as a camera capture of the pending file.
			if (selectedImageUri == null) {
				if (intent == null || mCameraFilePath == null) {
					// The pending path is the only source, and without one null is returned.
					if (mCameraFilePath == null || (selectedImageUri = Uri.parse(mCameraFilePath)) == null) {
						if (DebugConstants.DEBUG) {
							CCLogger.log(TAG, "handleActivityResult", "no captured image URI");
						}
						return resultUri;
					}
				}
				// Here the pending path is set; a missing file means no image, and null is returned.
				File resultFile = new File(mCameraFilePath);
				if (resultFile.exists()) {
					selectedImageUri = Uri.fromFile(resultFile);
					// Asks the media scanner to index the new file so other apps can see it.
					activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, selectedImageUri));
				} else {
					return resultUri;
				}

				// notify change
				activity.getContentResolver().notifyChange(selectedImageUri, null);

				Bitmap imageBitmap = BitmapTransformer.getThumbnail(mCameraFilePath);
				// The caller receives the MediaStore Uri of an inserted thumbnail, or the file Uri
				// built above when the thumbnail cannot be inserted.
				String insertedImageUri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageBitmap, null, null);
				if (insertedImageUri != null) {
					selectedImageUri = Uri.parse(insertedImageUri);
				}

				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// If the camera sent no "data" bitmap, a thumbnail of the saved file is
						// put under that key.
						if ((imageBitmap = (Bitmap) extras.get("data")) == null) {
							imageBitmap = BitmapTransformer.getThumbnail(mCameraFilePath);
							extras.putParcelable("data", imageBitmap);
						}
					}
				}
			}

			if (DebugConstants.DEBUG) {
				CCLogger.log(TAG, "handleActivityResult", String.format("selectedImage url = %s", (selectedImageUri != null) ? selectedImageUri.toString() : "NONE"));
			}

			// After this, getCameraResultUri cannot be used until a new camera intent sets a path
			// again.
			mCameraFilePath = null;
			resultUri = selectedImageUri;
		}
		return resultUri;
	}

	/**
	 * Folder under DCIM shared by both path builders. Changing it moves where new photos go.
	 */
	private static String getPhotoStorageArea() {
		return "ExamplePhotos";
	}
}
