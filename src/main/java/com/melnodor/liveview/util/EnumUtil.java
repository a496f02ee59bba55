package com.melnodor.liveview.util;

import java.util.EnumSet;
import java.util.stream.Collectors;

/**
 * Enum sets to and from text.
 */
public final class EnumUtil {

    private EnumUtil() {
    }

    /**
     * The required values that have does not hold; null when nothing is required.
     */
    public static <E extends Enum<E>> EnumSet<E> getMissingValues(EnumSet<E> have, EnumSet<E> required) {
        if (required == null) {
            return null;
        }
        EnumSet<E> missing = EnumSet.copyOf(required);
        if (have != null) {
            missing.removeAll(have);
        }
        return missing;
    }

    /**
     * The constants named in a comma separated list; blanks around names are ignored, and so are
     * names of no constant. Null or empty text gives an empty set.
     */
    public static <E extends Enum<E>> EnumSet<E> fromCSV(Class<E> type, String csv) {
        EnumSet<E> set = EnumSet.noneOf(type);
        if (csv == null) {
            return set;
        }
        for (String name : csv.split(",")) {
            for (E e : type.getEnumConstants()) {
                if (e.name().equals(name.trim())) {
                    set.add(e);
                }
            }
        }
        return set;
    }

    /** "A,B" */
    public static <E extends Enum<E>> String toCSV(EnumSet<E> set) {
        return set.stream().map(Enum::name).collect(Collectors.joining(","));
    }

    /** "A, B" */
    public static <E extends Enum<E>> String toReadableString(EnumSet<E> set) {
        return set.stream().map(Enum::name).collect(Collectors.joining(", "));
    }
}
