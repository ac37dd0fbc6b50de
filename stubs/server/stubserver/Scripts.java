// Stand-in for the app's server (which can't be had): the PHP scripts of shared/endpoints.md,
// each answer computed from the request's parameters and the in-memory data (Db).
package stubserver;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Scripts {
	interface Script {
		JSONObject run(Db db, Map<String, String> p) throws JSONException;
	}

	static final Map<String, Script> ALL = new HashMap<>();

	static final List<String> SHOP_LIST_KEYS = Arrays.asList("latitud", "longitud", "coditienda", "cadena", "dto", "cupon",
			"resta_cupon", "ini_dto", "fin_dto", "evento");
	static final List<String> EVENT_KEYS = Arrays.asList("evento", "nombre", "logo_evento", "fondo_recortable", "fondo_panta");
	static final List<String> ACCESS_KEYS = Arrays.asList("usuarioid", "fecha", "momento", "coditienda", "refpro", "seccion",
			"funcion", "latitud", "longitud", "version", "carrito");
	static final List<String> COUPON_KEYS = Arrays.asList("usuarioid", "coditienda", "nom_tienda", "cupon", "fecha", "momento",
			"latitud", "longitud");
	static final List<String> USER_KEYS = Arrays.asList("alias", "cpostal", "telefono", "email", "foto");

	static {
		// Shop code lists (section 3); the name tells the filters: _sel actividad, _mun municipio, _busco buscar_texto.
		for (String n : new String[] { "lee_all_tiendas_cata", "lee_tiendas_sel_cata", "lee_tiendas_mun", "lee_tiendas_sel_mun",
				"lee_all_tiendas_busco_cata_new", "lee_tiendas_sel_busco_cata_new", "lee_tiendas_mun_busco_new",
				"lee_tiendas_sel_mun_busco_new" })
			ALL.put(n, (db, p) -> shopList(db, filters(n, p, "buscar_texto")));
		// Promotions valid today (section 5) and of the day (section 6).
		for (String n : new String[] { "lee_all_promos_cata", "lee_promos_sel_cata", "lee_promos_mun", "lee_promos_sel_mun",
				"lee_all_promos_busco_cata_new", "lee_promos_sel_busco_cata_new", "lee_promos_mun_busco_new",
				"lee_promos_sel_mun_busco_new" })
			ALL.put(n, (db, p) -> promoList(db, filters(n, p, "buscar_texto"), false));
		for (String n : new String[] { "lee_promos_del_dia_cata_new", "lee_promos_dia_sel_cata", "lee_promos_dia_mun",
				"lee_promos_dia_sel_mun" })
			ALL.put(n, (db, p) -> promoList(db, filters(n + "_busco", p, "buscarprod"), true));
		ALL.put("lee_diez_tiendas_new", Scripts::diezTiendas);
		ALL.put("lee_diez_promos_new", Scripts::diezPromos);
		ALL.put("lee_secciones_tienda_new", (db, p) -> answer("secciones", db.where("secciones", "coditienda", p("coditien", p))));
		ALL.put("lee_productos_tien_new", Scripts::productos);
		ALL.put("lee_cupon", (db, p) -> answer("cupones", matching(db.table("cupones"), p, "usuarioid", "coditienda", "cupon")));
		ALL.put("reg_canjea_cupon", Scripts::regCanjeaCupon);
		ALL.put("act_cupon_tienda", Scripts::actCuponTienda);
		ALL.put("lee_usuarios", (db, p) -> answer("usuarios", db.where("usuarios", "usuarioid", p("usuarioid", p))));
		ALL.put("reg_usuarios", (db, p) -> saveUser(db, p, true));
		ALL.put("act_usuarios", (db, p) -> saveUser(db, p, false));
		ALL.put("reg_comentario", Scripts::regComentario);
		ALL.put("lee_comentarios_tien", (db, p) -> comments(db, "coditienda", p("coditien", p)));
		ALL.put("lee_comentarios_usu", (db, p) -> comments(db, "usuarioid", p("usuarioid", p)));
		ALL.put("lee_actividades_new", (db, p) -> answer("actividades", db.table("actividades")));
		ALL.put("lee_all_municipios_cata", (db, p) -> answer("municipios", db.table("municipios")));
		ALL.put("lee_eventos", Scripts::eventos);
		ALL.put("lee_acercade", Scripts::acercade);
		ALL.put("reg_accesos_new", (db, p) -> insert(db, "accesos", ACCESS_KEYS, p));
		ALL.put("register_cata", Scripts::registerCata);
	}

	// ---- helpers ----

	static String p(String key, Map<String, String> p) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static String today() {
		return LocalDate.now().toString();
	}

	static JSONObject status(int success, String message) throws JSONException {
		return new JSONObject().put("success", success).put("message", message);
	}

	/** {success: 1 if rows, else 0; name: rows}; every value a string, never JSON null. */
	static JSONObject answer(String name, List<Map<String, String>> rows) throws JSONException {
		JSONArray a = new JSONArray();
		for (Map<String, String> r : rows) a.put(new JSONObject(r));
		return new JSONObject().put("success", rows.isEmpty() ? 0 : 1).put(name, a)
				.put("message", rows.isEmpty() ? "No hay datos" : "");
	}

	static Map<String, String> pick(Map<String, String> row, List<String> keys) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String k : keys) out.put(k, row.getOrDefault(k, ""));
		return out;
	}

	static List<Map<String, String>> matching(List<Map<String, String>> rows, Map<String, String> p, String... keys) {
		List<Map<String, String>> out = new ArrayList<>();
		synchronized (rows) {
			next: for (Map<String, String> r : rows) {
				for (String k : keys) if (!r.getOrDefault(k, "").equals(p(k, p))) continue next;
				out.add(r);
			}
		}
		return out;
	}

	static JSONObject insert(Db db, String table, List<String> keys, Map<String, String> p) throws JSONException {
		db.table(table).add(pick(p, keys));
		return status(1, "Registro insertado");
	}

	/** Lower case without accents, for the text searches. */
	static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** The filters of a list script, from its name: actividad ("_sel"), municipio ("_mun"), text ("_busco"). */
	static String[] filters(String name, Map<String, String> p, String textKey) {
		return new String[] { name.contains("_sel") ? p("actividad", p) : "", name.contains("_mun") ? p("municipio", p) : "",
				name.contains("_busco") ? fold(p(textKey, p).trim()) : "" };
	}

	/** '' and '0' mean "all". */
	static boolean is(String filter, String value) {
		return filter.isEmpty() || filter.equals("0") || filter.equals(value);
	}

	static boolean contains(String text, String... fields) {
		if (text.isEmpty()) return true;
		for (String f : fields) if (f != null && fold(f).contains(text)) return true;
		return false;
	}

	static Map<String, String> shop(Db db, String code) {
		return db.find("tiendas", "coditienda", code);
	}

	// ---- shops ----

	static JSONObject shopList(Db db, String[] f) throws JSONException {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> s : db.table("tiendas"))
			if (is(f[0], s.get("actividad")) && is(f[1], s.get("municipio")) && contains(f[2], s.get("nombre"), s.get("parrafo")))
				out.add(pick(s, SHOP_LIST_KEYS));
		return answer("tiendas", out);
	}

	/** Full rows of coditien1..10, in that order; a chain code gives the chain's first shop. */
	static JSONObject diezTiendas(Db db, Map<String, String> p) throws JSONException {
		List<Map<String, String>> out = new ArrayList<>();
		for (int i = 1; i <= 10; i++) {
			String code = p("coditien" + i, p);
			if (code.isEmpty()) continue;
			Map<String, String> s = shop(db, code);
			if (s == null) s = db.find("tiendas", "cadena", code);
			if (s != null && !out.contains(s)) out.add(s);
		}
		return answer("tiendas", out);
	}

	// ---- promotions ----

	static boolean validToday(Map<String, String> pr) {
		String t = today();
		return "SI".equals(pr.get("oferta")) && pr.get("ini_ofer").compareTo(t) <= 0 && pr.get("fin_ofer").compareTo(t) >= 0;
	}

	static boolean isChain(Map<String, String> pr) {
		return "C".equals(pr.get("tiendacadena"));
	}

	/** The shop that gives a promotion its position: its own, or for a chain its first shop in the municipality. */
	static Map<String, String> shopOf(Db db, Map<String, String> pr, String municipio) {
		if (!isChain(pr)) {
			Map<String, String> s = shop(db, pr.get("coditienda"));
			return s != null && is(municipio, s.get("municipio")) ? s : null;
		}
		for (Map<String, String> s : db.where("tiendas", "cadena", pr.get("coditienda")))
			if (is(municipio, s.get("municipio"))) return s;
		return null;
	}

	static String nomtienda(Db db, Map<String, String> pr) {
		Map<String, String> owner = isChain(pr) ? db.find("cadenas", "cadena", pr.get("coditienda")) : shop(db, pr.get("coditienda"));
		return owner == null ? "" : owner.get("nombre");
	}

	static JSONObject promoList(Db db, String[] f, boolean ofTheDay) throws JSONException {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> pr : db.table("productos")) {
			if (!validToday(pr) || (ofTheDay && !pr.get("ini_ofer").equals(today())) || !is(f[0], pr.get("actividad"))) continue;
			Map<String, String> s = shopOf(db, pr, f[1]);
			if (s == null || !contains(f[2], pr.get("textoferta"), pr.get("nombre"), pr.get("descrip"), nomtienda(db, pr), s.get("nombre")))
				continue;
			Map<String, String> row = pick(pr, Arrays.asList("refpro", "textoferta", "distancia", "ini_ofer", "fin_ofer"));
			row.put("latitud", s.get("latitud"));
			row.put("longitud", s.get("longitud"));
			out.add(row);
		}
		return answer("productos", out);
	}

	/** Full rows of refpro1..10 in that order, each with its shop's or chain's name as nomtienda. */
	static JSONObject diezPromos(Db db, Map<String, String> p) throws JSONException {
		List<Map<String, String>> out = new ArrayList<>();
		for (int i = 1; i <= 10; i++) {
			String code = p("refpro" + i, p);
			Map<String, String> pr = code.isEmpty() ? null : db.find("productos", "refpro", code);
			if (pr == null) continue;
			Map<String, String> row = new LinkedHashMap<>(pr);
			row.put("nomtienda", nomtienda(db, pr));
			if (!out.contains(row)) out.add(row);
		}
		return answer("productos", out);
	}

	/** Products of shop coditien (and of its chain) in section seccion; '999999', '' or '0' = all sections. */
	static JSONObject productos(Db db, Map<String, String> p) throws JSONException {
		Map<String, String> s = shop(db, p("coditien", p));
		String seccion = p("seccion", p);
		List<Map<String, String>> out = new ArrayList<>();
		if (s != null) for (Map<String, String> pr : db.table("productos")) {
			boolean mine = isChain(pr) ? pr.get("coditienda").equals(s.get("cadena")) : pr.get("coditienda").equals(s.get("coditienda"));
			if (mine && (is(seccion, pr.get("seccion")) || seccion.equals("999999"))) out.add(pr);
		}
		return answer("productos", out);
	}

	// ---- coupons ----

	static JSONObject regCanjeaCupon(Db db, Map<String, String> p) throws JSONException {
		if (p("usuarioid", p).isEmpty() || shop(db, p("coditienda", p)) == null || p("cupon", p).isEmpty())
			return status(0, "Faltan datos del cupón");
		return insert(db, "cupones", COUPON_KEYS, p);
	}

	static JSONObject actCuponTienda(Db db, Map<String, String> p) throws JSONException {
		Map<String, String> s = shop(db, p("coditienda", p));
		if (s == null || !s.get("serie_cupon").equals(p("cupon", p))) return status(0, "Cupón no encontrado");
		int left = Integer.parseInt(s.get("resta_cupon"));
		if (left <= 0) return status(0, "No quedan cupones");
		s.put("resta_cupon", String.valueOf(left - 1));
		return status(1, "Cupón descontado");
	}

	// ---- users ----

	/** reg_usuarios (insert; 0 when the user exists) and act_usuarios (update, keeping fechaalta). */
	static JSONObject saveUser(Db db, Map<String, String> p, boolean insert) throws JSONException {
		String id = p("usuarioid", p);
		if (id.isEmpty()) return status(0, "Falta usuarioid");
		Map<String, String> u = db.find("usuarios", "usuarioid", id);
		if (insert == (u != null)) return status(0, insert ? "El usuario ya existe" : "El usuario no existe");
		String notifi = p("notifi", p);
		if (insert) {
			int auto = 0;
			for (Map<String, String> o : db.table("usuarios")) auto = Math.max(auto, Integer.parseInt(o.get("auto")));
			u = new LinkedHashMap<>();
			u.put("usuarioid", id);
			u.put("notifi", "SI");
			u.put("canti_comen", "0");
			u.put("auto", String.valueOf(auto + 1));
			u.put("fechaalta", p("fechaalta", p).isEmpty() ? today() : p("fechaalta", p));
		}
		u.putAll(pick(p, USER_KEYS));
		if (notifi.equals("SI") || notifi.equals("NO")) u.put("notifi", notifi);
		u.put("fechaactuali", p("fechaactuali", p).isEmpty() ? today() : p("fechaactuali", p));
		if (insert) db.table("usuarios").add(u);
		return status(1, insert ? "Usuario registrado" : "Usuario actualizado");
	}

	// ---- comments ----

	static JSONObject regComentario(Db db, Map<String, String> p) throws JSONException {
		if (db.find("usuarios", "usuarioid", p("usuarioid", p)) == null) return status(0, "Usuario desconocido");
		if (shop(db, p("coditienda", p)) == null) return status(0, "Tienda desconocida");
		if (!p("valor", p).matches("[1-5]")) return status(0, "Valor fuera de rango");
		Map<String, String> c = pick(p, Arrays.asList("usuarioid", "coditienda", "fecha", "momento", "titulo", "valor", "opinion"));
		if (c.get("fecha").isEmpty()) c.put("fecha", today());
		if (c.get("momento").isEmpty())
			c.put("momento", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		c.put("respuesta", "");
		c.put("fecha_resp", "");
		db.table("comentarios").add(c);
		db.recount();
		return status(1, "Comentario grabado");
	}

	/** A shop's comments joined with their authors, or a user's comments joined with their shops; newest first. */
	static JSONObject comments(Db db, String key, String value) throws JSONException {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> c : db.where("comentarios", key, value)) {
			Map<String, String> row = new LinkedHashMap<>(c);
			if (key.equals("coditienda")) {
				Map<String, String> u = db.find("usuarios", "usuarioid", c.get("usuarioid"));
				row.put("alias", u == null ? "" : u.get("alias"));
				row.put("canti_comen", u == null ? "0" : u.get("canti_comen"));
				row.put("foto", u == null ? "" : u.get("foto"));
			} else {
				Map<String, String> s = shop(db, c.get("coditienda"));
				for (String k : new String[] { "nombre", "poblacion", "comenta", "fototienda" }) row.put(k, s == null ? "" : s.get(k));
			}
			out.add(row);
		}
		out.sort(Comparator.comparing((Map<String, String> r) -> r.get("momento")).reversed());
		return answer("productos", out);
	}

	// ---- reference lists, texts, devices ----

	static JSONObject eventos(Db db, Map<String, String> p) throws JSONException {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> e : db.table("eventos"))
			if (e.get("ini").compareTo(today()) <= 0 && e.get("fin").compareTo(today()) >= 0) out.add(pick(e, EVENT_KEYS));
		return answer("eventos", out);
	}

	/** The about texts in idioma, else in Spanish. */
	static JSONObject acercade(Db db, Map<String, String> p) throws JSONException {
		List<Map<String, String>> rows = db.where("acercade", "idioma", p("idioma", p));
		return answer("acercade", rows.isEmpty() ? db.where("acercade", "idioma", "es") : rows);
	}

	/** Insert or replace the device registration (same regId or same e-mail). */
	static JSONObject registerCata(Db db, Map<String, String> p) throws JSONException {
		if (p("regId", p).isEmpty()) return status(0, "Falta regId");
		db.table("registros").removeIf(r -> r.get("regId").equals(p("regId", p)) || (!p("email", p).isEmpty() && r.get("email").equals(p("email", p))));
		return insert(db, "registros", Arrays.asList("name", "email", "regId"), p);
	}
}
