/*
 * Part of the stand-in server (see StandInServer): the traffic feed, the route feed, the
 * predefined journey-time locations, the current journey delays and the next-hour predictions,
 * worked out from traffic.json, journeys.json and the roads, at the time of the request.
 */
package uk.co.weldevan.standin;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import uk.co.weldevan.standin.Roads.Junction;

final class Traffic {

	private static final String FEED_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:georss=\"http://www.georss.org/georss\">\n";
	/** Traffic lying this near (metres) to a point of a route comes with the route. */
	private static final double NEAR_ROUTE = 2000;

	// Data holders read by Gson: their field names are the keys of traffic.json and journeys.json.
	private static final class Entry {
		String id, feed, priority, category, from, to, impact, impacttype;
		double at;
		boolean closure;
		Integer start, end, reported, updated; // minutes from now
		Map<String, String> message, text;
	}

	private static final class Location {
		String id, from, to;
		Double speed; // km/h now, null when there is no data
		double clears; // minutes until the delay has gone
	}

	private static final class Entries {
		List<Entry> entries;
	}

	private static final class Locations {
		List<Location> locations;
	}

	private final Roads mRoads;
	private final List<Entry> mEntries;
	private final List<Location> mLocations;

	Traffic(File dataDir, Roads roads) throws IOException {
		mRoads = roads;
		mEntries = StandInServer.readJson(new File(dataDir, "traffic.json"), Entries.class).entries;
		mLocations = StandInServer.readJson(new File(dataDir, "journeys.json"), Locations.class).locations;
	}

	/** The traffic entries inside the box (top-left and bottom-right lat, lon; null for all). */
	String feed(boolean welsh, double[] box) {
		StringBuilder sb = new StringBuilder(FEED_START);
		for (Entry entry : mEntries) {
			if (inBox(point(entry), box)) {
				entry(sb, entry, welsh);
			}
		}
		return sb.append("</feed>\n").toString();
	}

	/** The fastest (RF<n>) and shortest (RS<n>) routes, then the traffic near either of them. */
	String routeFeed(boolean welsh, double[] box, double fromLat, double fromLon, double toLat, double toLon) {
		StringBuilder sb = new StringBuilder(FEED_START);
		Roads.Route fastest = mRoads.route(fromLat, fromLon, toLat, toLon, true);
		Roads.Route shortest = mRoads.route(fromLat, fromLon, toLat, toLon, false);
		if (fastest != null) {
			route(sb, fastest, "RF", welsh);
			route(sb, shortest, "RS", welsh);
			for (Entry entry : mEntries) {
				double[] point = point(entry);
				if (inBox(point, box) && (near(point, fastest) || near(point, shortest))) {
					entry(sb, entry, welsh);
				}
			}
		}
		return sb.append("</feed>\n").toString();
	}

	private void route(StringBuilder sb, Roads.Route route, String prefix, boolean welsh) {
		Set<String> roads = new LinkedHashSet<>();
		StringBuilder line = new StringBuilder();
		for (Junction junction : route.junctions) {
			roads.add(junction.road);
		}
		for (double[] point : route.line) {
			line.append(line.length() > 0 ? " " : "").append(latLon(point));
		}
		for (int i = 0; i < route.junctions.size(); i++) {
			Junction junction = route.junctions.get(i);
			sb.append("<entry>");
			el(sb, "id", prefix + i);
			el(sb, "title", text(junction.name, welsh));
			el(sb, "summary", junction.road);
			el(sb, "primarylatlon", latLon(new double[] {junction.lat, junction.lon}));
			if (i == 0) {
				String via = String.join(", ", roads);
				if (prefix.equals("RF")) {
					el(sb, "messageenh", welsh ? "Llwybr cyflymaf ar hyd " + via : "Fastest route via " + via);
				} else {
					el(sb, "messageenh", welsh ? "Llwybr byrraf ar hyd " + via : "Shortest route via " + via);
				}
				el(sb, "distance", String.format(Locale.ROOT, "%.1f %s", route.metres / 1609.344, welsh ? "milltir" : "miles"));
				// Minutes: the app shows it as hours and minutes.
				el(sb, "traveltime", String.valueOf((int) Math.ceil(route.seconds / 60)));
				el(sb, "georss:line", line.toString());
			}
			sb.append("</entry>\n");
		}
	}

