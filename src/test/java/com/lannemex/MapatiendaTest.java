/*
 * Builds the map screen from an intent carrying latitude, longitude, shop name and a zero-padded
 * distance as string extras. It then checks the header and distance texts, and that the map holds
 * one marker titled with the shop at that position with its info window open. It also checks that
 * the camera targets the shop.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

@RunWith(RobolectricTestRunner.class)
public class MapatiendaTest {

	@Test
	public void showsTheShopWithAMarkerAtItsPosition() {
		Intent intent = new Intent().putExtra("param1", "41.3901").putExtra("param2", "2.1655")
				.putExtra("param3", "Panadería Sol").putExtra("param4", "00000,567");
		Mapatienda activity = Robolectric.buildActivity(Mapatienda.class, intent).setup().get();

		assertEquals("Panadería Sol", Device.text(activity, R.id.cabecera_apli_mapa));
		// The distance extra "00000,567" is shown as "0,567", so the zero padding is cut down to a
		// single digit before the comma.
		assertEquals("0,567", Device.text(activity, R.id.distan8));
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Panadería Sol", marker.getTitle());
		assertEquals(41.3901, marker.getPosition().latitude, 1e-9);
		assertEquals(2.1655, marker.getPosition().longitude, 1e-9);
		assertTrue(marker.isInfoWindowShown());
		assertEquals(41.3901, map.getCameraPosition().target.latitude, 1e-9);
	}
}
