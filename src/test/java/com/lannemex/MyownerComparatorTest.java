/*
 * Sorts shop maps keyed by "coditienda" and "distancia" with MyownerComparator and checks that the
 * nearest shop comes first.
 */
package com.lannemex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class MyownerComparatorTest {

	private static HashMap<String, String> tienda(String codigo, String distancia) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("coditienda", codigo);
		map.put("distancia", distancia);
		return map;
	}

	@Test
	public void ordersShopsByTheirZeroPaddedDistance() {
		ArrayList<HashMap<String, String>> tiendas = new ArrayList<HashMap<String, String>>();
		// All distances share one zero-padded width, so "00001,234" < "00002,500" < "00012,000" in
		// both string and numeric order, and the expected order is cerca, medio, lejos.
		tiendas.add(tienda("lejos", "00012,000"));
		tiendas.add(tienda("cerca", "00001,234"));
		tiendas.add(tienda("medio", "00002,500"));
		Collections.sort(tiendas, new MyownerComparator());
		assertEquals("cerca", tiendas.get(0).get("coditienda"));
		assertEquals("medio", tiendas.get(1).get("coditienda"));
		assertEquals("lejos", tiendas.get(2).get("coditienda"));
	}
}
