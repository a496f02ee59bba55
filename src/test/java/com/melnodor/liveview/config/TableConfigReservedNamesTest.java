package com.melnodor.liveview.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * TableConfig loads only when the client's reserved table names cover its own reserved words and
 * the parsers' keywords; then names are checked in any case.
 */
class TableConfigReservedNamesTest {

    @Test
    void reservedWordsAndInternalPrefixesAreRefusedInAnyCase() {
        assertTrue(TableConfig.isReservedName("Pivot"));
        assertTrue(TableConfig.isReservedName("VALUES"));
        assertTrue(TableConfig.isReservedName("CQSInternalID"));
        assertTrue(TableConfig.isReservedName("_DueTime"));
        assertFalse(TableConfig.isReservedName("Orders"));
    }
}
