/*
 * Checks the compass camera demo. The screen goes fullscreen, runs a camera preview for the
 * surface's lifetime, and turns an arrow by the bearing to the last known location minus the
 * device heading. Private fields are read by reflection to reach the camera and the sensor
 * listener. PMGetBearing.calculateBearing is also checked on its own for clockwise bearings from
 * north.
 */
package com.velvotro.android.THN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.velvotro.android.THN.demos.PMCameraActivity;
import com.velvotro.android.THN.demos.PMGetBearing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

public class CameraTest extends AppTestBase {

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * The declaring class is passed because getDeclaredField finds only fields declared on that
	 * exact class.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void compassCameraRunsThePreviewAndTurnsTheArrow() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The simulated fix gives the screen a last known location to take the bearing from.
		shadowOf(locations).simulateLocation(at(43.6418991089, -80.387298584));
		PMCameraActivity camera = Robolectric.buildActivity(PMCameraActivity.class).setup().get();
		assertTrue((camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.cameraSurface);
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
		// The test plays the surface lifecycle itself, calling each registered callback as if a
		// 640 by 480 surface had appeared.
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		Camera opened = (Camera) field(field(camera, PMCameraActivity.class, "mPreview"), com.velvotro.android.THN.demos.Preview.class, "mCamera");
		assertTrue(shadowOf(opened).isPreviewing());

		ViewGroup content = (ViewGroup) camera.findViewById(android.R.id.content);
		// The arrow view is the last child added to the content frame.
		View arrow = content.getChildAt(content.getChildCount() - 1);
		assertEquals("SampleView", arrow.getClass().getSimpleName());
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// due east of the last location: bearing 90; a heading of 30 turns the arrow by 60
		((android.hardware.SensorListener) field(camera, PMCameraActivity.class, "mListener")).onSensorChanged(android.hardware.SensorManager.SENSOR_ORIENTATION, new float[] { 30, 0, 0 });
		assertEquals(90, PMGetBearing.res, 0.5);
		float[] turned = new float[1];
		// A Canvas that only records the angle passed to rotate captures the arrow's turn.
		arrow.draw(new Canvas() {
			@Override
			public void rotate(float degrees) {
				turned[0] = degrees;
			}
		});
		assertEquals(60, turned[0], 0.5);

		// Destroying the surface must stop the preview.
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
		assertFalse(shadowOf(opened).isPreviewing());
	}

	@Test
	public void compassWithoutALocationPointsNorth() throws Exception {
		PMCameraActivity camera = Robolectric.buildActivity(PMCameraActivity.class).setup().get();
		((android.hardware.SensorListener) field(camera, PMCameraActivity.class, "mListener")).onSensorChanged(android.hardware.SensorManager.SENSOR_ORIENTATION, new float[] { 30, 0, 0 });
		// Without any location fix the bearing field stays 0, whatever the heading.
		assertEquals(0, (Float) field(camera, PMCameraActivity.class, "bear"), 0);
	}

	@Test
	public void bearingIsClockwiseFromNorth() {
		Location here = at(43.0, -79.0);
		// One degree north gives 0, one east gives 90, and one west gives 270, not -90.
		assertEquals(0, PMGetBearing.calculateBearing(here, at(44.0, -79.0)), 0.01);
		assertEquals(90, PMGetBearing.calculateBearing(here, at(43.0, -78.0)), 0.01);
		assertEquals(270, PMGetBearing.calculateBearing(here, at(43.0, -80.0)), 0.01);
	}
}
