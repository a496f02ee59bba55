package com.melnodor.liveview.server.core.dashboard.version;

/**
 * Equality and hashCode use the raw string, but ordering uses the parsed numbers, so "2.0" and
 * "2.0.0" compare as 0 yet are not equal.
 */
public class Version implements Comparable<Version> {

    private static final String ENGG = "engg";
    private static final String ENGR = "engr";

    /*
     * Internal / Engineering build is defined either by #(build_version) or -engr/-engg(build version)
     */

    /**
     * Will be either X.Y.Z either X.Y.Z followed by an internal build suffix (e.g -engr123)
     */
    private String value;

    /**
     * index 0 is for the major version {X}.Y.Z index 1 is for the minor version X.{Y}.Z index 2 is for the service pack index 3 is for the build number
     */
    private int[] parts = new int[] { 0, 0, 0, 0 };

    private boolean internal;

    public Version(String value) {
        this.value = value;
        try {
            parse(value, 0, 0);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("%s is not valid", value));
        }
    }

    /**
     * Digits fill parts[partsIndex] and '.' moves to the next slot. '-' or '_' must be followed by
     * engr or engg and then jumps to the build slot; '#' jumps there directly.
     */
    private void parse(String str, int readIndex, int partsIndex) {
        if (readIndex >= str.length()) {
            // sane check that will stop recursion
            return;
        }
        int c = str.charAt(readIndex);
        if (Character.isDigit(c)) {
            StringBuilder sb = new StringBuilder();
            sb.append((char) c);
            readIndex++;
            while (readIndex < str.length() && Character.isDigit(str.charAt(readIndex))) {
                sb.append(str.charAt(readIndex));
                readIndex++;
            }
            // An overflowing number throws NumberFormatException, which the constructor turns into
            // IllegalArgumentException.
            this.parts[partsIndex] = sb.length() == 0 ? 0 : Integer.parseInt(sb.toString());
            parse(str, readIndex, partsIndex);
        } else if (c == '.') {
            parse(str, readIndex + 1, partsIndex + 1);
        } else if (c == '-' || c == '_') {
            // only engr | engg are supported at the moment
            // XXX : add more if new packagers are introduced.
            StringBuilder sb = new StringBuilder();
            int i = 0;
            readIndex++;
            // Takes up to four characters after the separator, so "2.1.0-engr42" gives build 42
            // and internal true; a shorter tag fails the check below.
            while (readIndex < str.length() && i < 4) {
                sb.append(str.charAt(readIndex++));
                i++;
            }
            this.internal = sb.toString().equalsIgnoreCase(ENGR) || sb.toString().equalsIgnoreCase(ENGG);
            if (!internal) {
                throw new IllegalArgumentException(String.format("%s is not valid", value));
            }
            // for internal builds the build number is the last part
            parse(str, readIndex, 3);
        } else if (c == '#') {
            // "2.1.0#17" gives parts {2, 1, 0, 17} with internal false.
            parse(str, readIndex + 1, 3);
        } else {
            throw new IllegalArgumentException(String.format("%s is not valid", value));
        }

    }

    public int getMajor() {
        return parts[0];
    }

    public int getMinor() {
        return parts[1];
    }

    public int getService() {
        return parts[2];
    }

    public boolean isInternal() {
        return internal;
    }

    public int getBuildNumber() {
        return parts[3];
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the raw string to stay consistent with equals; this is not consistent with
        // compareTo.
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Version other = (Version) obj;
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Version[value=");
        builder.append(value);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int compareTo(Version o) {
        int compare = Integer.compare(this.parts[0], o.parts[0]);
        if (compare == 0) {
            compare = Integer.compare(this.parts[1], o.parts[1]);
            if (compare == 0) {
                compare = Integer.compare(this.parts[2], o.parts[2]);
                if (compare == 0) {
                    // The arguments are swapped so that an internal build sorts before the release
                    // of the same X.Y.Z.
                    compare = Boolean.compare(o.internal, this.internal);
                }
                if (compare == 0) {
                    // The build number decides only when both versions are internal or both are
                    // not; "2.0.0" is below "2.0.0#1".
                    compare = Integer.compare(this.parts[3], o.parts[3]);
                }
            }
        }
        return compare;
    }
    
    /**
     * 
     * @param o - version to compare to
     * @param compareMajorMinorServiceOnly - if set to true compareTo will only compare major, minor 
     * and service and ignore whether or not one version is internal or not, or if the internal 
     * build is lesser or greater than the other.
     * @return 0 if they are equal, any other value if they are not
     */
    public int compareTo(Version o, boolean compareMajorMinorServiceOnly) {
        int compare = Integer.compare(this.parts[0], o.parts[0]);
        if (compare == 0) {
            compare = Integer.compare(this.parts[1], o.parts[1]);
            if (compare == 0) {
                compare = Integer.compare(this.parts[2], o.parts[2]);
                if (!compareMajorMinorServiceOnly) {
                    if (compare == 0) {
                        compare = Boolean.compare(o.internal, this.internal);
                    }
                    if (compare == 0) {
                        compare = Integer.compare(this.parts[3], o.parts[3]);
                    }
                }
            }
        }
        return compare;
    }
}
