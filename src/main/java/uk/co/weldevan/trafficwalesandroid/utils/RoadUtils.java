/*
 * Classifies road names by their first letter to decide motorway status and to pick the box, bar
 * and text colour resources, treating A48M as a motorway despite its A prefix. The colour methods
 * match only the uppercase letters A, B and M, while isMotorway also accepts a lowercase m.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.text.TextUtils;

import uk.co.weldevan.trafficwalesandroid.R;

/**
 * Helper class to incapsulate road-specific methods
 * 
 * 
 */
public class RoadUtils {

    /**
     * Null or blank names are not motorways. The blank check trims, but charAt(0) reads the
     * untrimmed name, so " M4" yields false.
     */
    public static boolean isMotorway(String roadName) {
        if (roadName != null && roadName.trim().length() > 0) {
            String initLetter = String.valueOf(roadName.charAt(0));
            if (initLetter.equalsIgnoreCase("M")) {
                return true;
            } else if (roadName.equals("A48M")) {
                return true;
            }
        }
        return false;
    }

    public static int getBackgroundBoxForRoadName(String roadName) {

        // A48M is tested before the first letter; otherwise its A would select the green box. An
        // empty name throws at charAt(0), and lowercase names fall through to the black circle.
        if (roadName.equals("A48M")) {
            return R.drawable.blue_box_junction;
        }

        String initLetter = String.valueOf(roadName.charAt(0));

        if (initLetter.equals("A")) {
            return R.drawable.green_box_junction;
        } else if (initLetter.equals("B")) {
            return R.drawable.white_black_border_box;
        } else if (initLetter.equals("M")) {
            return R.drawable.blue_box_junction;
        } else {
            return R.drawable.black_circle;
        }

    }

    public static int getBarColorForRoadName(String roadName) {

        // TextUtils.isEmpty covers both null and empty, so unlike its neighbours this method
        // accepts both and returns light grey.
        if (TextUtils.isEmpty(roadName)) {
            return R.color.light_grey;
        } else if (roadName.equals("A48M")) {
            return R.color.blue;
        }

        String initLetter = String.valueOf(roadName.charAt(0));

        if (initLetter.equals("A")) {
            return R.color.green;
        } else if (initLetter.equals("B")) {
            return android.R.color.white;
        } else if (initLetter.equals("M")) {
            return R.color.blue;
        } else {
            return R.color.light_grey;
        }

    }

    public static int getTextColorForRoadName(String roadName) {

        // Same A48M precedence as above. M and unrecognised first letters share white text, and
        // only A gives yellow.
        if (roadName.equals("A48M")) {
            return android.R.color.white;
        }

        String initLetter = String.valueOf(roadName.charAt(0));

        if (initLetter.equals("A")) {
            return R.color.yellow;
        } else if (initLetter.equals("B")) {
            return android.R.color.black;
        } else if (initLetter.equals("M")) {
            return android.R.color.white;
        } else {
            return android.R.color.white;
        }

    }

}
