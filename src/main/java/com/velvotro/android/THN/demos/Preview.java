/*
 * Keeps one camera in mCamera across the surface callbacks; null means no camera is held, and the
 * later callbacks return early on it.
 */
package com.velvotro.android.THN.demos;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Runs the camera preview on a surface: opened when it is created, started when it changes, released when it goes. */
public class Preview implements SurfaceHolder.Callback {

	Camera mCamera;

	public Preview(Context context) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// When the surface can't be bound, the camera is freed at once and left null, so the
			// later callbacks do nothing.
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) return;
		Camera.Parameters parameters = mCamera.getParameters();
		// The preview size is set to the surface's own width and height.
		parameters.setPreviewSize(width, height);
		mCamera.setParameters(parameters);
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null) return;
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
