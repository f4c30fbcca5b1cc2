package com.velvotro.android.THN.demos;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class PMGetBearing {

	public static LocationManager lm = null;
	public static Location before = null;
	public static Location after = new Location("null");
	public static Point pBefore = null;
	public static Point pAfter = null;
	public static float res;

	PMGetBearing(Context con) {
		lm = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
		before = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		after.setLongitude(-79.387298584);
		after.setLatitude(43.6418991089);
	}

	public static float calculateBearing(Location before, Location after) {

		pBefore = location2Point(before);
		pAfter = location2Point(after);

		// atan2 measures counterclockwise from east, and -(res - 90) turns that into clockwise
		// from north. Due north gives 90 then 0, and due west gives 180 then -90, which is
		// returned as 270. A degree of longitude spans cos(latitude) of a degree of latitude.
		res = (float) (Math.atan2(pAfter.y - pBefore.y, (pAfter.x - pBefore.x) * Math.cos(Math.toRadians(before.getLatitude()))) * 180.0 / Math.PI);
		res = -(res - 90);

		if (res < 0) {
			return res + 360;
		}

		return res;
	}

	public static Point location2Point(Location aLocation) {
		// Coordinates become integer microdegrees, e.g. -79.387298584 gives -79387298. Longitude
		// and latitude are scaled equally.
		return new Point((int) (aLocation.getLongitude() * 1e6),
				(int) (aLocation.getLatitude() * 1e6));
	}

	public static float testLocation(Context con) {
		// No last known location yet: no bearing to the target, so north
		if (before == null) return 0;
		return calculateBearing(before, after);
	}

}
