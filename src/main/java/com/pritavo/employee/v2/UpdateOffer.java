package com.pritavo.employee.v2;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One validated Android employee build taken from the update manifest.
 */
final class UpdateOffer {
    static final String MANIFEST = "https://downloads.example/downloads/manifest.json";
    private static final long DEFERRAL_MS = TimeUnit.HOURS.toMillis(12);
    final long bytes;
    final String file;
    final String sha256;
    final String version;
    final long versionCode;

    UpdateOffer(String version, String file, String sha256, long bytes, long versionCode) {
        this.version = version;
        this.file = file;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.versionCode = versionCode;
    }

    String key() {
        // Identifies an exact build, e.g. "1.4.0:140:" followed by the hash; a deferral matches
        // only this build.
        return this.version + ":" + this.versionCode + ":" + this.sha256;
    }

    String downloadUrl() {
        return "https://downloads.example/downloads/" + this.file;
    }

    /**
     * Accepts three dot-separated parts, each 0 or 1 to 9999 with no leading zero, so parsing
     * never overflows. "1.02.3" and "10000.0.0" throw.
     */
    static int[] parts(String str) {
        if (str == null || !str.matches("(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})")) {
            throw new IllegalArgumentException("UPDATE_VERSION");
        }
        int[] numbers = new int[3];
        String[] pieces = str.split("\\.");
        numbers[0] = Integer.parseInt(pieces[0]);
        numbers[1] = Integer.parseInt(pieces[1]);
        numbers[2] = Integer.parseInt(pieces[2]);
        return numbers;
    }

    /**
     * Compares part by part numerically, so 1.10.0 sorts after 1.9.0.
     */
    static int compare(String str, String str2) {
        int[] first = parts(str);
        int[] second = parts(str2);
        for (int i = 0; i < 3; i++) {
            if (first[i] != second[i]) {
                return Integer.compare(first[i], second[i]);
            }
        }
        return 0;
    }

    static UpdateOffer select(List<Row> list, String str, long j) {
        // The installed version is checked first; a malformed one throws before the list is read.
        parts(str);
        if (list == null || list.size() > 32) {
            throw new IllegalArgumentException("UPDATE_FILES");
        }
        UpdateOffer updateOffer = null;
        for (Row row : list) {
            if (row == null) {
                throw new IllegalArgumentException("UPDATE_ROW");
            }
            // Rows of other kinds or platforms are ignored, but a second matching row throws.
            if ("employee".equals(row.kind) && "android".equals(row.platform)) {
                if (updateOffer != null) {
                    throw new IllegalArgumentException("UPDATE_DUPLICATE_PLATFORM");
                }
                parts(row.version);
                // Size limit is 220 MiB (230686720 bytes); the version code must fit in an int.
                if (!"com.pritavo.employee.v2".equals(row.packageName) || !("EngineeringEmployee-android-" + row.version + ".apk").equals(row.file) || row.sha256 == null || !row.sha256.matches("[a-f0-9]{64}") || row.bytes < 1 || row.bytes > 230686720L || row.versionCode < 1 || row.versionCode > 2147483647L) {
                    throw new IllegalArgumentException("UPDATE_PACKAGE");
                }
                updateOffer = new UpdateOffer(row.version, row.file, row.sha256, row.bytes, row.versionCode);
            }
        }
        if (updateOffer == null) {
            throw new IllegalArgumentException("UPDATE_EMPLOYEE_MISSING");
        }
        // Returns null unless the build code is higher than j and the version is not lower than
        // the installed one.
        return updateOffer.versionCode > j && compare(updateOffer.version, str) >= 0 ? updateOffer : null;
    }

    static boolean deferred(UpdateOffer updateOffer, String str, long j, long j2) {
        // True only for the same key when j is after j2 by at most 12 hours.
        return updateOffer != null && updateOffer.key().equals(str) && j > j2 && j - j2 <= DEFERRAL_MS;
    }

    static final class Row {
        long bytes;
        String file;
        String kind;
        String packageName;
        String platform;
        String sha256;
        String version;
        long versionCode;
    }
}
