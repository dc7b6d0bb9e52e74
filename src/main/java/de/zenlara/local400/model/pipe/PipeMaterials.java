/*
 * Static lookup tables that link device numbers, material language keys, pipe diameter labels and
 * per-material velocity values. Device numbers count from 1 and are shifted to 0-based indexes.
 * The material index picks one of nine velocity tables through getMaterialVelocity(), and the
 * diameter index picks the entry within that table. getAcousticVelocity() joins the two lookups
 * and returns 0 for an unknown material or an out-of-range size, the same value a table uses for a
 * size with no value. The unit constant chooses between the metric and imperial table of each
 * material, and two helpers convert values between the units, truncating to two decimals.
 */
package de.zenlara.local400.model.pipe;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract and made only of static members, so it is used through the class name and cannot be
 * instantiated directly.
 */
public abstract class PipeMaterials {

    /**
     * Unit selectors for getAcousticVelocity(). Only LENGTH_UNIT_IMPERIAL is tested, so 0 or any
     * other value picks the metric table.
     */
    public static final int
            LENGTH_UNIT_METRIC = 0,
            LENGTH_UNIT_IMPERIAL = 1;

    /**
     * Nine keys whose position is the material index used throughout this class.
     * getMaterialKeyFromDeviceNumber() maps device number n to entry n − 1, and
     * getMaterialIndexFromMaterialLanguageKey() searches in this order. getMaterialVelocity()
     * expects the same order in its switch, so reordering or inserting a key means changing the
     * switch too. For example, index 4 is the lead key and selects the lead tables.
     */
    public static final String[] MATERIAL_NAME_LANG_KEYS = {

            "pipe.material.name.asbestos.cement",
            "pipe.material.name.steel",
            "pipe.material.name.ductile.cast",
            "pipe.material.name.cast",
            "pipe.material.name.lead",
            "pipe.material.name.rigid.pe",
            "pipe.material.name.soft.pe",
            "pipe.material.name.pvc",
            "pipe.material.name.copper"
    };

    public static final String[]
            PIPE_DIAMETER_METRIC_AS_STRING = {

            /* 1 */ "DN10",
            /* 2 */ "DN15",
            /* 3 */ "DN20",
            /* 4 */ "DN25",
            /* 5 */ "DN32",
            /* 6 */ "DN40",
            /* 7 */ "DN50",
            /* 8 */ "DN65",
            /* 9 */ "DN80",
            /* 10 */ "DN100",
            /* 11 */ "DN125",
            /* 12 */ "DN150",
            /* 13 */ "DN200",
            /* 14 */ "DN225",
            /* 15 */ "DN250",
            /* 16 */ "DN300",
            /* 17 */ "DN400",
            /* 18 */ "DN450",
            /* 19 */ "DN500",
            /* 20 */ "DN600",
            /* 21 */ "DN700",
            /* 22 */ "DN800",
            /* 23 */ "DN900",
            /* 24 */ "DN1000",
            /* 25 */ "DN1200",
            /* 26 */ "DN1800"
    },

            PIPE_DIAMETER_IMPERIAL_AS_STRING = {

                    /* 1 */ "3/8\"",
                    /* 2 */ "1/2\"",
                    /* 3 */ "3/4\"",
                    /* 4 */ "1\"",
                    /* 5 */ "1 1/4\"",
                    /* 6 */ "1 1/2\"",
                    /* 7 */ "2\"",
                    /* 8 */ "2 1/2\"",
                    /* 9 */ "3\"",
                    /* 10 */ "4\"",
                    /* 11 */ "5\"",
                    /* 12 */ "6\"",
                    /* 13 */ "8\"",
                    /* 14 */ "9\"",
                    /* 15 */ "10\"",
                    /* 16 */ "12\"",
                    /* 17 */ "16\"",
                    /* 18 */ "18\"",
                    /* 19 */ "20\"",
                    /* 20 */ "24\"",
                    /* 21 */ "28\"",
                    /* 22 */ "32\"",
                    /* 23 */ "36\"",
                    /* 24 */ "40\"",
                    /* 25 */ "48\"",
                    /* 26 */ "72\""
            };