	private void entry(StringBuilder sb, Entry entry, boolean welsh) {
		Junction from = mRoads.mJunctions.get(entry.from), to = mRoads.mJunctions.get(entry.to);
		String title = from.road + " " + direction(from, to, welsh) + " " + text(from.name, welsh)
				+ (welsh ? " i " : " to ") + text(to.name, welsh);
		String text = text(entry.text, welsh);
		double[] point = point(entry);
		sb.append("<entry>");
		el(sb, "id", entry.id);
		el(sb, "title", title);
		el(sb, "updated", time(entry.updated, "dd/MM/yyyy HH:mm"));
		el(sb, "feed", entry.feed);
		el(sb, "direction", direction(from, to, welsh));
		el(sb, "priority", entry.priority);
		el(sb, "category", entry.category);
		el(sb, "impact", entry.impact);
		el(sb, "impacttype", entry.impacttype);
		el(sb, "message", text(entry.message, welsh));
		el(sb, "messageenh", text);
		el(sb, "reportedon", time(entry.reported, "dd/MM/yyyy HH:mm"));
		el(sb, "updatedon", time(entry.updated, "dd/MM/yyyy HH:mm"));
		el(sb, "road", from.road);
		el(sb, "primary", text(from.name, welsh));
		el(sb, "secondary", text(to.name, welsh));
		el(sb, "primarylatlon", latLon(point));
		el(sb, "secondarylatlon", latLon(new double[] {to.lat, to.lon}));
		el(sb, "validitystarttime", time(entry.start, "dd/MM/yyyy HH:mm:ss"));
		el(sb, "validityendtime", time(entry.end, "dd/MM/yyyy HH:mm:ss"));
		el(sb, "summary", "<b>" + title + "</b><br/>" + text);
		el(sb, "georss:point", latLon(point).replace(',', ' '));
		if (entry.closure) {
			List<double[]> line = new ArrayList<>();
			line.add(new double[] {from.lat, from.lon});
			Roads.addLine(line, to.lat, to.lon);
			StringBuilder points = new StringBuilder();
			for (double[] p : line) {
				points.append(points.length() > 0 ? " " : "").append(latLon(p));
			}
			el(sb, "georss:line", points.toString());
		}
		sb.append("</entry>\n");
	}

	/** The entry's place: the given fraction of the way from its first junction to its second. */
	private double[] point(Entry entry) {
		Junction from = mRoads.mJunctions.get(entry.from), to = mRoads.mJunctions.get(entry.to);
		return new double[] {from.lat + (to.lat - from.lat) * entry.at, from.lon + (to.lon - from.lon) * entry.at};
	}

	private static boolean inBox(double[] point, double[] box) {
		return box == null || (point[0] <= box[0] && point[1] >= box[1] && point[0] >= box[2] && point[1] <= box[3]);
	}

	private static boolean near(double[] point, Roads.Route route) {
		for (double[] p : route.line) {
			if (Roads.metres(point[0], point[1], p[0], p[1]) <= NEAR_ROUTE) {
				return true;
			}
		}
		return false;
	}

