// Stand-in for the AMap SDK, which no registry serves: reads the small place list (places.tsv) that
// the place search, the geocoder and the location client answer from, and filters it.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaceData {
    /** places.tsv is looked for on the class path, then as a file under the working directory. */
    private static final String RESOURCE = "/com/amap/api/services/places.tsv";
    private static final String FILE = "stubs" + RESOURCE;
    /** A point further than this from every place lies outside the known districts. */
    public static final double AREA_RANGE = 50000;
    private static List<PoiItem> places;

    private PlaceData() {
    }

    /** Every place, read once; null when the list can't be read. */
    public static synchronized List<PoiItem> all() {
        if (places != null) {
            return places;
        }
        InputStream in = PlaceData.class.getResourceAsStream(RESOURCE);
        try {
            if (in == null) {
                in = new FileInputStream(FILE);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            List<PoiItem> list = new ArrayList<PoiItem>();
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split("\t", -1);
                if (line.startsWith("#") || f.length < 11) {
                    continue;
                }
                try {
                    list.add(new PoiItem(f));
                } catch (NumberFormatException e) {
                    // a line with bad coordinates is skipped
                }
            }
            places = Collections.unmodifiableList(list);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
        }
        return places;
    }

    /** Great-circle distance in metres from the place to the point. */
    public static double distance(PoiItem p, double lat, double lon) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(p.getLatLonPoint().getLatitude());
        double dp = p2 - p1, dl = Math.toRadians(p.getLatLonPoint().getLongitude() - lon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The place nearest to the point within maxMeters, or null. */
    public static PoiItem nearest(double lat, double lon, double maxMeters) {
        List<PoiItem> list = all();
        PoiItem best = null;
        double bestDistance = maxMeters;
        for (int i = 0; list != null && i < list.size(); i++) {
            double d = distance(list.get(i), lat, lon);
            if (d <= bestDistance) {
                best = list.get(i);
                bestDistance = d;
            }
        }
        return best;
    }

    /** Province, city (unless the same), district, then the place's street and name when withPlace. */
    public static String address(PoiItem p, boolean withPlace) {
        StringBuilder sb = new StringBuilder(p.getProvinceName());
        if (!p.getCityName().equals(p.getProvinceName())) {
            sb.append(p.getCityName());
        }
        sb.append(p.getAdName());
        if (withPlace) {
            sb.append(p.getSnippet()).append(p.getTitle());
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String cityKey(String s) {
        s = s.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    /** A city given by name ("深圳" or "深圳市"), phone code ("0755") or area code ("440300", "440305"). */
    private static boolean inCity(PoiItem p, String city) {
        String ad = p.getAdCode();
        return cityKey(p.getCityName()).equals(cityKey(city)) || p.getCityCode().equals(city)
                || ad.equals(city) || (ad.length() == 6 && city.equals(ad.substring(0, 4) + "00"));
    }

    private static boolean matches(PoiItem p, String keyword) {
        String k = keyword.trim().toLowerCase();
        return p.title.toLowerCase().contains(k) || p.getSnippet().toLowerCase().contains(k)
                || p.getBusinessArea().toLowerCase().contains(k) || p.getAdName().contains(k);
    }

    private static boolean ofCategory(PoiItem p, String category) {
        for (String c : category.split("[|;]")) {
            if (!isEmpty(c) && p.type.startsWith(c.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The places matching every given filter (an empty filter matches all): keyword in the name,
     * address, business area or district; type in the "|"-separated categories; the city; within
     * radius metres of center. Sorted by distance when byDistance, else names holding the keyword
     * come first, each group in list order. Null when the list can't be read.
     */
    public static List<PoiItem> search(final String keyword, String category, String city,
            final LatLonPoint center, int radius, final boolean byDistance) {
        List<PoiItem> list = all();
        if (list == null) {
            return null;
        }
        List<PoiItem> found = new ArrayList<PoiItem>();
        for (PoiItem p : list) {
            if ((isEmpty(keyword) || matches(p, keyword)) && (isEmpty(category) || ofCategory(p, category))
                    && (isEmpty(city) || inCity(p, city))
                    && (center == null || distance(p, center.getLatitude(), center.getLongitude()) <= radius)) {
                found.add(p);
            }
        }
        Collections.sort(found, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem a, PoiItem b) {
                if (byDistance && center != null) {
                    return Double.compare(distance(a, center.getLatitude(), center.getLongitude()),
                            distance(b, center.getLatitude(), center.getLongitude()));
                }
                return Boolean.compare(!nameHas(a), !nameHas(b));
            }

            private boolean nameHas(PoiItem p) {
                return !isEmpty(keyword) && p.title.contains(keyword.trim());
            }
        });
        return found;
    }
}