    /**
     * One table per material and unit, each with 26 entries in the order of the diameter lists, so
     * the same index picks the row. A 0 entry marks a size with no value: lead and copper stop
     * after index 9 (DN100), and hard and soft PE stop after index 23 (DN1000). Each
     * VELOCITY_IMPERIAL table is its VELOCITY_METRIC twin times 3.2808 with the fraction dropped,
     * for example 1375 → 4511 and 1156 → 3792, so both must be edited together. A trailing comma
     * after the last entry is allowed by Java and adds no element.
     */
    public static final int[]
            VELOCITY_METRIC_ASBESTOS_CEMENT = {

            /* 1 */ 1375,
            /* 2 */ 1370,
            /* 3 */ 1310,
            /* 4 */ 1310,
            /* 5 */ 1300,
            /* 6 */ 1280,
            /* 7 */ 1250,
            /* 8 */ 1230,
            /* 9 */ 1200,
            /* 10 */ 1150,
            /* 11 */ 1120,
            /* 12 */ 1100,
            /* 13 */ 1080,
            /* 14 */ 1075,
            /* 15 */ 1070,
            /* 16 */ 1050,
            /* 17 */ 1020,
            /* 18 */ 1000,
            /* 19 */ 1000,
            /* 20 */ 980,
            /* 21 */ 970,
            /* 22 */ 960,
            /* 23 */ 955,
            /* 24 */ 950,
            /* 25 */ 940,
            /* 26 */ 900
    },

            VELOCITY_METRIC_STEEL = {

                    /* 1 */ 1395,
                    /* 2 */ 1387,
                    /* 3 */ 1380,
                    /* 4 */ 1377,
                    /* 5 */ 1375,
                    /* 6 */ 1370,
                    /* 7 */ 1335,
                    /* 8 */ 1300,
                    /* 9 */ 1281,
                    /* 10 */ 1265,
                    /* 11 */ 1247,
                    /* 12 */ 1233,
                    /* 13 */ 1202,
                    /* 14 */ 1191,
                    /* 15 */ 1180,
                    /* 16 */ 1166,
                    /* 17 */ 1130,
                    /* 18 */ 1099,
                    /* 19 */ 1078,
                    /* 20 */ 1033,
                    /* 21 */ 1001,
                    /* 22 */ 970,
                    /* 23 */ 940,
                    /* 24 */ 910,
                    /* 25 */ 850,
                    /* 26 */ 831
            },

            VELOCITY_METRIC_DUCTILE_CAST = {

                    /* 1 */ 1410,
                    /* 2 */ 1408,
                    /* 3 */ 1400,
                    /* 4 */ 1380,
                    /* 5 */ 1365,
                    /* 6 */ 1360,
                    /* 7 */ 1345,
                    /* 8 */ 1339,
                    /* 9 */ 1327,
                    /* 10 */ 1303,
                    /* 11 */ 1275,
                    /* 12 */ 1254,
                    /* 13 */ 1218,
                    /* 14 */ 1203,
                    /* 15 */ 1189,
                    /* 16 */ 1166,
                    /* 17 */ 1129,
                    /* 18 */ 1115,
                    /* 19 */ 1103,
                    /* 20 */ 1082,
                    /* 21 */ 1067,
                    /* 22 */ 1053,
                    /* 23 */ 1043,
                    /* 24 */ 1033,
                    /* 25 */ 1022,
                    /* 26 */ 1003
            },

