/*
 * Maps road names and incident descriptors, received as strings, to drawable resource ids. Road
 * names are matched case-insensitively against a fixed list, and unknown names give 0. Incidents
 * are matched first on severity, which picks the icon's severity style, and then on type, which
 * picks the icon family. A few severity values name a special icon outright, and delays with any
 * other severity are coloured by the severity's prefix. All incident comparisons are exact and
 * case-sensitive.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import uk.co.weldevan.trafficwalesandroid.R;

/**
 * A helper class to retrieve various resources; graphical etc.
 * 
 */
public class ResourceHelper {

    /**
     * Lower-cases the name and compares it for exact equality. So "A48M" maps to the a48m image,
     * "A48" maps to a48, and a name with extra text such as "A48 East" matches nothing. A null
     * name throws NullPointerException at toLowerCase.
     */
    public static int getDrawableResourceForRoadName(String roadName) {

        String roadNameL = roadName.toLowerCase();

        if (roadNameL.equals("a40")) {
            return R.drawable.a40;
        } else if (roadNameL.equals("a4042")) {
            return R.drawable.a4042;
        } else if (roadNameL.equals("a4060")) {
            return R.drawable.a4060;
        } else if (roadNameL.equals("a4076")) {
            return R.drawable.a4076;
        } else if (roadNameL.equals("a4138")) {
            return R.drawable.a4138;
        } else if (roadNameL.equals("a4232")) {
            return R.drawable.a4232;
        } else if (roadNameL.equals("a44")) {
            return R.drawable.a44;
        } else if (roadNameL.equals("a449")) {
            return R.drawable.a449;
        } else if (roadNameL.equals("a458")) {
            return R.drawable.a458;
        } else if (roadNameL.equals("a465")) {
            return R.drawable.a465;
        } else if (roadNameL.equals("a466")) {
            return R.drawable.a466;
        } else if (roadNameL.equals("a470")) {
            return R.drawable.a470;
        } else if (roadNameL.equals("a477")) {
            return R.drawable.a477;
        } else if (roadNameL.equals("a479")) {
            return R.drawable.a479;
        } else if (roadNameL.equals("a48")) {
            return R.drawable.a48;
        } else if (roadNameL.equals("a483")) {
            return R.drawable.a483;
        } else if (roadNameL.equals("a487")) {
            return R.drawable.a487;
        } else if (roadNameL.equals("a489")) {
            return R.drawable.a489;
        } else if (roadNameL.equals("a48m")) {
            return R.drawable.a48m;
        } else if (roadNameL.equals("a494")) {
            return R.drawable.a494;
        } else if (roadNameL.equals("a497")) {
            return R.drawable.a497;
        } else if (roadNameL.equals("a499")) {
            return R.drawable.a499;
        } else if (roadNameL.equals("a5")) {
            return R.drawable.a5;
        } else if (roadNameL.equals("a55")) {
            return R.drawable.a55;
        } else if (roadNameL.equals("m4")) {
            return R.drawable.m4;
        } else if (roadNameL.equals("m48")) {
            return R.drawable.m48;
        }

        // 0 is never a valid resource id, so it serves as the no-image result.
        return 0;

    }

