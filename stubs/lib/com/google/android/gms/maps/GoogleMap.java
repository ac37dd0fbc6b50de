// Stand-in for Google Maps v2's GoogleMap: keeps the markers added and the camera's position.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(null, 2);

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	/** The markers on the map (the stand-in's view of what a renderer would draw). */
	public final List<Marker> getMarkers() {
		return markers;
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
	}

	/**
	 * Jumps at once and calls onFinish before returning; the library animates and calls back
	 * later.
	 */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		camera = update.apply(camera);
		if (callback != null) {
			callback.onFinish();
		}
	}
}