            VELOCITY_METRIC_CAST = {

                    /* 1 */ 1330,
                    /* 2 */ 1328,
                    /* 3 */ 1326,
                    /* 4 */ 1325,
                    /* 5 */ 1324,
                    /* 6 */ 1320,
                    /* 7 */ 1315,
                    /* 8 */ 1310,
                    /* 9 */ 1300,
                    /* 10 */ 1270,
                    /* 11 */ 1260,
                    /* 12 */ 1240,
                    /* 13 */ 1220,
                    /* 14 */ 1200,
                    /* 15 */ 1180,
                    /* 16 */ 1170,
                    /* 17 */ 1129,
                    /* 18 */ 1113,
                    /* 19 */ 1100,
                    /* 20 */ 1082,
                    /* 21 */ 1080,
                    /* 22 */ 1077,
                    /* 23 */ 1065,
                    /* 24 */ 1053,
                    /* 25 */ 1025,
                    /* 26 */ 990
            },

            VELOCITY_METRIC_LEAD = {

                    /* 1 */ 1200,
                    /* 2 */ 1187,
                    /* 3 */ 1175,
                    /* 4 */ 1160,
                    /* 5 */ 1145,
                    /* 6 */ 1080,
                    /* 7 */ 1050,
                    /* 8 */ 1000,
                    /* 9 */ 900,
                    /* 10 */ 800,
                    /* 11 */ 0,
                    /* 12 */ 0,
                    /* 13 */ 0,
                    /* 14 */ 0,
                    /* 15 */ 0,
                    /* 16 */ 0,
                    /* 17 */ 0,
                    /* 18 */ 0,
                    /* 19 */ 0,
                    /* 20 */ 0,
                    /* 21 */ 0,
                    /* 22 */ 0,
                    /* 23 */ 0,
                    /* 24 */ 0,
                    /* 25 */ 0,
                    /* 26 */ 0,
            },

            VELOCITY_METRIC_PE_HARD = {

                    /* 1 */ 402,
                    /* 2 */ 401,
                    /* 3 */ 400,
                    /* 4 */ 398,
                    /* 5 */ 396,
                    /* 6 */ 391,
                    /* 7 */ 389,
                    /* 8 */ 386,
                    /* 9 */ 379,
                    /* 10 */ 372,
                    /* 11 */ 364,
                    /* 12 */ 355,
                    /* 13 */ 338,
                    /* 14 */ 330,
                    /* 15 */ 321,
                    /* 16 */ 304,
                    /* 17 */ 270,
                    /* 18 */ 253,
                    /* 19 */ 236,
                    /* 20 */ 202,
                    /* 21 */ 168,
                    /* 22 */ 134,
                    /* 23 */ 102,
                    /* 24 */ 66,
                    /* 25 */ 0,
                    /* 26 */ 0,
            },

            VELOCITY_METRIC_PE_SOFT = {

                    /* 1 */ 405,
                    /* 2 */ 403,
                    /* 3 */ 401,
                    /* 4 */ 397,
                    /* 5 */ 395,
                    /* 6 */ 391,
                    /* 7 */ 386,
                    /* 8 */ 377,
                    /* 9 */ 369,
                    /* 10 */ 359,
                    /* 11 */ 346,
                    /* 12 */ 333,
                    /* 13 */ 307,
                    /* 14 */ 294,
                    /* 15 */ 281,
                    /* 16 */ 255,
                    /* 17 */ 203,
                    /* 18 */ 177,
                    /* 19 */ 151,
                    /* 20 */ 99,
                    /* 21 */ 75,
                    /* 22 */ 50,
                    /* 23 */ 30,
                    /* 24 */ 10,
                    /* 25 */ 0,
                    /* 26 */ 0,
            },

            VELOCITY_METRIC_PVC = {

                    /* 1 */ 570,
                    /* 2 */ 562,
                    /* 3 */ 555,
                    /* 4 */ 548,
                    /* 5 */ 540,
                    /* 6 */ 520,
                    /* 7 */ 480,
                    /* 8 */ 470,
                    /* 9 */ 460,
                    /* 10 */ 440,
                    /* 11 */ 430,
                    /* 12 */ 420,
                    /* 13 */ 400,
                    /* 14 */ 395,
                    /* 15 */ 390,
                    /* 16 */ 380,
                    /* 17 */ 370,
                    /* 18 */ 365,
                    /* 19 */ 360,
                    /* 20 */ 348,
                    /* 21 */ 336,
                    /* 22 */ 324,
                    /* 23 */ 312,
                    /* 24 */ 300,
                    /* 25 */ 288,
                    /* 26 */ 276
            },

