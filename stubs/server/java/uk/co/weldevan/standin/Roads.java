/*
 * Part of the stand-in server (see StandInServer): the roads of its data folder (roads.json) with
 * their junctions and cameras, the junction rows of the road reference data service, and a small
 * route finder over the junctions, where roads meet at junctions that link to each other.
 */
package uk.co.weldevan.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Roads {

	/** Speed on the roads joining two linked junctions, and from and to the ends of a route, in km/h. */
	private static final double LINK_SPEED = 48;
	/** The longest gap between two points of a drawn line, in metres. */
	private static final double LINE_STEP = 500;

	// Data holders read by Gson: their field names are the keys of roads.json.
	static final class Junction {
		String id, number;
		double lat, lon;
		Map<String, String> name, minor;
		List<String> links = new ArrayList<>();
		transient String road;
		transient int distance; // metres from the road's first junction
	}

	static final class Camera {
		String id, after, image;
		double lat, lon;
		Map<String, String> name, sharing;
		transient int distance;
	}

	static final class Road {
		String road;
		double speed; // km/h
		List<Junction> junctions;
		List<Camera> cameras = new ArrayList<>();
	}

	private static final class Data {
		List<Road> roads;
	}

	/** A route: its junctions in order, its line from start to end, its length and its time. */
	static final class Route {
		final List<Junction> junctions = new ArrayList<>();
		final List<double[]> line = new ArrayList<>();
		double metres, seconds;
	}

	final List<Road> mRoads;
	final Map<String, Junction> mJunctions = new LinkedHashMap<>();
	/** For each junction id, the junctions next to it and the speed between them. */
	private final Map<String, Map<String, Double>> mEdges = new HashMap<>();

	Roads(File dataDir) throws IOException {
		mRoads = StandInServer.readJson(new File(dataDir, "roads.json"), Data.class).roads;
		for (Road road : mRoads) {
			Junction previous = null;
			for (Junction junction : road.junctions) {
				junction.road = road.road;
				if (previous != null) {
					junction.distance = previous.distance + (int) Math.round(metres(previous, junction));
					addEdge(previous.id, junction.id, road.speed);
				}
				mJunctions.put(junction.id, junction);
				previous = junction;
			}
			for (Camera camera : road.cameras) {
				Junction after = mJunctions.get(camera.after);
				camera.distance = after.distance + (int) Math.round(metres(after.lat, after.lon, camera.lat, camera.lon));
			}
		}
		for (Junction junction : mJunctions.values()) {
			for (String link : junction.links) {
				addEdge(junction.id, link, LINK_SPEED);
			}
		}
	}

	private void addEdge(String a, String b, double speed) {
		mEdges.computeIfAbsent(a, k -> new HashMap<>()).put(b, speed);
		mEdges.computeIfAbsent(b, k -> new HashMap<>()).put(a, speed);
	}

	double speed(String road) {
		for (Road r : mRoads) {
			if (r.road.equals(road)) {
				return r.speed;
			}
		}
		return LINK_SPEED;
	}

	/** The rows of the service's "junctions" answer: one per junction and one per camera. */
	JsonObject junctionsJson() {
		JsonArray rows = new JsonArray();
		for (Road road : mRoads) {
			for (Junction junction : road.junctions) {
				JsonObject row = row(junction.id, "Junction", road.road, junction.lat, junction.lon, junction.distance, junction.name);
				row.addProperty("DescMinorRd_smartphone_app", junction.minor.get("en"));
				row.addProperty("DescMinorRdW_smartphone_app", junction.minor.get("cy"));
				for (int i = 1; i <= 3; i++) {
					Junction other = i <= junction.links.size() ? mJunctions.get(junction.links.get(i - 1)) : null;
					row.addProperty("Intersection_" + i + "_ID_smartphone_app", other == null ? "" : other.id);
					row.addProperty("Intersection_" + i + "_name_smartphone_app", other == null ? "" : other.road);
				}
				addCamera(row, "", null, null);
				rows.add(row);
			}
			for (Camera camera : road.cameras) {
				JsonObject row = row(camera.id, "Camera", road.road, camera.lat, camera.lon, camera.distance, camera.name);
				row.addProperty("DescMinorRd_smartphone_app", "");
				row.addProperty("DescMinorRdW_smartphone_app", "");
				for (int i = 1; i <= 3; i++) {
					row.addProperty("Intersection_" + i + "_ID_smartphone_app", "");
					row.addProperty("Intersection_" + i + "_name_smartphone_app", "");
				}
				addCamera(row, StandInServer.CAMERA_URL + camera.image, camera.name, camera.sharing);
				rows.add(row);
			}
		}
		JsonObject result = new JsonObject();
		result.add("GetJunctionsResult", rows);
		return result;
	}

	private static JsonObject row(String id, String type, String road, double lat, double lon, int distance, Map<String, String> name) {
		JsonObject row = new JsonObject();
		row.addProperty("TW_ID_smartphone_app", id);
		row.addProperty("Type_smartphone_app", type);
		row.addProperty("Road", road);
		row.addProperty("Latitude", lat);
		row.addProperty("Longitude", lon);
		row.addProperty("Distance_smartphone_app", distance);
		row.addProperty("markerpost_major", distance / 1000);
		row.addProperty("markerpost_minor", distance % 1000 / 100);
		row.addProperty("junction_description_ENG", name.get("en"));
		row.addProperty("junction_description_WELSH", name.get("cy"));
		return row;
	}

	private static void addCamera(JsonObject row, String url, Map<String, String> name, Map<String, String> sharing) {
		row.addProperty("Camera_URL_smartphone_app", url);
		row.addProperty("Camera_Desc_EN_smartphone_app", name == null ? "" : name.get("en"));
		row.addProperty("Camera_Desc_WE_smartphone_app", name == null ? "" : name.get("cy"));
		row.addProperty("Camera_Sharing_Desc_EN_smartphone_app", sharing == null ? "" : sharing.get("en"));
		row.addProperty("Camera_Sharing_Desc_WE_smartphone_app", sharing == null ? "" : sharing.get("cy"));
	}

	/**
	 * The fastest (by time) or shortest (by length) way between two points: from the junctions
	 * nearest the start, along roads and links, to the junctions nearest the end (Dijkstra).
	 * Null when no junction links the two.
	 */
	Route route(double fromLat, double fromLon, double toLat, double toLon, boolean fastest) {
		Set<Junction> ends = nearest(toLat, toLon);
		Map<Junction, Double> cost = new HashMap<>();
		Map<Junction, Junction> previous = new HashMap<>();
		Set<Junction> done = new HashSet<>();
		for (Junction start : nearest(fromLat, fromLon)) {
			cost.put(start, 0.0);
		}
		Junction end = null;
		while (end == null) {
			Junction current = null;
			for (Junction junction : cost.keySet()) {
				if (!done.contains(junction) && (current == null || cost.get(junction) < cost.get(current))) {
					current = junction;
				}
			}
			if (current == null) {
				return null;
			}
			if (ends.contains(current)) {
				end = current;
			}
			done.add(current);
			for (Map.Entry<String, Double> edge : mEdges.getOrDefault(current.id, new HashMap<>()).entrySet()) {
				Junction next = mJunctions.get(edge.getKey());
				double metres = metres(current, next);
				double c = cost.get(current) + (fastest ? metres / edge.getValue() : metres);
				if (!cost.containsKey(next) || c < cost.get(next)) {
					cost.put(next, c);
					previous.put(next, current);
				}
			}
		}
		Route route = new Route();
		for (Junction junction = end; junction != null; junction = previous.get(junction)) {
			route.junctions.add(0, junction);
		}
		route.line.add(new double[] {fromLat, fromLon});
		Junction last = null;
		for (Junction junction : route.junctions) {
			addLeg(route, junction.lat, junction.lon, last == null ? LINK_SPEED : mEdges.get(last.id).get(junction.id));
			last = junction;
		}
		addLeg(route, toLat, toLon, LINK_SPEED);
		return route;
	}

	/** The junction nearest the point, with any others within 50 m of it (such as linked ones). */
	private Set<Junction> nearest(double lat, double lon) {
		double min = Double.MAX_VALUE;
		for (Junction junction : mJunctions.values()) {
			min = Math.min(min, metres(lat, lon, junction.lat, junction.lon));
		}
		Set<Junction> nearest = new HashSet<>();
		for (Junction junction : mJunctions.values()) {
			if (metres(lat, lon, junction.lat, junction.lon) <= min + 50) {
				nearest.add(junction);
			}
		}
		return nearest;
	}

	private static void addLeg(Route route, double lat, double lon, double speed) {
		double[] from = route.line.get(route.line.size() - 1);
		double metres = metres(from[0], from[1], lat, lon);
		addLine(route.line, lat, lon);
		route.metres += metres;
		route.seconds += metres / (speed / 3.6);
	}

	/** Adds points up to lat, lon to the line, no more than LINE_STEP apart. */
	static void addLine(List<double[]> line, double lat, double lon) {
		double[] from = line.get(line.size() - 1);
		int steps = (int) Math.ceil(metres(from[0], from[1], lat, lon) / LINE_STEP);
		for (int i = 1; i <= steps; i++) {
			line.add(new double[] {from[0] + (lat - from[0]) * i / steps, from[1] + (lon - from[1]) * i / steps});
		}
	}

	static double metres(Junction a, Junction b) {
		return metres(a.lat, a.lon, b.lat, b.lon);
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
