/*
 * Maps a File to a Uri and a Uri back to a filesystem path. getFileUri checks the context, the
 * file's existence and a runtime permission. On N and later it then picks an image, video, audio
 * or files-table lookup by a type string; when no Uri results, getFileUriFallback parses one from
 * the absolute path. getPath goes the other way, sorting document Uris by authority and other Uris
 * by scheme, and reads paths through content resolver queries, mostly via getDataColumn. Nearly
 * every string constant comes from decodeChars over the shared encodedChars table, so each index
 * range and key must stay paired with its slice.
 */
package app.storage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

import rxc.internal.operators.CryptoBox;

public class UriResolver
{

    /**
     * Shared source for the string constants. Each call site reads a fixed slice [start, end) with
     * its own key, so inserting or removing entries shifts every later slice and breaks all
     * decodes past that point. It must stay declared above TAG, because static initializers run in
     * textual order and TAG's decode reads this array.
     */
    private static short[] encodedChars = {3221, 3303, 3223, 3216, 3216, 3231, 3220, 3220, 3231, 3296, 3216, 3300, 3303, 3221,
            3220, 3218, 3217, 3300, 3298, 3300, 3301, 3303, 3301, 3296, 3299, 3230, 3230, 3217, 3216, 3219, 3301, 3220,
            2843, 2922, 2844, 2847, 2843, 2926, 2921, 2847, 2917, 2917, 2844, 2922, 2843, 2925, 2846, 2840, 1393, 1284,
            1398, 1396, 1396, 1396, 1284, 1284, 1395, 1398, 1282, 1284, 1284, 1283, 1287, 1397, 1401, 1284, 1287, 1397,
            1396, 1396, 1400, 1394, 1398, 1284, 1285, 1284, 1282, 1394, 1287, 1280, 1457, 1472, 1462, 1461, 1457, 1476,
            1475, 1461, 1487, 1487, 1462, 1472, 1457, 1479, 1460, 1458, 5969, 5970, 5968, 5926, 5927, 5925, 5930, 5970,
            5968, 5931, 5970, 5922, 5970, 5927, 5925, 5923, 9307, 9253, 9253, 9308, 9307, 9261, 9261, 9257, 9305, 9257,
            9263, 9311, 9304, 9263, 9304, 9263, 9308, 9257, 9308, 9259, 9311, 9259, 9263, 9304, 9307, 9305, 9307, 9305,
            9257, 9263, 9263, 9308, 9253, 9252, 9256, 9308, 9260, 9257, 9263, 9260, 9307, 9304, 9263, 9305, 9256, 9252,
            9256, 9259, 9258, 9260, 9304, 9258, 9308, 9262, 9310, 9260, 9253, 9305, 9260, 9252, 9259, 9258, 9261, 9305,
            9253, 9259, 9311, 9262, 9258, 9308, 9305, 9263, 9308, 9256, 9253, 9308, 9261, 9311, 9259, 9259, 9310, 9258,
            9307, 9262, 9252, 9305, 9263, 9311, 9253, 9253, 9307, 9304, 9260, 9261, 9252, 9262, 8311, 8308, 8310, 8192,
            8193, 8195, 8204, 8308, 8310, 8205, 8308, 8196, 8308, 8193, 8195, 8197, 8936, 8854, 8854, 8943, 8936, 8862,
            8862, 8858, 8938, 8858, 8860, 8940, 8939, 8860, 8939, 8860, 8943, 8858, 8943, 8856, 8940, 8856, 8860, 8939,
            8936, 8938, 8936, 8938, 8858, 8860, 8860, 8943, 8862, 8854, 8936, 8854, 8941, 8854, 8863, 8857, 8863, 8862,
            8860, 8857, 8858, 8941, 8855, 8856, 8855, 8858, 8857, 8939, 8941, 8941, 8939, 8936, 8938, 8857, 8863, 8943,
            8941, 8939, 8861, 8857, 1953, 1955, 2002, 1963, 2005, 2006, 1954, 1958, 1957, 2000, 2007, 1957, 1962, 2006,
            1952, 1963, 9256, 9306, 9261, 9309, 9304, 9263, 9304, 9261, 9257, 9304, 9255, 9256, 9309, 9309, 9254, 9257,
            5426, 5440, 5442, 5444, 5445, 5439, 5439, 5444, 5428, 5426, 5426, 5429, 5439, 5447, 5443, 5424, 1942, 2022,
            2020, 1939, 1939, 1936, 1939, 2017, 1951, 1943, 1937, 2018, 1942, 2021, 1939, 2017, 2020, 1942, 1937, 2019,
            1939, 2018, 1942, 2017, 1941, 1940, 1938, 2017, 2020, 1939, 1938, 1938, 1951, 2021, 1939, 1943, 1936, 1942,
            2022, 2019, 1936, 1940, 1936, 1951, 1938, 2018, 1941, 2020, 1943, 2022, 1936, 2021, 2020, 1943, 1938, 2017,
            1951, 1951, 2017, 2021, 1940, 2018, 2022, 1940, 1950, 1938, 2022, 1951, 1940, 2022, 2019, 2020, 2021, 2022,
            1939, 1942, 2022, 1939, 1942, 2020, 10066, 10064, 10017, 10072, 10022, 10021, 10065, 10069, 10070, 10019,
            10020, 10070, 10073, 10021, 10067, 10072, 7756, 7756, 7741, 7752, 7756, 7746, 7752, 7738, 7753, 7752, 7753,
            7741, 7753, 7747, 7758, 7759, 6386, 6389, 6385, 6387, 6387, 6388, 6389, 6391, 6388, 6389, 6391, 6391, 6276,
            6387, 6384, 6396, 2124, 2108, 2104, 2107, 2125, 2112, 2109, 2121, 2127, 2125, 2106, 2126, 2121, 2107, 2111,
            2104, 8802, 8720, 8800, 8807, 8807, 8808, 8803, 8803, 8808, 8727, 8807, 8723, 8720, 8802, 8803, 8805, 8806,
            8723, 8725, 8723, 8722, 8720, 8722, 8727, 8724, 8809, 8809, 8806, 8807, 8804, 8722, 8803, 9860, 9974, 9861,
            9975, 9861, 9968, 9970, 9971, 9860, 9975, 9860, 9860, 9861, 9971, 9977, 9859, 3225, 3224, 3304, 3227, 3307,
            3224, 3223, 3304, 3307, 3222, 3304, 3226, 3306, 3230, 3309, 3222, 9614, 9609, 9726, 9717, 9721, 9725, 9723,
            9722, 9724, 9726, 9725, 9614, 9608, 9720, 9609, 9610, 8295, 8296, 8220, 8221, 8217, 8294, 8218, 8295, 8299,
            8221, 8219, 8219, 8294, 8222, 8294, 8219, 8997, 9002, 9054, 9055, 9051, 8996, 9048, 8997, 9001, 9055, 9049,
            9049, 8996, 9052, 8996, 9049, 4646, 4647, 4695, 4644, 4692, 4647, 4648, 4695, 4692, 4649, 4695, 4645, 4693,
            4641, 4690, 4649, 9075, 9072, 9074, 8964, 8965, 8967, 8968, 9072, 9074, 8969, 9072, 8960, 9072, 8965, 8967,
            8961, 4821, 4768, 4819, 4821, 4782, 4769, 4770, 4768, 4769, 4818, 4774, 4771, 4769, 4816, 4770, 4816, 4771,
            4816, 4773, 4821, 4783, 4816, 4771, 4774, 4782, 4782, 4775, 4783, 4816, 4768, 4821, 4818, 4821, 4820, 4821,
            4774, 4774, 4768, 4772, 4775, 4771, 4818, 4770, 4772, 4769, 4819, 4818, 4769, 4773, 4773, 4774, 4769, 4772,
            4768, 4769, 4783, 4773, 4773, 4819, 4771, 4773, 4773, 4772, 4775, 4816, 4773, 4768, 4772, 4774, 4818, 4821,
            4823, 4770, 4816, 4771, 4821, 4823, 4775, 4775, 4818, 6256, 6159, 6147, 6147, 6258, 6144, 6261, 6258, 6144,
            6259, 6145, 6144, 6148, 6144, 6148, 6263, 6150, 6158, 6263, 6144, 6260, 6158, 6149, 6261, 6263, 6147, 6147,
            6256, 6159, 6149, 6146, 6159, 6147, 6261, 6263, 6256, 6151, 6263, 6260, 6149, 6148, 6144, 6151, 6263, 6263,
            6263, 6259, 6158, 6263, 6150, 6260, 6148, 6148, 6148, 6151, 6148, 6144, 6260, 6258, 6159, 6259, 6263, 6258,
            6261, 6260, 6256, 6159, 6147, 6261, 6260, 6146, 6150, 6259, 6151, 6149, 6147, 6146, 6146, 6146, 6259, 6151,
            6259, 6150, 6147, 6260, 6146, 6145, 6263, 6148, 6147, 6159, 6260, 6260, 6151, 6258, 6159, 9139, 9136, 9138,
            9156, 9157, 9159, 9160, 9136, 9138, 9161, 9136, 9152, 9136, 9157, 9159, 9153, 6223, 6202, 6217, 6223, 6196,
            6203, 6200, 6202, 6203, 6216, 6204, 6201, 6203, 6218, 6200, 6218, 6201, 6221, 6207, 6201, 6205, 6197, 6207,
            6202, 6221, 6205, 6222, 6217, 6200, 6197, 6197, 6216, 6202, 6218, 6205, 6203, 6223, 6201, 6201, 6201, 6197,
            6217, 6205, 6221, 6222, 6200, 6216, 6223, 6197, 6196, 6217, 6221, 6221, 6218, 6217, 6197, 6223, 6216, 6203,
            6207, 6206, 6202, 6197, 6218, 6203, 6217, 6218, 6197, 6223, 6201, 6223, 6202, 6218, 6205, 6223, 6223, 6200,
            6217, 6200, 6217, 6206, 6217, 6218, 6204, 6206, 6221, 6218, 6218, 6203, 6203, 6205, 6222, 6221, 6218, 6200,
            6204, 6202, 6222, 6217, 6196, 6197, 6202, 6218, 6223, 6203, 6218, 6206, 6202, 6221, 6196, 6207, 6217, 9048,
            9053, 9048, 7610, 7614, 7602, 7604, 7606, 7676, 7673, 4176, 4175, 4162, 4163, 4169, 4105, 4108, 8352, 8357,
            8352, 3414, 3394, 3411, 3422, 3416, 3352, 3357, 5222, 5221, 5223, 5137, 5136, 5138, 5149, 5221, 5223, 5148,
            5221, 5141, 5221, 5136, 5138, 5140, 4753, 4836, 4759, 4753, 4842, 4837, 4838, 4836, 4837, 4758, 4834, 4839,
            4837, 4756, 4838, 4756, 4832, 4835, 4753, 4833, 4759, 4752, 4839, 4753, 4755, 4835, 4756, 4837, 4832, 4758,
            4753, 4835, 4838, 4837, 4759, 4836, 4836, 4756, 4758, 4832, 4834, 4833, 4835, 4833, 4842, 4753, 4833, 4838,
            4832, 4752, 4838, 4755, 4838, 4832, 4758, 4836, 4838, 4834, 4836, 4837, 4758, 4843, 4755, 4839, 4834, 4758,
            4837, 4838, 4835, 4753, 4759, 4842, 4839, 4756, 4839, 4756, 4832, 4836, 4752, 4836, 6695, 6696, 6748, 6749,
            6745, 6694, 6746, 6695, 6699, 6749, 6747, 6747, 6694, 6750, 6694, 6747, 506, 501, 385, 384, 388, 507, 391,
            506, 502, 384, 390, 390, 507, 387, 507, 390, 29659, 29610, 29660, 29663, 29659, 29614, 29609, 29663, 29605,
            29605, 29660, 29610, 29659, 29613, 29662, 29656, 24655, 24634, 24648, 24650, 24650, 24650, 24634, 24634,
            24653, 24648, 24636, 24634, 24634, 24637, 24633, 24651, 24647, 24634, 24633, 24651, 24650, 24650, 24646,
            24652, 24648, 24634, 24635, 24634, 24636, 24652, 24633, 24638, 30487, 30566, 30480, 30483, 30487, 30562,
            30565, 30483, 30569, 30569, 30480, 30566, 30487, 30561, 30482, 30484, 16863, 16815, 16813, 16858, 16858,
            16857, 16858, 16808, 16854, 16862, 16856, 16811, 16863, 16812, 16858, 16808, 16863, 16813, 16860, 16860,
            16862, 16860, 16863, 16858, 16812, 16815, 16863, 16863, 16808, 16855, 16810, 16858, 16862, 16854, 16854,
            16855, 16810, 16859, 16813, 16861, 16863, 16863, 16856, 16860, 16862, 16815, 16860, 16813, 16855, 16815,
            16862, 16860, 16855, 16860, 16857, 16855, 16857, 16861, 16854, 16856, 16808, 16862, 16861, 16857, 16863,
            16856, 16862, 16856, 16863, 16856, 16855, 16859, 16859, 16861, 16860, 16856, 16858, 16810, 16859, 16808,
            30347, 30340, 30448, 30449, 30453, 30346, 30454, 30347, 30343, 30449, 30455, 30455, 30346, 30450, 30346,
            30455, 32728, 32728, 32686, 32735, 32685, 32686, 32676, 32676, 32680, 32686, 32680, 32684, 32687, 32676,
            32681, 32686, 32729, 32685, 32684, 32730, 32730, 32684, 32730, 32684, 32684, 32681, 32728, 32729, 32735,
            32687, 32730, 32735, 32681, 32682, 32730, 32683, 32729, 32733, 32729, 32733, 32728, 32680, 32686, 32683,
            32686, 32685, 32686, 32735, 32677, 32681, 32730, 32686, 32734, 32681, 32685, 32681, 32686, 32729, 32734,
            32735, 32686, 32687, 32730, 32729, 32686, 32686, 32677, 32734, 32733, 32676, 32728, 32680, 32680, 32680,
            32734, 32680, 32683, 32685, 32735, 32730, -4497, -4498, -4498, -4498, -4584, -4584, -4503, -4504, -4497,
            -4582, -4578, -4584, -4578, -4579, -4577, -4501, -4509, -4582, -4497, -4578, -4578, -4504, -4510, -4578,
            -4500, -4500, -4578, -4501, -4497, -4578, -4582, -4582, -4500, -4584, -4579, -4498, -4583, -4498, -4509,
            -4510, -4504, -4502, -4578, -4497, -4509, -4499, -4584, -4503, -4577, -4498, -4510, -4503, -4584, -4498,
            -4578, -4498, -4500, -4577, -4502, -4499, -4497, -4578, -4497, -4577, -763, -762, -764, -654, -653, -655,
            -642, -762, -764, -641, -762, -650, -762, -653, -655, -649, -564, -578, -578, -565, -582, -577, -572, -567,
            -561, -579, -567, -564, -566, -567, -571, -563, 24642, 24627, 24645, 24646, 24642, 24631, 24624, 24646,
            24636, 24636, 24645, 24627, 24642, 24628, 24647, 24641, 30063, 29978, 30056, 30058, 30058, 30058, 29978,
            29978, 30061, 30056, 29980, 29978, 29978, 29981, 29977, 30059, 30055, 29978, 29977, 30059, 30058, 30058,
            30054, 30060, 30056, 29978, 29979, 29978, 29980, 30060, 29977, 29982, 24591, 24702, 24584, 24587, 24591,
            24698, 24701, 24587, 24689, 24689, 24584, 24702, 24591, 24697, 24586, 24588, 29645, 29629, 29631, 29640,
            29640, 29643, 29640, 29626, 29636, 29644, 29642, 29625, 29645, 29630, 29640, 29626, 29645, 29631, 29646,
            29646, 29644, 29646, 29645, 29640, 29630, 29629, 29645, 29645, 29626, 29637, 29624, 29640, 29644, 29636,
            29636, 29637, 29624, 29641, 29631, 29647, 29645, 29645, 29642, 29646, 29644, 29629, 29646, 29631, 29643,
            29626, 29646, 29643, 29637, 29644, 29624, 29645, 29636, 29636, 29637, 29629, 29645, 29647, 29641, 29643,
            29630, 29640, 29626, 29629, 29645, 29642, 29625, 29636, 29629, 29644, 29625, 29636, 29646, 29643, 29644,
            29636, 31599, 31584, 31508, 31509, 31505, 31598, 31506, 31599, 31587, 31509, 31507, 31507, 31598, 31510,
            31598, 31507, 30442, 30442, 30364, 30445, 30367, 30364, 30358, 30358, 30362, 30364, 30362, 30366, 30365,
            30358, 30363, 30364, 30443, 30367, 30366, 30440, 30440, 30366, 30440, 30366, 30366, 30363, 30442, 30443,
            30445, 30365, 30440, 30445, 30447, 30440, 30364, 30367, 30359, 30358, 30360, 30367, 30359, 30363, 30364,
            30442, 30358, 30447, 30363, 30363, 30365, 30444, 30358, 30444, 30360, 30442, 30364, 30359, 30362, 30366,
            30445, 30359, 30445, 30366, 30367, 30442, 30367, 30442, 30361, 30445, 30440, 30362, 30364, 30440, 30363,
            30442, 30358, 30363, 30358, 30362, 30358, 30363, 30364, 30445, 30359, 30365, 30358, 30367, 30447, 30363,
            30359, 30367, 30363, 30440, 30361, 30440, 30366, 30364, 31667, 31682, 31668, 31671, 31667, 31686, 31681,
            31671, 31693, 31693, 31668, 31682, 31667, 31685, 31670, 31664, 16779, 16894, 16780, 16782, 16782, 16782,
            16894, 16894, 16777, 16780, 16888, 16894, 16894, 16889, 16893, 16783, 16771, 16894, 16893, 16783, 16782,
            16782, 16770, 16776, 16780, 16894, 16895, 16894, 16888, 16776, 16893, 16890, 18294, 18183, 18289, 18290,
            18294, 18179, 18180, 18290, 18184, 18184, 18289, 18183, 18294, 18176, 18291, 18293, 24971, 25083, 25081,
            24974, 24974, 24973, 24974, 25084, 24962, 24970, 24972, 25087, 24971, 25080, 24974, 25084, 24971, 25081,
            24968, 24968, 24970, 24968, 24971, 24974, 25080, 25083, 24971, 24971, 25084, 24963, 25086, 24974, 24970,
            24962, 24962, 24963, 25086, 24975, 25081, 24969, 24971, 24971, 24972, 24968, 24970, 25083, 24968, 25081,
            24973, 25081, 24968, 24963, 24973, 25086, 25080, 25081, 24973, 24969, 25080, 25084, 24962, 24970, 24962,
            24962, 24973, 25081, 25083, 25086, 24969, 24974, 24973, 24974, 25081, 25084, 24971, 25083, 24973, 24962,
            25087, 25081, 25570, 25581, 25497, 25496, 25500, 25571, 25503, 25570, 25582, 25496, 25502, 25502, 25571,
            25499, 25571, 25502, 25217, 25217, 25335, 25222, 25332, 25335, 25341, 25341, 25329, 25335, 25329, 25333,
            25334, 25341, 25328, 25335, 25332, 25331, 25219, 25331, 25341, 25220, 25331, 25340, 25216, 25216, 25223,
            25331, 25328, 25335, 25223, 25222, 25341, 25329, 25330, 25332, 25331, 25335, 25220, 25340, 25217, 25332,
            25219, 25222, 25335, 25335, 25223, 25334, 25216, 25329, 25333, 25331, 25328, 25329, 25329, 25331, 25331,
            25328, 25222, 25332, 25222, 25334, 25334, 25222, 25330, 25220, 25332, 25334, 25217, 25219, 25220, 25216,
            25334, 25341, 25222, 25223, 25223, 25223, 25332, 25340, 19917, 19958, 19967, 19948, 19963};

