/*
 * Fetches the server's list of simple A/B tests in the background and records each one locally as
 * an ABTest. A test already stored keeps its earlier bucket and is only given status 1 and
 * updated; a new test gets status 1 and a bucket drawn at random from its percentTest share.
 */
package tv.zalbevik.hooked.helpers;

import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import tv.zalbevik.hooked.features.abtests.ABTest;

@ParseClassName("ABTestSimple_android")
public class ABTestSimple extends ParseObject {

    public static void initTest() {
        HashMap<String, Object> params = new HashMap<>();
        // The two literals never match, so force is always sent as false.
        params.put("force", "release".equals("debug"));
        params.put("platform", "android");
        ParseCloud.callFunctionInBackground("retrieveABTests", params, new FunctionCallback<HashMap<String, ArrayList<HashMap<String, Object>>>>() {
            @Override
            public void done(HashMap<String, ArrayList<HashMap<String, Object>>> object, ParseException e) {
                // A failed call, a null result or a reply without the simple key changes nothing
                // locally and is only logged.
                if (e == null && object != null && object.containsKey("simple")) {
                    ArrayList<HashMap<String, Object>> tests = object.get("simple");
                    for (HashMap<String, Object> test : tests) {
                        ABTest abtest = ABTest.getTestByUID(test.get("name").toString());
                        if (abtest != null) {
                            abtest.setStatus(1);
                            abtest.update();
                        } else {
                            // percentTest arrives as a fraction and is scaled to a whole percent,
                            // so 0.25 becomes 25 after rounding.
                            Double percentTest = Double.parseDouble(test.get("percentTest").toString()) * 100;
                            new ABTest(test.get("name").toString(), 1, calculateAbTestChance((int) Math.round(percentTest))).save();
                        }
                    }
                } else {
                    MiscHelper.debug("retrieveABTests Exception: " + (e != null ? e.getMessage() : null));
                }
            }
        });
    }

    private static int calculateAbTestChance(int percentTest) {
        // chance falls in 1 to 99, so with percentTest 25 the test is on for 25 of the 99 possible
        // draws; 0 is never on and 99 or more is always on.
        int chance = new Random().nextInt(99) + 1;
        MiscHelper.debug("percentTest: " + percentTest + " chance: " + chance);
        if (percentTest >= chance) {
            return 1;
        }
        return 0;
    }
}
