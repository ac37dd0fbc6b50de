// Stand-in for the app's server (which can't be had): its database, kept in memory.
// Loaded from the classpath resource stubserver/data.json (stubs/server-data), see the comment at its top.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tables of rows; every row is a map of field name to string value (never null). */
final class Db {
	static final String RESOURCE = "data.json";
	private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?( \\d\\d:\\d\\d:\\d\\d)?");

	final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

	static Db load() {
		try (InputStream in = Db.class.getResourceAsStream(RESOURCE)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new Db(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)), LocalDate.now());
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stubserver: cannot load " + RESOURCE, e);
		}
	}

	private Db(JSONObject json, LocalDate today) throws JSONException {
		JSONObject images = json.getJSONObject("imagenes");
		JSONObject defaults = json.getJSONObject("defaults");
		for (Iterator<String> names = json.keys(); names.hasNext();) {
			String name = names.next();
			JSONArray rows = json.optJSONArray(name);
			if (rows == null) continue;
			List<Map<String, String>> table = Collections.synchronizedList(new ArrayList<Map<String, String>>());
			JSONObject dflt = defaults.optJSONObject(name);
			for (int i = 0; i < rows.length(); i++) {
				Map<String, String> row = new LinkedHashMap<>();
				for (JSONObject src : new JSONObject[] { rows.getJSONObject(i), dflt }) {
					if (src == null) continue;
					for (Iterator<String> keys = src.keys(); keys.hasNext();) {
						String key = keys.next();
						if (!row.containsKey(key)) row.put(key, resolve(src.getString(key), images, today));
					}
				}
				table.add(row);
			}
			tables.put(name, table);
		}
		recount();
	}

	/** "@name" is an image of "imagenes"; "today", "today+N", "today-N" (+ " HH:mm:ss") a date from today. */
	private static String resolve(String v, JSONObject images, LocalDate today) throws JSONException {
		if (v.startsWith("@") && images.has(v.substring(1))) return images.getString(v.substring(1));
		Matcher m = RELATIVE.matcher(v);
		if (!m.matches()) return v;
		LocalDate d = m.group(1) == null ? today : today.plusDays(Long.parseLong(m.group(1)));
		return d + (m.group(2) == null ? "" : m.group(2));
	}

	List<Map<String, String>> table(String name) {
		List<Map<String, String>> t = tables.get(name);
		if (t == null) throw new IllegalArgumentException("stubserver: no table " + name + ", only " + tables.keySet());
		return t;
	}

	/** Rows whose field key equals value (a copy of the list; the rows themselves are live). */
	List<Map<String, String>> where(String name, String key, String value) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : table(name)) if (r.getOrDefault(key, "").equals(value)) out.add(r);
		return out;
	}

	Map<String, String> find(String name, String key, String value) {
		List<Map<String, String>> rows = where(name, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Keeps the shops' comenta (count) and valor (average) and the users' canti_comen in step with the comments. */
	void recount() {
		for (Map<String, String> shop : table("tiendas")) {
			List<Map<String, String>> cs = where("comentarios", "coditienda", shop.get("coditienda"));
			double sum = 0;
			for (Map<String, String> c : cs) sum += Double.parseDouble(c.get("valor"));
			shop.put("comenta", String.valueOf(cs.size()));
			shop.put("valor", cs.isEmpty() ? "0" : String.format(Locale.ROOT, "%.1f", sum / cs.size()));
		}
		for (Map<String, String> user : table("usuarios"))
			user.put("canti_comen", String.valueOf(where("comentarios", "usuarioid", user.get("usuarioid")).size()));
	}
}
