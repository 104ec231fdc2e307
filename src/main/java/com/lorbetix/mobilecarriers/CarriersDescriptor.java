package com.lorbetix.mobilecarriers;

import android.content.UriMatcher;
import android.net.Uri;

public class CarriersDescriptor {
    /**
     * The content resolver routes URIs to a provider by authority, so this must equal the
     * authority that provider declares in the app manifest.
     */
    public static final String AUTHORITY = "com.lorbetix.mobilecarriers";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Built once, when the class is initialised, and then shared; it is package-private, so only
     * code in this package can match against it.
     */
    static final UriMatcher sUriMatcher = buildUriMatcher();

    public static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The def fields read here are compile-time constants, so they are inlined, and building
        // the matcher does not initialise def.
        matcher.addURI(AUTHORITY, def.PATH_FOR_3, def.uriMatcher_for_3);
        matcher.addURI(AUTHORITY, def.PATH_FOR_3_ID, def.uriMatcher_for_3_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_4, def.uriMatcher_for_4);
        matcher.addURI(AUTHORITY, def.PATH_FOR_4_ID, def.uriMatcher_for_4_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_8, def.uriMatcher_for_8);
        matcher.addURI(AUTHORITY, def.PATH_FOR_8_ID, def.uriMatcher_for_8_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_9, def.uriMatcher_for_9);
        matcher.addURI(AUTHORITY, def.PATH_FOR_9_ID, def.uriMatcher_for_9_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_INO, def.uriMatcher_for_ino);
        matcher.addURI(AUTHORITY, def.PATH_FOR_INO_ID, def.uriMatcher_for_ino_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_CARRIERS, def.uriMatcher_for_carriers);
        matcher.addURI(AUTHORITY, def.PATH_FOR_CARRIERS_ID, def.uriMatcher_for_carriers_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_REGIONS, def.uriMatcher_for_regions);
        matcher.addURI(AUTHORITY, def.PATH_FOR_REGIONS_ID, def.uriMatcher_for_regions_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_MNP, def.uriMatcher_for_mnp);
        matcher.addURI(AUTHORITY, def.PATH_FOR_MNP_ID, def.uriMatcher_for_mnp_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_CHECK, def.uriMatcher_for_check);
        matcher.addURI(AUTHORITY, def.PATH_FOR_CHECK_ID, def.uriMatcher_for_check_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_LOG_BLOCK, def.uriMatcher_for_log_block);
        matcher.addURI(AUTHORITY, def.PATH_FOR_LOG_BLOCK_ID, def.uriMatcher_for_log_block_id);
        matcher.addURI(AUTHORITY, def.PATH_FOR_UNMIGRATED_NUMBERS, def.uriMatcher_for_unmigrated_numbers);
        matcher.addURI(AUTHORITY, def.PATH_FOR_UNMIGRATED_NUMBERS_ID, def.uriMatcher_for_unmigrated_numbers_id);
        return matcher;
    }

    /**
     * Codes must stay distinct across all paths, since the code alone tells which table was asked
     * for and whether the URI carried an extra segment.
     */
    public static class def {
        public static final String TABLE_NAME_3 = "numbers_3";
        public static final String TABLE_NAME_4 = "numbers_4";
        public static final String TABLE_NAME_8 = "numbers_8";
        public static final String TABLE_NAME_9 = "numbers_9";
        public static final String TABLE_NAME_INO = "numbers_ino";
        public static final String TABLE_NAME_CARRIERS = "carriers";
        public static final String TABLE_NAME_REGIONS = "regions";
        public static final String TABLE_NAME_MNP = "mnp_table";
        public static final String TABLE_NAME_CHECK = "checkinfo";
        public static final String TABLE_NAME_LOG_BLOCK = "log_block";
        public static final String TABLE_NAME_UNMIGRATED_NUMBERS = "unmigrated_numbers"; // Checked numbers
        /**
         * URI segments are independent of table names: start_3 is the segment in the URI, while
         * numbers_3 is the table.
         */
        public static final String PATH_FOR_3 = "start_3";
        public static final String PATH_FOR_3_ID = PATH_FOR_3 + "/*";
        public static final String PATH_FOR_4 = "start_4";
        public static final String PATH_FOR_4_ID = PATH_FOR_4 + "/*";
        public static final String PATH_FOR_8 = "start_8";
        public static final String PATH_FOR_8_ID = PATH_FOR_8 + "/*";
        public static final String PATH_FOR_9 = "start_9";
        public static final String PATH_FOR_9_ID = PATH_FOR_9 + "/*";
        public static final String PATH_FOR_INO = "start_ino";
        public static final String PATH_FOR_INO_ID = PATH_FOR_INO + "/*";
        public static final String PATH_FOR_CARRIERS = "path_carriers";
        public static final String PATH_FOR_CARRIERS_ID = PATH_FOR_CARRIERS + "/*";
        public static final String PATH_FOR_REGIONS = "path_regions";
        public static final String PATH_FOR_REGIONS_ID = PATH_FOR_REGIONS + "/*";
        public static final String PATH_FOR_MNP = "path_mnp";
        public static final String PATH_FOR_MNP_ID = PATH_FOR_MNP + "/*";
        public static final String PATH_FOR_CHECK = "check";
        public static final String PATH_FOR_CHECK_ID = PATH_FOR_CHECK + "/*";
        public static final String PATH_FOR_LOG_BLOCK = "block";
        public static final String PATH_FOR_LOG_BLOCK_ID = PATH_FOR_LOG_BLOCK + "/*";
        /**
         * Unlike the other paths, this one reuses the table name, so the URI segment and the table
         * are both unmigrated_numbers.
         */
        public static final String PATH_FOR_UNMIGRATED_NUMBERS = TABLE_NAME_UNMIGRATED_NUMBERS;
        public static final String PATH_FOR_UNMIGRATED_NUMBERS_ID = TABLE_NAME_UNMIGRATED_NUMBERS + "/*";
        /**
         * Codes pair up as collection then item, odd then even: 1 and 2 for start_3, up to 23 and
         * 24 for unmigrated_numbers. The values are declared out of order (mnp 11, carriers 19),
         * so check the whole list for clashes before adding a code.
         */
        public static final int uriMatcher_for_3 = 1;
        public static final int uriMatcher_for_3_id = 2;
        public static final int uriMatcher_for_4 = 3;
        public static final int uriMatcher_for_4_id = 4;
        public static final int uriMatcher_for_8 = 5;
        public static final int uriMatcher_for_8_id = 6;
        public static final int uriMatcher_for_9 = 7;
        public static final int uriMatcher_for_9_id = 8;
        public static final int uriMatcher_for_ino = 9;
        public static final int uriMatcher_for_ino_id = 10;
        public static final int uriMatcher_for_carriers = 19;
        public static final int uriMatcher_for_carriers_id = 20;
        public static final int uriMatcher_for_regions = 21;
        public static final int uriMatcher_for_regions_id = 22;
        public static final int uriMatcher_for_mnp = 11;
        public static final int uriMatcher_for_mnp_id = 12;
        public static final int uriMatcher_for_check = 13;
        public static final int uriMatcher_for_check_id = 14;
        public static final int uriMatcher_for_log_block = 17;
        public static final int uriMatcher_for_log_block_id = 18;
        public static final int uriMatcher_for_unmigrated_numbers = 23;
        public static final int uriMatcher_for_unmigrated_numbers_id = 24;
        /**
         * These are collection URIs only; a single-row URI is made by appending one more segment
         * to one of them.
         */
        public static final Uri CONTENT_URI_3 = BASE_URI.buildUpon().appendPath(PATH_FOR_3).build();
        public static final Uri CONTENT_URI_4 = BASE_URI.buildUpon().appendPath(PATH_FOR_4).build();
        public static final Uri CONTENT_URI_8 = BASE_URI.buildUpon().appendPath(PATH_FOR_8).build();
        public static final Uri CONTENT_URI_9 = BASE_URI.buildUpon().appendPath(PATH_FOR_9).build();
        public static final Uri CONTENT_URI_INO = BASE_URI.buildUpon().appendPath(PATH_FOR_INO).build();
        public static final Uri CONTENT_URI_CARRIERS = BASE_URI.buildUpon().appendPath(PATH_FOR_CARRIERS).build();
        public static final Uri CONTENT_URI_REGIONS = BASE_URI.buildUpon().appendPath(PATH_FOR_REGIONS).build();
        public static final Uri CONTENT_URI_MNP = BASE_URI.buildUpon().appendPath(PATH_FOR_MNP).build();
        public static final Uri CONTENT_URI_CHECK = BASE_URI.buildUpon().appendPath(PATH_FOR_CHECK).build();
        public static final Uri CONTENT_URI_LOG_BLOCK = BASE_URI.buildUpon().appendPath(PATH_FOR_LOG_BLOCK).build();
        public static final Uri CONTENT_URI_UNMIGRATED_NUMBERS = BASE_URI.buildUpon().appendPath(PATH_FOR_UNMIGRATED_NUMBERS).build();
        /**
         * Standard Android MIME prefixes: vnd.android.cursor.dir marks a result of many rows and
         * vnd.android.cursor.item a single row. Every table shares the same subtype after the
         * slash.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.mobilecarriers.app";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mobilecarriers.app";

        /**
         * Column names that MyListCarriers and MyListRegions query through CONTENT_URI_9 (carrier
         * and region).
         */
        public static class Cols {
            public static final String ID = "_id";
            public static final String FIRST = "first";
            public static final String LAST = "last";
            public static final String REGION = "region";
            public static final String CARRIER = "carrier";
        }

        public static class ColsCarriers {
            public static final String ID = "_id";
            public static final String CARRIER_NAME = "carrier_name";
        }

        public static class ColsRegions {
            public static final String ID = "_id";
            public static final String REGION_NAME = "region_name";
        }

        public static class ColsMNP {
            public static final String ID = "_id";
            public static final String NAME = "name";
            public static final String NUMBER = "number";
            public static final String CARRIER = "carrier";
            public static final String REGION = "region";
        }

        public static class ColsCheck {
            public static final String ID = "_id";
            public static final String DATE = "date";
            public static final String DESCRIPTION = "description";
        }

        /**
         * These names match the log_block table that CarriersMnpDatabase creates: _id, date,
         * number and contact_name, where contact_name is the only nullable column.
         */
        public static class ColsLogBlock {
            public static final String ID = "_id";
            public static final String DATE = "date";
            public static final String NUMBER = "number";
            public static final String CONTACT_NAME = "contact_name";
        }

        /**
         * Matches the unmigrated_numbers table created in CarriersMnpDatabase, where _id
         * autoincrements and number and date are both NOT NULL.
         */
        public static class ColumnsCheckedUnmigratedNumbers {
            /**
             * The unique ID for a row.
             * <P>Type: INTEGER</P>
             */
            public static final String ID = "_id";
            /**
             * The phone number.
             * <P>Type: TEXT</P>
             */
            public static final String NUMBER = "number";
            /**
             * The date of the check.
             * <P>Type: TEXT</P>
             */
            public static final String DATE = "date";
        }
    }
}
