// Stand-in for the AMap SDK, which no registry serves: place search by keyword, category, city and
// circle, answered from the place list in places.tsv.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    /** Result codes: success, and the place list could not be read. */
    static final int CODE_OK = 1000, CODE_IO_ERROR = 1902;

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** Searches now; the listener hears the page asked for on the main thread, after this returns. */
    public void searchPOIAsyn() {
        final OnPoiSearchListener l = listener;
        if (l == null || query == null) {
            return;
        }
        LatLonPoint center = bound == null ? null : bound.center;
        List<PoiItem> all = PlaceData.search(query.keyword, query.category, query.city, center,
                bound == null ? 0 : bound.radius, bound != null && bound.distanceSort);
        final int code = all == null ? CODE_IO_ERROR : CODE_OK;
        final PoiResult result = all == null ? null : new PoiResult(query, page(all), suggestions(all, center));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onPoiSearched(result, code);
            }
        });
    }

    /** Page pageNum (from 0) of pageSize items. */
    private ArrayList<PoiItem> page(List<PoiItem> all) {
        int from = Math.min(all.size(), query.pageNum * query.pageSize);
        return new ArrayList<PoiItem>(all.subList(from, Math.min(all.size(), from + query.pageSize)));
    }

    /** When a city search finds nothing, the other cities where the same search would find places. */
    private List<SuggestionCity> suggestions(List<PoiItem> all, LatLonPoint center) {
        List<SuggestionCity> cities = new ArrayList<SuggestionCity>();
        if (!all.isEmpty() || query.city == null || query.city.trim().length() == 0) {
            return cities;
        }
        List<String> names = new ArrayList<String>();
        List<PoiItem> elsewhere = PlaceData.search(query.keyword, query.category, null, center,
                bound == null ? 0 : bound.radius, false);
        for (PoiItem p : elsewhere) {
            if (!names.contains(p.getCityName())) {
                names.add(p.getCityName());
                cities.add(new SuggestionCity(p.getCityName()));
            }
        }
        return cities;
    }

    public static class Query {
        final String keyword, category, city;
        int pageSize = 20;
        int pageNum = 0;

        /** city: a name, phone code or area code; empty for the whole country. */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = Math.max(1, pageSize);
        }

        public void setPageNum(int pageNum) {
            this.pageNum = Math.max(0, pageNum);
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;
        final boolean distanceSort;

        /** Places within radiusMeters of center, nearest first when distanceSort. */
        public SearchBound(LatLonPoint center, int radiusMeters, boolean distanceSort) {
            this.center = center;
            this.radius = radiusMeters;
            this.distanceSort = distanceSort;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
