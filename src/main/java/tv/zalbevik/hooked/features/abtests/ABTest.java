package tv.zalbevik.hooked.features.abtests;

import android.content.Context;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.zalbevik.hooked.core.network.Test;
import tv.zalbevik.hooked.core.network.TestType;
import tv.zalbevik.hooked.helpers.MiscHelper;

/**
 * ABTest model based on Sugar ORM.
 */
public class ABTest extends SugarRecord {
	
	/**
	 * Declared unique, so at most one row per uid is expected; getTestByUID still reads only the
	 * first row.
	 */
	@Unique
	private String uid;
	private int status;
	private int isTester;
	
	public ABTest() {
		super();
	}
	
	public ABTest(String uid, int status, int isTester) {
		super();
		this.uid = uid;
		this.status = status;
		this.isTester = isTester;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getIsTester() {
		return isTester;
	}

	public void setIsTester(int isTester) {
		this.isTester = isTester;
	}

	/**
	 * Get an ABTest scenario by uid
	 * 
	 * @param uid ABTest uid
	 * @return the first matching test, or null
	 */
	public static ABTest getTestByUID(String uid) {
		List<ABTest> tests = Select.from(ABTest.class).where("uid=?", new String[]{uid}).list();
		return tests != null && tests.size() > 0 ? tests.get(0) : null;
	}
	
	/**
	 * Check if the ABTest uid is active and the user is a tester
	 * 
	 * @param uid ABTest uid
	 * @return true if the scenario applies
	 */
	public static boolean isThisTestScenario(String uid) {
		ABTest test = getTestByUID(uid);
		// Both flags must equal exactly 1; any other value counts as off. getSplitTests applies
		// the same rule.
		return test != null && test.getStatus() == 1 && test.getIsTester() == 1;
	}

	/**
	 * Debugging tests
	 * 
	 */
	public static void debugAbTest() {
		List<ABTest> tests = Select.from(ABTest.class).list();
		for (ABTest t: tests) {
			MiscHelper.debug(t.getUid() + " Status: " + t.getStatus() + " Is a Tester: " + t.getIsTester());
		}
	}

	/**
	 * Return a comma separated string with the uids of enabled ABTests
	 * 
	 * @return uids, or null if there are none
	 */
	public static String getSplitTests() {
		List<ABTest> tests = Select.from(ABTest.class).list();
		StringBuilder result = new StringBuilder();
		for (ABTest t: tests) {
			// Same test as isThisTestScenario, done over the full list so the table is read once.
			if (t.getStatus() == 1 && t.getIsTester() == 1) {
				result.append(t.getUid());
				result.append(",");
			}
		}
		
		// Every match adds a trailing comma, which is removed here, e.g. "a,b," becomes "a,b".
		// Null, not an empty string, is returned when nothing is enabled.
		if (result.length() > 1) {
			result.deleteCharAt(result.length() - 1);
			return result.toString();
		}
		
		return null;
	}

	public static boolean isThisTestScenario(String uid, Context context) {
		return isThisTestScenario(uid);
	}

	/**
	 * Every stored test by uid, true where the scenario applies.
	 */
	public static Map<String, Boolean> getABTestsStatus(Context context) {
		Map<String, Boolean> status = new HashMap<>();
		for (ABTest t: Select.from(ABTest.class).list()) {
			status.put(t.getUid(), t.getStatus() == 1 && t.getIsTester() == 1);
		}
		return status;
	}

	/**
	 * Every stored test as a feature test, enabled where the scenario applies.
	 */
	public static ArrayList<Test> getFeatureTestsArray() {
		ArrayList<Test> tests = new ArrayList<>();
		for (Map.Entry<String, Boolean> entry: getABTestsStatus(null).entrySet()) {
			tests.add(new Test(TestType.FEATURE.getType(), entry.getKey(), entry.getValue()));
		}
		return tests;
	}
}
