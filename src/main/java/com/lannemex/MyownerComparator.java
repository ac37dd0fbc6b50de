package com.lannemex;

import java.util.Comparator;
import java.util.HashMap;

// Ordena por distancia (texto con ceros delante, de menor a mayor)
public class MyownerComparator implements Comparator<HashMap<String, String>> {

	@Override
	public int compare(HashMap<String, String> a, HashMap<String, String> b) {
		// Text order puts "0090" before "0150" but "90" after "150". A null distancia throws.
		return a.get("distancia").compareTo(b.get("distancia"));
	}
}