    /**
     * Both arguments must be non-null. A null severity throws at the first equals, and a null type
     * throws once a recognised severity is reached. Future roadworks and future planned events
     * share the icons of their current counterparts. Marker and CCTV types get the same icon at
     * every recognised severity.
     */
    public static int getDrawableResourceForIncident(String incidentType, String incidentSeverity) {

        // Essential maps to the closure icons and the red car for delays; any unlisted type falls
        // back to the incident closure icon.
        if (incidentSeverity.equals("Essential")) {

            if (incidentType.equals("RoadUnplanned")) {
                return R.drawable.incident_closure;
            } else if (incidentType.equals("Roadworks")) {
                return R.drawable.roadworks_closure;
            } else if (incidentType.equals("FutureRoadworks")) {
                return R.drawable.roadworks_closure;
            } else if (incidentType.equals("Planned")) {
                return R.drawable.event_closure;
            } else if (incidentType.equals("FuturePlanned")) {
                return R.drawable.event_closure;
            } else if (incidentType.equals("Marker")) {
                return R.drawable.blue_locator;
            } else if (incidentType.equals("CCTV")) {
                return R.drawable.cctv_blue;
            } else if (incidentType.equals("Delay")) {
                return R.drawable.red_car;
            } else {
                return R.drawable.incident_closure;
            }
        }

        // Urgent maps to the moderate icons and the amber car, with the moderate incident icon for
        // unlisted types.
        if (incidentSeverity.equals("Urgent")) {

            if (incidentType.equals("RoadUnplanned")) {
                return R.drawable.incident_moderate;
            } else if (incidentType.equals("Roadworks")) {
                return R.drawable.roadworks_moderate;
            } else if (incidentType.equals("FutureRoadworks")) {
                return R.drawable.roadworks_moderate;
            } else if (incidentType.equals("Planned")) {
                return R.drawable.event_moderate;
            } else if (incidentType.equals("FuturePlanned")) {
                return R.drawable.event_moderate;
            } else if (incidentType.equals("Marker")) {
                return R.drawable.blue_locator;
            } else if (incidentType.equals("CCTV")) {
                return R.drawable.cctv_blue;
            } else if (incidentType.equals("Delay")) {
                return R.drawable.amber_car;
            } else {
                return R.drawable.incident_moderate;
            }
        }

        // Important maps to the severe icons but also to the amber car, with the severe incident
        // icon for unlisted types.
        if (incidentSeverity.equals("Important")) {

            if (incidentType.equals("RoadUnplanned")) {
                return R.drawable.incident_severe;
            } else if (incidentType.equals("Roadworks")) {
                return R.drawable.roadworks_severe;
            } else if (incidentType.equals("FutureRoadworks")) {
                return R.drawable.roadworks_severe;
            } else if (incidentType.equals("Planned")) {
                return R.drawable.event_severe;
            } else if (incidentType.equals("FuturePlanned")) {
                return R.drawable.event_severe;
            } else if (incidentType.equals("Marker")) {
                return R.drawable.blue_locator;
            } else if (incidentType.equals("CCTV")) {
                return R.drawable.cctv_blue;
            } else if (incidentType.equals("Delay")) {
                return R.drawable.amber_car;
            } else {
                return R.drawable.incident_severe;
            }
        }

        // Routine and the Information block below give identical results: the slight icons and the
        // green car.
        if (incidentSeverity.equals("Routine")) {

            if (incidentType.equals("RoadUnplanned")) {
                return R.drawable.incident_slight;
            } else if (incidentType.equals("Roadworks")) {
                return R.drawable.roadworks_slight;
            } else if (incidentType.equals("FutureRoadworks")) {
                return R.drawable.roadworks_slight;
            } else if (incidentType.equals("Planned")) {
                return R.drawable.event_slight;
            } else if (incidentType.equals("FuturePlanned")) {
                return R.drawable.event_slight;
            } else if (incidentType.equals("Marker")) {
                return R.drawable.blue_locator;
            } else if (incidentType.equals("CCTV")) {
                return R.drawable.cctv_blue;
            } else if (incidentType.equals("Delay")) {
                return R.drawable.green_car;
            } else {
                return R.drawable.incident_slight;
            }
        }

        if (incidentSeverity.equals("Information")) {

            if (incidentType.equals("RoadUnplanned")) {
                return R.drawable.incident_slight;
            } else if (incidentType.equals("Roadworks")) {
                return R.drawable.roadworks_slight;
            } else if (incidentType.equals("FutureRoadworks")) {
                return R.drawable.roadworks_slight;
            } else if (incidentType.equals("Planned")) {
                return R.drawable.event_slight;
            } else if (incidentType.equals("FuturePlanned")) {
                return R.drawable.event_slight;
            } else if (incidentType.equals("Marker")) {
                return R.drawable.blue_locator;
            } else if (incidentType.equals("CCTV")) {
                return R.drawable.cctv_blue;
            } else if (incidentType.equals("Delay")) {
                return R.drawable.green_car;
            } else {
                return R.drawable.incident_slight;
            }
        }

        // These three severity values select a single icon whatever the type; FINDONMAP gives the
        // location drawable.
        if (incidentSeverity.equals("Marker")) {
            return R.drawable.blue_locator;
        }

        if (incidentSeverity.equals("CCTV")) {
            return R.drawable.cctv_blue;
        }

        if (incidentSeverity.equals("FINDONMAP")) {
            return R.drawable.location;
        }

        // Reached only for severities not matched above. Prefixes are matched, so values with
        // extra trailing text still classify. Example: type "Delay" with severity
        // "heavyCongestion" fails every earlier check, and then startsWith("heavy") gives the
        // amber car.
        if (incidentType.equals("Delay")) {

            if (incidentSeverity.startsWith("freeFlow") || incidentSeverity.startsWith("unknown")) {
                return R.drawable.green_car;
            } else if (incidentSeverity.startsWith("heavy")) {
                return R.drawable.amber_car;
            } else if (incidentSeverity.startsWith("congested")) {
                return R.drawable.red_car;
            } else {
                // Any other prefix, including congested above, gives the red car.
                return R.drawable.red_car;
            }

        }

        // Any non-delay type with an unrecognised severity gets the severe incident icon.
        return R.drawable.incident_severe;
    }

}
