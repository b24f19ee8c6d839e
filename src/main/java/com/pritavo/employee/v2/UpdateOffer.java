/*
 * Picks an app update from a list of Row entries. select validates the single employee Android
 * entry and returns it only when it is newer than the installed build. parts and compare handle
 * the dotted version strings. key and deferred let an offer be postponed for at most twelve hours.
 */
package com.pritavo.employee.v2;

import java.util.List;
import java.util.concurrent.TimeUnit;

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

    /**
     * Names one exact build, such as "2.1.0:41:" followed by the hash, so a stored deferral stops
     * matching once any of the three parts changes.
     */
    String key() {
        return this.version + ":" + this.versionCode + ":" + this.sha256;
    }

    String downloadUrl() {
        return "https://downloads.example/downloads/" + this.file;
    }

    /**
     * Accepts exactly three dot-separated numbers from 0 to 9999 with no leading zeros: "1.20.3"
     * gives [1, 20, 3], while "01.2.3", "1.2" and null throw.
     */
    static int[] parts(String version) {
        if (version == null || !version.matches("(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})")) {
            throw new IllegalArgumentException("UPDATE_VERSION");
        }
        int[] numbers = new int[3];
        String[] pieces = version.split("\\.");
        numbers[0] = Integer.parseInt(pieces[0]);
        numbers[1] = Integer.parseInt(pieces[1]);
        numbers[2] = Integer.parseInt(pieces[2]);
        return numbers;
    }

    /**
     * Compares the parts numerically, in order: "1.10.0" against "1.9.9" is positive because 10
     * exceeds 9.
     */
    static int compare(String left, String right) {
        int[] first = parts(left);
        int[] second = parts(right);
        for (int i = 0; i < 3; i++) {
            if (first[i] != second[i]) {
                return Integer.compare(first[i], second[i]);
            }
        }
        return 0;
    }

    static UpdateOffer select(List<Row> rows, String installed, long installedCode) {
        parts(installed);
        if (rows == null || rows.size() > 32) {
            throw new IllegalArgumentException("UPDATE_FILES");
        }
        UpdateOffer offer = null;
        for (Row row : rows) {
            if (row == null) {
                throw new IllegalArgumentException("UPDATE_ROW");
            }
            if ("employee".equals(row.kind) && "android".equals(row.platform)) {
                if (offer != null) {
                    throw new IllegalArgumentException("UPDATE_DUPLICATE_PLATFORM");
                }
                parts(row.version);
                // Any failed check on package name, file name, 64-character lowercase hex hash,
                // byte size or build code aborts the whole selection.
                if (!"com.pritavo.employee.v2".equals(row.packageName) || !("EngineeringEmployee-android-" + row.version + ".apk").equals(row.file) || row.sha256 == null || !row.sha256.matches("[a-f0-9]{64}") || row.bytes < 1 || row.bytes > 230686720L || row.versionCode < 1 || row.versionCode > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("UPDATE_PACKAGE");
                }
                offer = new UpdateOffer(row.version, row.file, row.sha256, row.bytes, row.versionCode);
            }
        }
        // With installed "2.1.0" and code 40, an offer of "2.1.0" with code 41 is returned, while
        // "2.0.9" with code 50 yields null.
        if (offer == null) {
            throw new IllegalArgumentException("UPDATE_EMPLOYEE_MISSING");
        }
        // Returns null unless the build code is higher than installedCode and the version is not
        // lower than the installed one.
        return offer.versionCode > installedCode && compare(offer.version, installed) >= 0 ? offer : null;
    }

    /**
     * With now at 0, an until of exactly twelve hours still defers, but an until of 0 or beyond
     * twelve hours does not.
     */
    static boolean deferred(UpdateOffer offer, String key, long until, long now) {
        // True only for the same key when until is after now by at most 12 hours.
        return offer != null && offer.key().equals(key) && until > now && until - now <= DEFERRAL_MS;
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