    /**
     * Decoded once at class load from the five entries at indices 1915 to 1919 with key 19870.
     */
    private static String TAG = decodeChars(1915, 1920, 19870);

    /**
     * Get the URI object of a file
     *
     * @param context Context of the Activity or Application. Can be null
     * @param type    Type of file; an empty value selects the default type
     * @param file    File object whose URI has to be returned
     * @return Return File's URI or null in case of error
     */
    public static Uri getFileUri(Context context, String type, File file)
    {
        // A null context is rejected first, since the permission check and every content resolver
        // call below need it; the result is then null rather than an exception.
        if (context == null)
        {
            Log.e(CryptoBox.decrypt(decodeChars(608, 624, 9009)), CryptoBox.decrypt(decodeChars(624, 704, 4758)));
            return null;
        }
        // Stays null unless a branch assigns it, which is what routes unmatched types and failed
        // lookups to the fallback below.
        Uri uri = null;
        if (file != null && file.exists())
        {
            // Checked only after the file is known to exist. A missing file skips this block and
            // reaches the final log-and-null path instead.
            int storagePermission = ContextCompat.checkSelfPermission(context, CryptoBox.decrypt(decodeChars(704, 800, 6198)));
            if (storagePermission != PackageManager.PERMISSION_GRANTED)
            {
                Log.e(CryptoBox.decrypt(decodeChars(800, 816, 9201)), CryptoBox.decrypt(decodeChars(816, 928, 6156)));
                return null;
            }
            // Before N the plain file Uri is returned directly. From N on, the file goes through a
            // MediaStore lookup, or through the reflection-based fallback in getFileUriFallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                uri = Uri.fromFile(file);
            } else
            {
                // An empty or null type is replaced by the decoded default, so the equals calls
                // below never run on null. These four constants use decodeChars alone, without
                // CryptoBox.decrypt.
                type = TextUtils.isEmpty(type) ? decodeChars(928, 931, 9074) : type;

                // Exact, case-sensitive matching. A type equal to none of the four constants
                // leaves uri null, and the file goes to the fallback.
                if (type.equals(decodeChars(931, 938, 7635)))
                {
                    uri = getImageUri(context, file);
                } else if (type.equals(decodeChars(938, 945, 4134)))
                {
                    uri = getVideoUri(context, file);
                } else if (type.equals(decodeChars(948, 955, 3383)))
                {
                    uri = getAudioUri(context, file);
                } else if (type.equals(decodeChars(945, 948, 8330)))
                {
                    uri = getFileUriFromFilesTable(context, file);
                }
            }
            // Catches both an unmatched type and a media helper whose query found no row and whose
            // insert returned null.
            if (uri == null)
            {
                uri = getFileUriFallback(file);
            }
            return uri;
        }
        // Reached when file is null or does not exist. The same null return is used for a missing
        // context and a denied permission, so callers cannot tell these cases apart by the result.
        Log.e(CryptoBox.decrypt(decodeChars(955, 971, 5156)), CryptoBox.decrypt(decodeChars(971, 1051, 4818)));
        return null;
    }

    /**
     * Returns a filesystem path for uri, or null when the context or uri is null, or when no
     * branch below matches or yields a value. On KITKAT and later, document Uris are split by
     * authority and others by scheme. Below KITKAT only the two scheme checks apply. Several
     * branches query the content resolver, so this can block on provider I/O.
     */
    public static String getPath(final Context context, final Uri uri)
    {

        // Checked before uri, so a call with both null logs only the context message.
        if (context == null)
        {
            Log.e(CryptoBox.decrypt(decodeChars(96, 112, 5907)), CryptoBox.decrypt(decodeChars(112, 208, 9245)));
            return null;
        }

        if (uri == null)
        {
            Log.e(CryptoBox.decrypt(decodeChars(208, 224, 8245)), CryptoBox.decrypt(decodeChars(224, 288, 8878)));
            return null;
        }

        String path = null;

        // On KITKAT and later, a non-document uri with the scheme that is queried below KITKAT is
        // read through getDataColumn; the check after it takes the uri's own path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // DocumentsContract.isDocumentUri exists only from KITKAT on, which is why this branch
            // sits inside the version guard.
            if (DocumentsContract.isDocumentUri(context, uri))
            {
                if (isExternalStorageDocument(uri))
                {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // String.split takes a regular expression, so the decoded separator is read as
                    // a pattern. A root id with nothing after the separator has no split[1], and
                    // then resolves to the storage directory itself.
                    final String[] split = docId.split(CryptoBox.decrypt(decodeChars(288, 304, 1939)));

                    // The part before the first separator is compared with a decoded root name;
                    // any other root leaves path null.
                    final String type = split[0];

                    if (CryptoBox.decrypt(decodeChars(304, 320, 9246)).equalsIgnoreCase(type))
                    {
                        // With split ["x", "a/b.txt"], the result is the external storage
                        // directory, then the decoded separator string, then "a/b.txt".
                        path = Environment.getExternalStorageDirectory() + CryptoBox.decrypt(decodeChars(320, 336, 5382)) + (split.length > 1 ? split[1] : "");
                    }
                } else if (isNumericIdDocument(uri))
                {

                    // Long.valueOf throws NumberFormatException when the document id is not all
                    // digits; no handler here catches it.
                    final String id = DocumentsContract.getDocumentId(uri);
                    // The numeric id becomes the last path segment of the parsed base Uri. An id
                    // of "17" appends /17, and that row's column is read by getDataColumn with no
                    // selection.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse(CryptoBox.decrypt(decodeChars(336, 416, 1959))), Long.valueOf(id));

                    path = getDataColumn(context, contentUri, null, null);
                } else if (isMediaDocument(uri))
                {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // The id is expected to hold at least one separator, since split[1] is passed
                    // below as the only selection argument.
                    final String[] split = docId.split(CryptoBox.decrypt(decodeChars(416, 432, 10080)));

                    final String type = split[0];

                    Uri contentUri;

                    // Images, video and audio are told apart by exact, case-sensitive equality.
                    // Any other prefix falls to the files table of the volume named by the decoded
                    // string.
                    if (CryptoBox.decrypt(decodeChars(432, 448, 7803)).equals(type))
                    {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if (CryptoBox.decrypt(decodeChars(448, 464, 6341)).equals(type))
                    {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if (CryptoBox.decrypt(decodeChars(464, 480, 2169)).equals(type))
                    {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else
                    {
                        contentUri = MediaStore.Files.getContentUri(CryptoBox.decrypt(decodeChars(480, 512, 8785)));
                    }

                    // The selection carries one placeholder filled by split[1]. With id "x:42",
                    // the lookup runs with the argument "42" against the chosen content Uri.
                    final String selection = CryptoBox.decrypt(decodeChars(512, 528, 9921));
                    final String[] selectionArgs = new String[]{
                            split[1]
                    };

                    // Null when the chosen table has no matching row.
                    path = getDataColumn(context, contentUri, selection, selectionArgs);
                }
            } else if (CryptoBox.decrypt(decodeChars(544, 560, 9676)).equalsIgnoreCase(uri.getScheme()))
            {
                // Uses the shared helper, so its cursor is closed in a finally block even if
                // reading the column throws.
                path = getDataColumn(context, uri, null, null);
            } else if (CryptoBox.decrypt(decodeChars(528, 544, 3246)).equalsIgnoreCase(uri.getScheme()))
            {

                // Returns the path portion of the Uri unchanged, with no resolver query.
                path = uri.getPath();
            }
        } else if (CryptoBox.decrypt(decodeChars(544, 560, 9676)).equalsIgnoreCase(uri.getScheme()))
        {
            // Below KITKAT the query is written out here rather than through getDataColumn. The
            // cursor is closed only on the normal path, so an exception from getString would leave
            // it open.
            final Cursor cursor = context.getContentResolver().query(uri, new String[]{CryptoBox.decrypt(decodeChars(560, 576, 8287))}, null, null, null);
            if (cursor != null)
            {
                // An empty result leaves path null, while the cursor is still closed.
                if (cursor.moveToFirst())
                {
                    path = cursor.getString(cursor.getColumnIndex(CryptoBox.decrypt(decodeChars(576, 592, 8989))));
                }
                // Runs whether or not a row was found.
                cursor.close();
            }
        } else if (CryptoBox.decrypt(decodeChars(592, 608, 4625)).equalsIgnoreCase(uri.getScheme()))
        {
            // Matches the scheme given by the decoded string at 592 to 608. It is checked only
            // when the first scheme test above did not match.
            path = uri.getPath();
        }

        // Null for any branch that assigned nothing, for example a document Uri whose authority
        // matches none of the three checks.
        return path;
    }

    /**
     * On N and later, invokes a StrictMode method by reflection, then builds
     * the uri from the file's absolute path.
     */
    private static Uri getFileUriFallback(File file)
    {
        // Reflection runs only on N and later. Below N the method lookup is skipped and only the
        // Uri string is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try
            {
                // getDeclaredMethod with no parameter types looks up a no-argument method declared
                // on StrictMode itself, by the decoded name.
                Method method = StrictMode.class.getDeclaredMethod(CryptoBox.decrypt(decodeChars(1323, 1387, -4517)));
                // Passing null as the receiver only works for a static method. An instance method
                // would throw here, and the catch below would take it.
                method.invoke(null);
            } catch (Exception e)
            {
                // NoSuchMethodException, IllegalAccessException and InvocationTargetException all
                // end here. They are logged and not rethrown, so the Uri is still built and
                // returned.
                Log.e(CryptoBox.decrypt(decodeChars(1387, 1403, -697)), Log.getStackTraceString(e));
            }
        }
        // The absolute path is encoded, all but its separators, so that a '#' or '?' in a name
        // stays part of the path.
        return Uri.parse(CryptoBox.decrypt(decodeChars(1403, 1419, -516)) + Uri.encode(file.getAbsolutePath(), "/"));
    }

    /**
     * Returns the uri of a file present in the "files" table
     *
     * @param context Context of the Activity or Application
     * @param file    File object whose URI has to be returned
     * @return Uri of a file if it is present in "files" table or else returns null
     */
    private static Uri getFileUriFromFilesTable(Context context, File file)
    {
        // The decoded volume name is used for both the query Uri and the built result, so the
        // returned Uri points into the same table that was searched.
        String volume = CryptoBox.decrypt(decodeChars(0, 32, 3238));
        String path = file.getAbsolutePath();

        Uri uri = null;

        // Only one column is projected. The id read below comes from the column named by a
        // separately decoded string.
        String[] projection = new String[]{
                CryptoBox.decrypt(decodeChars(32, 48, 2909))
        };

        // The file's absolute path is the only selection argument, so the match depends on how the
        // path was stored in the table.
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri(volume),
                projection,
                CryptoBox.decrypt(decodeChars(48, 80, 1345)),
                new String[]{
                        path
                },
                null);
        if (cursor != null)
        {
            // Unlike the image, video and audio helpers, this one never inserts a row. No match
            // returns null, which getFileUri then sends to the fallback.
            if (cursor.moveToFirst())
            {
                // The int id is widened to long for MediaStore.Files.getContentUri, giving the
                // volume's files Uri with the id appended.
                uri = MediaStore.Files.getContentUri(volume, cursor.getInt(cursor.getColumnIndex(CryptoBox.decrypt(decodeChars(80, 96, 1527)))));
            }
            cursor.close();
        }

        return uri;
    }

    /**
     * Looks up the image row whose path column equals the file's absolute path. When none exists,
     * it inserts one, so calling it has a side effect on the media table.
     */
    private static Uri getImageUri(Context context, File file)
    {
        Uri uri = null;
        String path = file.getAbsolutePath();
        // One projected column, read below by a name decoded from a different slice and key.
        String[] projection = new String[]{
                CryptoBox.decrypt(decodeChars(1675, 1691, 31733))
        };

        // Only the first matching row is used. If several rows share the same path, which one
        // comes first depends on the provider's default order, since no sort order is passed.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                CryptoBox.decrypt(decodeChars(1691, 1723, 16827)),
                new String[]{
                        path
                },
                null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // getInt reads the id as an int, which is then turned into a string for the
                // appended path segment.
                int id = cursor.getInt(cursor.getColumnIndex(CryptoBox.decrypt(decodeChars(1723, 1739, 18224))));
                Uri baseUri = Uri.parse(CryptoBox.decrypt(decodeChars(1739, 1819, 25018)));
                // Uri.withAppendedPath adds the id as one encoded path segment. An id of 42 turns
                // the parsed base into base/42.
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        // Also reached when the cursor itself was null, so a failed query leads to an insert
        // attempt as well.
        if (uri == null)
        {
            ContentValues values = new ContentValues();
            values.put(CryptoBox.decrypt(decodeChars(1819, 1835, 25562)), path);
            // The insert stores only the path column. Its return value may be null, in which case
            // getFileUri uses the fallback.
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    /**
     * Follows the same query-then-insert steps as getImageUri, against the video table, with its
     * own decoded projection, selection, id column, base Uri and path column.
     */
    private static Uri getVideoUri(Context context, File file)
    {
        Uri uri = null;
        String path = file.getAbsolutePath();
        String[] projection = new String[]{
                CryptoBox.decrypt(decodeChars(1419, 1435, 24580))
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                CryptoBox.decrypt(decodeChars(1435, 1467, 30047)),
                new String[]{
                        path
                },
                null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int id = cursor.getInt(cursor.getColumnIndex(CryptoBox.decrypt(decodeChars(1467, 1483, 24649))));
                Uri baseUri = Uri.parse(CryptoBox.decrypt(decodeChars(1483, 1563, 29692)));
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        if (uri == null)
        {
            ContentValues values = new ContentValues();
            values.put(CryptoBox.decrypt(decodeChars(1563, 1579, 31575)), path);
            uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    /**
     * Follows the same query-then-insert steps as getImageUri, against the audio table. Its
     * constants come from slices at 1083 to 1243.
     */
    private static Uri getAudioUri(Context context, File file)
    {
        Uri uri = null;
        String path = file.getAbsolutePath();
        String[] projection = new String[]{
                CryptoBox.decrypt(decodeChars(1083, 1099, 29597))
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                CryptoBox.decrypt(decodeChars(1099, 1131, 24703)),
                new String[]{
                        path
                },
                null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int id = cursor.getInt(cursor.getColumnIndex(CryptoBox.decrypt(decodeChars(1131, 1147, 30545))));
                Uri baseUri = Uri.parse(CryptoBox.decrypt(decodeChars(1147, 1227, 16878)));
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        if (uri == null)
        {
            ContentValues values = new ContentValues();
            values.put(CryptoBox.decrypt(decodeChars(1227, 1243, 30387)), path);
            uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority matches the expected one.
     */
    private static boolean isExternalStorageDocument(Uri uri)
    {
        // equals receives uri.getAuthority(), and String.equals returns false for a null argument,
        // so a Uri without an authority is never matched.
        return CryptoBox.decrypt(decodeChars(1835, 1915, 25285)).equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority matches the expected one.
     */
    private static boolean isNumericIdDocument(Uri uri)
    {
        // Selects the numeric-id branch in getPath. Its authority string comes from an 80-entry
        // slice, 1579 to 1675.
        return CryptoBox.decrypt(decodeChars(1579, 1675, 30382)).equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority matches the expected one.
     */
    private static boolean isMediaDocument(Uri uri)
    {
        // Checked last in getPath, after the other two authority tests have failed.
        return CryptoBox.decrypt(decodeChars(1243, 1323, 32668)).equals(uri.getAuthority());
    }

    /**
     * Queries the Uri and returns the value of the projected column in the first row.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     * @param selection     (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The column value, or null if no row was found.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {

        // Declared outside the try so the finally block can close it whether the query returns
        // normally or throws.
        Cursor cursor = null;
        final String[] projection = new String[]{
                CryptoBox.decrypt(decodeChars(1051, 1067, 6687))
        };

        try
        {
            // Both selection and selectionArgs may be null, which queries the Uri with no filter,
            // as the numeric-id and content-scheme callers do.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row is read. Empty and null cursors both fall through to return null.
            if (cursor != null && cursor.moveToFirst())
            {
                final int index = cursor.getColumnIndex(CryptoBox.decrypt(decodeChars(1067, 1083, 450)));
                return cursor.getString(index);
            }
        } finally
        {
            // Runs after the return value inside the try has been computed, so the string is read
            // before the cursor closes.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Rebuilds a string from encodedChars[start, end), where end is an exclusive index, not a
     * length. Each short is XORed with key and keeps the low 16 bits as a char, so negative
     * shorts and keys work too. For example, (928, 931, k) gives 3 characters and (608, 624, k)
     * gives 16. If end < start, this throws NegativeArraySizeException. If end runs past the
     * array, it throws ArrayIndexOutOfBoundsException.
     */
    private static String decodeChars(int start, int end, int key)
    {
        // The array length is end minus start; for (1051, 1067, key) that is 16.
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++)
        {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
