/*
 * Decides whether one record passes a list filter. Type and status must match exactly unless the
 * filter value is "all", and an empty query then accepts the record.
 */
package com.pritavo.employee.v2;

import java.util.Locale;

final class SupplementaryRecordFilter {
    static boolean matches(String query, String type, String status,
                           String title, String name, String date,
                           String owner, String id,
                           String recordType, String recordStatus) {
        if (!type.equals("all") && !type.equals(recordType)) {
            return false;
        }
        if (!status.equals("all") && !status.equals(recordStatus)) {
            return false;
        }
        if (query.isEmpty()) {
            return true;
        }
        // Null fields become empty strings, and joining with spaces lets a query match across two
        // adjacent fields, such as the end of the title and the start of the name.
        String haystack = String.join(" ", value(title), value(name),
                value(date), value(owner), value(id)).toLowerCase(Locale.ROOT);
        return haystack.contains(query.toLowerCase(Locale.ROOT));
    }

    static String value(String value) {
        return value != null ? value : "";
    }
}