            VELOCITY_METRIC_COPPER = {

                    /* 1 */ 1156,
                    /* 2 */ 1128,
                    /* 3 */ 1100,
                    /* 4 */ 1065,
                    /* 5 */ 1030,
                    /* 6 */ 925,
                    /* 7 */ 820,
                    /* 8 */ 760,
                    /* 9 */ 680,
                    /* 10 */ 540,
                    /* 11 */ 0,
                    /* 12 */ 0,
                    /* 13 */ 0,
                    /* 14 */ 0,
                    /* 15 */ 0,
                    /* 16 */ 0,
                    /* 17 */ 0,
                    /* 18 */ 0,
                    /* 19 */ 0,
                    /* 20 */ 0,
                    /* 21 */ 0,
                    /* 22 */ 0,
                    /* 23 */ 0,
                    /* 24 */ 0,
                    /* 25 */ 0,
                    /* 26 */ 0,
            },

            VELOCITY_IMPERIAL_ASBESTOS_CEMENT = {

                    /* 1 */ 4511,
                    /* 2 */ 4494,
                    /* 3 */ 4297,
                    /* 4 */ 4297,
                    /* 5 */ 4265,
                    /* 6 */ 4199,
                    /* 7 */ 4101,
                    /* 8 */ 4035,
                    /* 9 */ 3936,
                    /* 10 */ 3772,
                    /* 11 */ 3674,
                    /* 12 */ 3608,
                    /* 13 */ 3543,
                    /* 14 */ 3526,
                    /* 15 */ 3510,
                    /* 16 */ 3444,
                    /* 17 */ 3346,
                    /* 18 */ 3280,
                    /* 19 */ 3280,
                    /* 20 */ 3215,
                    /* 21 */ 3182,
                    /* 22 */ 3149,
                    /* 23 */ 3133,
                    /* 24 */ 3116,
                    /* 25 */ 3083,
                    /* 26 */ 2952
            },

            VELOCITY_IMPERIAL_STEEL = {

                    /* 1 */ 4576,
                    /* 2 */ 4550,
                    /* 3 */ 4527,
                    /* 4 */ 4517,
                    /* 5 */ 4511,
                    /* 6 */ 4494,
                    /* 7 */ 4379,
                    /* 8 */ 4265,
                    /* 9 */ 4202,
                    /* 10 */ 4150,
                    /* 11 */ 4091,
                    /* 12 */ 4045,
                    /* 13 */ 3943,
                    /* 14 */ 3907,
                    /* 15 */ 3871,
                    /* 16 */ 3825,
                    /* 17 */ 3707,
                    /* 18 */ 3605,
                    /* 19 */ 3536,
                    /* 20 */ 3389,
                    /* 21 */ 3284,
                    /* 22 */ 3182,
                    /* 23 */ 3083,
                    /* 24 */ 2985,
                    /* 25 */ 2788,
                    /* 26 */ 2726
            },

            VELOCITY_IMPERIAL_DUCTILE_CAST = {

                    /* 1 */ 4625,
                    /* 2 */ 4619,
                    /* 3 */ 4593,
                    /* 4 */ 4527,
                    /* 5 */ 4478,
                    /* 6 */ 4461,
                    /* 7 */ 4412,
                    /* 8 */ 4392,
                    /* 9 */ 4353,
                    /* 10 */ 4274,
                    /* 11 */ 4183,
                    /* 12 */ 4114,
                    /* 13 */ 3996,
                    /* 14 */ 3946,
                    /* 15 */ 3900,
                    /* 16 */ 3825,
                    /* 17 */ 3704,
                    /* 18 */ 3658,
                    /* 19 */ 3618,
                    /* 20 */ 3549,
                    /* 21 */ 3500,
                    /* 22 */ 3454,
                    /* 23 */ 3421,
                    /* 24 */ 3389,
                    /* 25 */ 3352,
                    /* 26 */ 3290
            },

