package com.bridalia.util;

import java.util.List;
import java.util.Locale;

/** Paging of listings, and matching of items against a search query. */
public final class ShopSearch {

    private ShopSearch() {}

    /** How many pages {@code total} entries fill; at least one, so an empty list shows "Page 1/1". */
    public static int pageCount(int total, int perPage) {
        return Math.max(1, (total + perPage - 1) / perPage);
    }

    public static <T> List<T> page(List<T> list, int page, int perPage) {
        int from = Math.min(list.size(), page * perPage);
        return list.subList(from, Math.min(list.size(), from + perPage));
    }

    /** True when every word of the query is found in the id, the material or the display name, in any case. */
    public static boolean matches(String id, String material, String displayName, String query) {
        String[] fields = {normalize(id), normalize(material), normalize(displayName)};
        for (String word : normalize(query).trim().split("\\s+")) {
            boolean found = false;
            for (String field : fields) found |= field.contains(word);
            if (!found) return false;
        }
        return true;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