	String predefinedLocations() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<predefinedLocations>\n");
		for (Location location : mLocations) {
			Junction from = mRoads.mJunctions.get(location.from), to = mRoads.mJunctions.get(location.to);
			sb.append("<predefinedLocation>");
			el(sb, "ID", location.id);
			el(sb, "road", from.road);
			el(sb, "fromLat", String.valueOf(from.lat));
			el(sb, "toLat", String.valueOf(to.lat));
			el(sb, "fromLng", String.valueOf(from.lon));
			el(sb, "toLng", String.valueOf(to.lon));
			el(sb, "fromDescriptionEng", from.name.get("en"));
			el(sb, "fromDescriptionWel", from.name.get("cy"));
			el(sb, "toDescriptionEng", to.name.get("en"));
			el(sb, "toDescriptionWel", to.name.get("cy"));
			el(sb, "direction", compass(from, to) + "Bound");
			el(sb, "nameEng", from.road + " " + from.name.get("en") + " to " + to.name.get("en"));
			el(sb, "nameWel", from.road + " " + from.name.get("cy") + " i " + to.name.get("cy"));
			sb.append("</predefinedLocation>\n");
		}
		return sb.append("</predefinedLocations>\n").toString();
	}

	/** Current travel times from the average speeds: delay = travel time - free-flow time. */
	String currentJourneys() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<journeyTimes>\n");
		for (Location location : mLocations) {
			Junction from = mRoads.mJunctions.get(location.from), to = mRoads.mJunctions.get(location.to);
			int freeFlow = seconds(location, mRoads.speed(from.road));
			int travel = location.speed == null ? freeFlow : seconds(location, location.speed);
			int delay = Math.max(0, travel - freeFlow);
			double ratio = location.speed == null ? 0 : location.speed / mRoads.speed(from.road);
			String impact = location.speed == null ? "unknown" : ratio >= 0.8 ? "freeFlow" : ratio >= 0.5 ? "heavy" : "congested";
			String type = location.speed == null ? "unspecifiedAbnormalTraffic" : ratio >= 0.8 ? "freeFlowTraffic"
					: ratio >= 0.5 ? "slowTraffic" : ratio >= 0.25 ? "queuingTraffic" : "stationaryTraffic";
			String fromEn = from.name.get("en"), toEn = to.name.get("en"), fromCy = from.name.get("cy"), toCy = to.name.get("cy");
			long minutes = Math.max(1, Math.round(delay / 60.0));
			long mph = location.speed == null ? 0 : Math.round(location.speed * 0.621);
			String english, welsh;
			if (location.speed == null) {
				english = "No journey time data at present between " + fromEn + " and " + toEn + ".";
				welsh = "Dim data amser taith ar hyn o bryd rhwng " + fromCy + " a " + toCy + ".";
			} else if (impact.equals("freeFlow")) {
				english = "Traffic is flowing freely between " + fromEn + " and " + toEn + ".";
				welsh = "Mae'r traffig yn llifo'n rhwydd rhwng " + fromCy + " a " + toCy + ".";
			} else {
				english = "Delays of about " + minutes + (minutes == 1 ? " minute" : " minutes") + " between " + fromEn + " and " + toEn + ", average speed " + mph + " mph.";
				welsh = "Oedi o tua " + minutes + " munud rhwng " + fromCy + " a " + toCy + ", cyflymder cyfartalog " + mph + " mya.";
			}
			sb.append("<delay>");
			el(sb, "ID", "JT" + location.id);
			el(sb, "delayTime", String.valueOf(delay));
			el(sb, "avgSpeed", String.format(Locale.ROOT, "%.1f", location.speed == null ? 0 : location.speed));
			el(sb, "freeFlowTime", String.valueOf(freeFlow));
			el(sb, "reference", location.id);
			el(sb, "travelTime", String.valueOf(travel));
			el(sb, "descriptionEng", english);
			el(sb, "descriptionWel", welsh);
			el(sb, "impactOnTraffic", impact);
			el(sb, "abnormalTrafficType", type);
			el(sb, "updatedOn", time(0, "yyyy-MM-dd'T'HH:mm:ss"));
			sb.append("</delay>\n");
		}
		return sb.append("</journeyTimes>\n").toString();
	}

	/**
	 * Journey times (seconds) of one location for the next hour, every quarter hour from the next
	 * one: the current delay fades out over the location's "clears" minutes.
	 */
	String predictions(String id) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<predictionJourneyTimes>\n");
		for (Location location : mLocations) {
			if (!location.id.equals(id)) {
				continue;
			}
			int freeFlow = seconds(location, mRoads.speed(mRoads.mJunctions.get(location.from).road));
			int travel = location.speed == null ? freeFlow : seconds(location, location.speed);
			long now = System.currentTimeMillis(), quarter = 15 * 60000L;
			long first = (now / quarter + 1) * quarter;
			sb.append("<prediction>");
			el(sb, "ID", location.id);
			sb.append("<predictionJourneyTimes>");
			for (int i = 0; i < 5; i++) {
				long at = first + i * quarter;
				double left = location.clears <= 0 ? 0 : Math.max(0, 1 - (at - now) / 60000.0 / location.clears);
				sb.append("<predictionJourneyTime>");
				el(sb, "dateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(at)));
				el(sb, "journeyTime", String.valueOf(freeFlow + Math.round(Math.max(0, travel - freeFlow) * left)));
				sb.append("</predictionJourneyTime>");
			}
			sb.append("</predictionJourneyTimes></prediction>\n");
		}
		return sb.append("</predictionJourneyTimes>\n").toString();
	}

	/** Seconds to drive along the road from the location's start to its end at the speed (km/h). */
	private int seconds(Location location, double speed) {
		Junction from = mRoads.mJunctions.get(location.from), to = mRoads.mJunctions.get(location.to);
		return (int) Math.round(Math.abs(to.distance - from.distance) / (speed / 3.6));
	}

	/** "north", "south", "east" or "west": the main heading from a to b. */
	private static String compass(Junction a, Junction b) {
		double north = b.lat - a.lat, east = (b.lon - a.lon) * Math.cos(Math.toRadians(a.lat));
		return Math.abs(north) > Math.abs(east) ? (north > 0 ? "north" : "south") : (east > 0 ? "east" : "west");
	}

	private static String direction(Junction a, Junction b, boolean welsh) {
		String compass = compass(a, b);
		if (!welsh) {
			return Character.toUpperCase(compass.charAt(0)) + compass.substring(1) + "bound";
		}
		switch (compass) {
			case "north": return "Tua'r gogledd";
			case "south": return "Tua'r de";
			case "east": return "Tua'r dwyrain";
			default: return "Tua'r gorllewin";
		}
	}

	private static String text(Map<String, String> text, boolean welsh) {
		return text.get(welsh ? "cy" : "en");
	}

	/** Now plus the given minutes, in the given form; null for no minutes. */
	private static String time(Integer minutes, String format) {
		return minutes == null ? null : new SimpleDateFormat(format, Locale.ROOT).format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	private static String latLon(double[] point) {
		return String.format(Locale.ROOT, "%.5f,%.5f", point[0], point[1]);
	}

	/** Appends the element with its text escaped; nothing for a null value. */
	static void el(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append('<').append(name).append('>')
					.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(name).append('>');
		}
	}
}