            VELOCITY_IMPERIAL_CAST = {

                    /* 1 */ 4363,
                    /* 2 */ 4356,
                    /* 3 */ 4350,
                    /* 4 */ 4347,
                    /* 5 */ 4343,
                    /* 6 */ 4330,
                    /* 7 */ 4314,
                    /* 8 */ 4297,
                    /* 9 */ 4265,
                    /* 10 */ 4166,
                    /* 11 */ 4133,
                    /* 12 */ 4068,
                    /* 13 */ 4002,
                    /* 14 */ 3936,
                    /* 15 */ 3871,
                    /* 16 */ 3838,
                    /* 17 */ 3704,
                    /* 18 */ 3651,
                    /* 19 */ 3608,
                    /* 20 */ 3549,
                    /* 21 */ 3543,
                    /* 22 */ 3533,
                    /* 23 */ 3494,
                    /* 24 */ 3454,
                    /* 25 */ 3362,
                    /* 26 */ 3247
            },

            VELOCITY_IMPERIAL_LEAD = {

                    /* 1 */ 3936,
                    /* 2 */ 3894,
                    /* 3 */ 3854,
                    /* 4 */ 3805,
                    /* 5 */ 3756,
                    /* 6 */ 3543,
                    /* 7 */ 3444,
                    /* 8 */ 3280,
                    /* 9 */ 2952,
                    /* 10 */ 2624,
                    /* 11 */ 0,
                    /* 12 */ 0,
                    /* 13 */ 0,
                    /* 14 */ 0,
                    /* 15 */ 0,
                    /* 16 */ 0,
                    /* 17 */ 0,
                    /* 18 */ 0,
                    /* 19 */ 0,
                    /* 20 */ 0,
                    /* 21 */ 0,
                    /* 22 */ 0,
                    /* 23 */ 0,
                    /* 24 */ 0,
                    /* 25 */ 0,
                    /* 26 */ 0,
            },

            VELOCITY_IMPERIAL_PE_HARD = {

                    /* 1 */ 1318,
                    /* 2 */ 1315,
                    /* 3 */ 1312,
                    /* 4 */ 1305,
                    /* 5 */ 1299,
                    /* 6 */ 1282,
                    /* 7 */ 1276,
                    /* 8 */ 1266,
                    /* 9 */ 1243,
                    /* 10 */ 1220,
                    /* 11 */ 1194,
                    /* 12 */ 1164,
                    /* 13 */ 1108,
                    /* 14 */ 1082,
                    /* 15 */ 1053,
                    /* 16 */ 997,
                    /* 17 */ 885,
                    /* 18 */ 830,
                    /* 19 */ 774,
                    /* 20 */ 662,
                    /* 21 */ 551,
                    /* 22 */ 439,
                    /* 23 */ 334,
                    /* 24 */ 216,
                    /* 25 */ 0,
                    /* 26 */ 0
            },

            VELOCITY_IMPERIAL_PE_SOFT = {

                    /* 1 */ 1328,
                    /* 2 */ 1322,
                    /* 3 */ 1315,
                    /* 4 */ 1302,
                    /* 5 */ 1295,
                    /* 6 */ 1282,
                    /* 7 */ 1266,
                    /* 8 */ 1236,
                    /* 9 */ 1210,
                    /* 10 */ 1177,
                    /* 11 */ 1135,
                    /* 12 */ 1092,
                    /* 13 */ 1007,
                    /* 14 */ 964,
                    /* 15 */ 921,
                    /* 16 */ 836,
                    /* 17 */ 666,
                    /* 18 */ 580,
                    /* 19 */ 495,
                    /* 20 */ 324,
                    /* 21 */ 246,
                    /* 22 */ 164,
                    /* 23 */ 98,
                    /* 24 */ 32,
                    /* 25 */ 0,
                    /* 26 */ 0
            },

            VELOCITY_IMPERIAL_PVC = {

                    /* 1 */ 1870,
                    /* 2 */ 1843,
                    /* 3 */ 1820,
                    /* 4 */ 1797,
                    /* 5 */ 1771,
                    /* 6 */ 1706,
                    /* 7 */ 1574,
                    /* 8 */ 1541,
                    /* 9 */ 1509,
                    /* 10 */ 1443,
                    /* 11 */ 1410,
                    /* 12 */ 1377,
                    /* 13 */ 1312,
                    /* 14 */ 1295,
                    /* 15 */ 1279,
                    /* 16 */ 1246,
                    /* 17 */ 1213,
                    /* 18 */ 1197,
                    /* 19 */ 1181,
                    /* 20 */ 1141,
                    /* 21 */ 1102,
                    /* 22 */ 1062,
                    /* 23 */ 1023,
                    /* 24 */ 984,
                    /* 25 */ 944,
                    /* 26 */ 905
            },

            VELOCITY_IMPERIAL_COPPER = {

                    /* 1 */ 3792,
                    /* 2 */ 3700,
                    /* 3 */ 3608,
                    /* 4 */ 3494,
                    /* 5 */ 3379,
                    /* 6 */ 3034,
                    /* 7 */ 2690,
                    /* 8 */ 2493,
                    /* 9 */ 2230,
                    /* 10 */ 1771,
                    /* 11 */ 0,
                    /* 12 */ 0,
                    /* 13 */ 0,
                    /* 14 */ 0,
                    /* 15 */ 0,
                    /* 16 */ 0,
                    /* 17 */ 0,
                    /* 18 */ 0,
                    /* 19 */ 0,
                    /* 20 */ 0,
                    /* 21 */ 0,
                    /* 22 */ 0,
                    /* 23 */ 0,
                    /* 24 */ 0,
                    /* 25 */ 0,
                    /* 26 */ 0,
            };

    /**
     * Maps a 1-based device number to a material key. Only 1 to 9 match: 3 gives the ductile cast
     * key, while 0, 10 or a negative number gives null. Each case returns the entry at
     * deviceNumber − 1, so the switch serves only as the range check.
     */
    @Nullable
    public static String getMaterialKeyFromDeviceNumber(final int deviceNumber) {

        // Subtracting 1 turns the 1-based device number into the key index before the cases are
        // compared.
        switch (deviceNumber - 1) {
            case 0:
                return MATERIAL_NAME_LANG_KEYS[0];
            case 1:
                return MATERIAL_NAME_LANG_KEYS[1];
            case 2:
                return MATERIAL_NAME_LANG_KEYS[2];
            case 3:
                return MATERIAL_NAME_LANG_KEYS[3];
            case 4:
                return MATERIAL_NAME_LANG_KEYS[4];
            case 5:
                return MATERIAL_NAME_LANG_KEYS[5];
            case 6:
                return MATERIAL_NAME_LANG_KEYS[6];
            case 7:
                return MATERIAL_NAME_LANG_KEYS[7];
            case 8:
                return MATERIAL_NAME_LANG_KEYS[8];
            // Numbers outside 1..9 end here and yield null, as the @Nullable on the method marks.
            default:
                return null;
        }
    }

    /**
     * Finds a key's position with a case-insensitive comparison and returns the first match, or -1
     * when nothing matches. A null key also gives -1, because equalsIgnoreCase(null) is false. For
     * example, "PIPE.MATERIAL.NAME.PVC" returns 7.
     */
    public static int getMaterialIndexFromMaterialLanguageKey(final String key) {

        // Counts positions by hand because the enhanced for loop gives no index. The increment
        // comes after the check, so the first key is 0.
        int index = 0;

        for (final String keyItem : PipeMaterials.MATERIAL_NAME_LANG_KEYS) {

            if (keyItem.equalsIgnoreCase(key)) {
                return index;
            }

            index++;
        }

        // -1 lies outside the 0..8 range that getMaterialVelocity() accepts, so passing it on
        // yields a velocity of 0.
        return -1;
    }

    /**
     * Only shifts from 1-based to 0-based, with no range check: device number 10 gives index 9
     * (DN100), and 0 gives -1.
     */
    public static int getDiameterIndexKeyFromDeviceNumber(final int deviceNumber) {

        return deviceNumber - 1;
    }

    /**
     * Picks a table by material index, in the order of MATERIAL_NAME_LANG_KEYS, and by unit. An
     * index outside 0..8 gives null. The returned array is the shared static table itself, not a
     * copy.
     */
    @Nullable
    private static int[] getMaterialVelocity(final int lengthUnit, final int material) {

        switch (material) {
            case 0:

                // The same unit test appears in every case; any value other than
                // LENGTH_UNIT_IMPERIAL takes the metric branch.
                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_ASBESTOS_CEMENT;
                } else {
                    return VELOCITY_METRIC_ASBESTOS_CEMENT;
                }

            case 1:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_STEEL;
                } else {
                    return VELOCITY_METRIC_STEEL;
                }

            case 2:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_DUCTILE_CAST;
                } else {
                    return VELOCITY_METRIC_DUCTILE_CAST;
                }

            case 3:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_CAST;
                } else {
                    return VELOCITY_METRIC_CAST;
                }

            case 4:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_LEAD;
                } else {
                    return VELOCITY_METRIC_LEAD;
                }

            case 5:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_PE_HARD;
                } else {
                    return VELOCITY_METRIC_PE_HARD;
                }

            case 6:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_PE_SOFT;
                } else {
                    return VELOCITY_METRIC_PE_SOFT;
                }

            case 7:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_PVC;
                } else {
                    return VELOCITY_METRIC_PVC;
                }

            case 8:

                if (lengthUnit == LENGTH_UNIT_IMPERIAL) {
                    return VELOCITY_IMPERIAL_COPPER;
                } else {
                    return VELOCITY_METRIC_COPPER;
                }

            // Unknown materials end here, including the -1 from a failed key search.
            default:
                return null;
        }
    }

    /**
     * Returns the table value for a material and a diameter index. It returns 0 when the material
     * is unknown, the index is past the table's end, or the size has no value. For example, metric
     * (0) steel (1) at index 9 gives 1265, imperial steel at index 9 gives 4150, and lead at index
     * 12 gives 0.
     */
    public static int getAcousticVelocity(final int lengthUnit, final int material, final int diameterIndex) {

        // A null result here means the material index was outside 0..8.
        final int[] velocityMaterial = getMaterialVelocity(lengthUnit, material);

        if (velocityMaterial != null) {

            // Only the upper bound is checked. A negative index, such as the -1 that device number
            // 0 produces, makes the array access throw ArrayIndexOutOfBoundsException.
            return diameterIndex < velocityMaterial.length
                    ?
                    velocityMaterial[diameterIndex]
                    :
                    0;

        } else {
            // 0 is also the "no value" entry inside the tables, so a caller gets the same result
            // for an unknown material and for an empty size.
            return 0;
        }
    }

    /**
     * Multiplies by 3.2808 and truncates to two decimals at both ends: the input is first cut to
     * whole hundredths, then the product is cut again. For example, 10 becomes 1000, then 3280.8,
     * then 3280, and finally 32.8. Negative values truncate toward zero.
     */
    public static float getImperialValueFromMetricValue(final float metricValue) {

        return (int) ((int) (metricValue * 100) * 3.2808) / 100f;
    }

    /**
     * Reverse conversion with the same two truncations, dividing by 3.2808. For example, 100
     * becomes 10000, then 3048.03…, then 3048, and finally 30.48.
     */
    public static float getMetricValueFromImperialValue(final float imperialValue) {

        return (int) ((int) (imperialValue * 100) / 3.2808) / 100f;
    }
}
