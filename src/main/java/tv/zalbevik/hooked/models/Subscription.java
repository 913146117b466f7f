/*
 * Builds a fixed, in-memory catalog of subscription offers and picks the subset a paywall should
 * show. The class is not a SugarRecord, so nothing here is stored in the database.
 * getSubscriptions creates nine offers in three groups on every call, resolving each title through
 * the given Context. getPayWallSubscriptions chooses one group from two ABTest scenario flags and
 * filters the catalog to it. getSubscriptionBySku scans the same catalog for a product id.
 */
package tv.zalbevik.hooked.models;

import android.content.Context;

import com.orm.dsl.Ignore;

import java.util.ArrayList;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.features.abtests.ABTest;

public class Subscription {
	
	/**
	 * Links an offer to a paywall variant. getSubscriptions assigns 1, 2 or 3, and
	 * getPayWallSubscriptions keeps only the entries whose value matches the chosen group.
	 */
	private int groupId;
	private boolean isATest;
	private double cost;
	/**
	 * Length in days (7, 30 or 365 in the catalog); getPeriodInMsec converts it to milliseconds.
	 */
	private long period;
	private boolean isPopular;
	private boolean showPrice;
	private String name;
	private String title;
	private String productId;
	/**
	 * Set on the second entry of each trial pair (trial2, s02, o2), which repeats the product id
	 * of the entry just before it with a different title.
	 */
	private boolean isFooter;
	/**
	 * Starts as true, so a Subscription built without setTrial(false) counts as a trial and
	 * getRevenue returns 0 for it.
	 */
	@Ignore
	private boolean trial = true;
	
	public int getGroupId() {
		return groupId;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public boolean isATest() {
		return isATest;
	}

	public void setATest(boolean isATest) {
		this.isATest = isATest;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getCost() {
		return cost;
	}
	
	public void setCost(double cost) {
		this.cost = cost;
	}
	
	public long getPeriod() {
		return period;
	}
	
	public void setPeriod(long period) {
		this.period = period;
	}
	
	/**
	 * Return period in msec
	 * @return period
	 */
	public long getPeriodInMsec() {
		// Uses 86,400,000 milliseconds per day; for example, a 7-day period gives 604,800,000.
		return getPeriod() * 86400000L;
	}
	
	public boolean isPopular() {
		return isPopular;
	}

	public void setPopular(boolean isPopular) {
		this.isPopular = isPopular;
	}
	
	public boolean isShowPrice() {
		return showPrice;
	}

	public void setShowPrice(boolean showPrice) {
		this.showPrice = showPrice;
	}
	
	public boolean isFooter() {
		return isFooter;
	}

	public void setFooter(boolean isFooter) {
		this.isFooter = isFooter;
	}
	
	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	/**
	 * Return a list of available subscriptions and their settings
	 * 
	 * @param context
	 *                context
	 * @return subscriptions settings
	 */
	public static ArrayList<Subscription> getSubscriptions(Context context) {
		// Fresh objects are built on every call, so changes a caller makes to the returned entries
		// are not seen by later calls.
		ArrayList<Subscription> subs = new ArrayList<Subscription>();
		
		// Group 1 holds only two monthly_free7 entries at 14.99 with a 7-day period: the main row
		// and its footer row.
		Subscription trial1 = new Subscription();
		trial1.setTitle(context.getString(R.string.subscription_free_trial_try_free_week));
		trial1.setCost(14.99);
		trial1.setName("monthly_free7");
		trial1.setProductId("monthly_free7");
		trial1.setPeriod(7);
		trial1.setPopular(false);
		trial1.setATest(true);
		trial1.setShowPrice(false);
		trial1.setFooter(false);
		trial1.setGroupId(1);
		trial1.setTrial(true);		
		subs.add(trial1);
		
		Subscription trial2 = new Subscription();
		trial2.setTitle(context.getString(R.string.subscription_free_trial_then_month_format));
		trial2.setCost(14.99);
		trial2.setName("monthly_free7");
		trial2.setProductId("monthly_free7");
		trial2.setPeriod(7);
		trial2.setPopular(false);
		trial2.setATest(false);
		trial2.setShowPrice(false);
		trial2.setFooter(true);
		trial2.setGroupId(1);
		trial2.setTrial(true);		
		subs.add(trial2);
		
		// Group 2, the default paywall: a weekly trial and its footer row, followed by the paid
		// monthly and yearly plans.
		Subscription s01 = new Subscription();
		s01.setTitle(context.getString(R.string.subscription_7daysfree));
		s01.setCost(2.99);
		s01.setName("weekly");
		s01.setProductId("weekly");
		s01.setPeriod(7);
		s01.setPopular(true);
		s01.setShowPrice(false);
		s01.setFooter(false);
		s01.setATest(false);
		s01.setGroupId(2);
		s01.setTrial(true);
		subs.add(s01);
		
		Subscription s02 = new Subscription();
		s02.setTitle(context.getString(R.string.subscription_then2week));
		s02.setCost(2.99);
		s02.setName("weekly");
		s02.setProductId("weekly");
		s02.setPeriod(7);
		s02.setPopular(false);
		s02.setShowPrice(false);
		s02.setFooter(true);
		s02.setATest(false);
		s02.setGroupId(2);
		s02.setTrial(true);
		subs.add(s02);		

		Subscription s1 = new Subscription();
		s1.setTitle(context.getString(R.string.subscription_1month));
		s1.setCost(7.99);
		s1.setName("monthly");
		s1.setProductId("monthly");
		s1.setPeriod(30);
		s1.setPopular(false);
		s1.setShowPrice(true);
		s1.setFooter(false);
		s1.setATest(false);
		s1.setGroupId(2);
		s1.setTrial(false);		
		subs.add(s1);
		
		Subscription s4 = new Subscription();
		s4.setTitle(context.getString(R.string.subscription_1year));
		s4.setCost(39.99);
		s4.setName("yearly");
		s4.setProductId("yearly");
		s4.setPeriod(365);
		s4.setPopular(false);
		s4.setShowPrice(true);
		s4.setFooter(false);
		s4.setATest(false);
		s4.setGroupId(2);
		s4.setTrial(false);		
		subs.add(s4);
		
		// Group 3 uses separate orwell.* product ids, priced at 4.99 weekly and 14.99 monthly,
		// compared with 2.99 and 7.99 in group 2.
		Subscription o1 = new Subscription();
		o1.setTitle(context.getString(R.string.subscription_7daysfree));
		o1.setCost(4.99);
		o1.setName("orwell.weekly");
		o1.setProductId("orwell.weekly");
		o1.setPeriod(7);
		o1.setPopular(true);
		o1.setShowPrice(false);
		o1.setFooter(false);
		o1.setATest(false);
		o1.setGroupId(3);
		o1.setTrial(true);
		subs.add(o1);
		
		Subscription o2 = new Subscription();
		o2.setTitle(context.getString(R.string.subscription_then2week_orwell));
		o2.setCost(4.99);
		o2.setName("orwell.weekly");
		o2.setProductId("orwell.weekly");
		o2.setPeriod(7);
		o2.setPopular(false);
		o2.setShowPrice(false);
		o2.setFooter(true);
		o2.setATest(false);
		o2.setGroupId(3);
		o2.setTrial(true);
		subs.add(o2);
		
		Subscription o3 = new Subscription();
		o3.setTitle(context.getString(R.string.subscription_1month));
		o3.setCost(14.99);
		o3.setName("orwell.monthly");
		o3.setProductId("orwell.monthly");
		o3.setPeriod(30);
		o3.setPopular(false);
		o3.setShowPrice(true);
		o3.setFooter(false);
		o3.setATest(false);
		o3.setGroupId(3);
		o3.setTrial(false);
		subs.add(o3);
		
		Subscription o4 = new Subscription();
		o4.setTitle(context.getString(R.string.subscription_1year));
		o4.setCost(39.99);
		o4.setName("orwell.yearly");
		o4.setProductId("orwell.yearly");
		o4.setPeriod(365);
		o4.setPopular(false);
		o4.setShowPrice(true);
		o4.setFooter(false);
		o4.setATest(false);
		o4.setGroupId(3);
		o4.setTrial(false);
		subs.add(o4);
		
		return subs;
	}
	
	/**
	 * Calculate revenue from a subscription taking into consideration free days
	 * 
	 * @return revenue
	 */
	public double getRevenue() {
		// Trial offers count as zero and paid ones at full cost; for example, s1 yields 7.99,
		// while s01 yields 0 even though its cost is 2.99.
		if (this.isTrial()) {
			return 0;
		}
		else {
			return this.getCost();
		}
	}
	
	/**
	 * Get payWall subscriptions
	 * 
	 * @param context
	 * @return all payWall subscriptions
	 */
	public static ArrayList<Subscription> getPayWallSubscriptions(Context context) {
		// Group 2 applies unless a scenario matches. OrwellPricing is checked second, so when both
		// scenarios apply, group 3 wins over group 1.
		int groupId = 2;
		
		if (ABTest.isThisTestScenario("UseMonthlyOnlySub")) {
			groupId = 1;
		}
		
		if (ABTest.isThisTestScenario("OrwellPricing")) {
			groupId = 3;
		}
		
		ArrayList<Subscription> subs = Subscription.getSubscriptions(context);
		ArrayList<Subscription> result = new ArrayList<Subscription>();
		
		// Keeps catalog order; for group 2 this gives weekly, the weekly footer row, monthly, then
		// yearly.
		for (int i=0; i < subs.size(); i++) {
			if (subs.get(i).getGroupId() == groupId) {
				result.add(subs.get(i));
			}
		}
		
		return result;
	}
	
	/**
	 * Retrieve subscription details by subscription id
	 * 
	 * @param sku
	 *            Subscription sku
	 * @return subscription settings
	 */
	public static Subscription getSubscriptionBySku(String sku, Context context) {
		ArrayList<Subscription> subs = Subscription.getSubscriptions(context);
		Subscription result = null;
		
		// Stops at the first product id match, so "weekly" returns s01 rather than its footer row
		// s02. When nothing matches, including a null sku, result still holds the last entry
		// (orwell.yearly) when the loop ends.
		for (int i=0; i<subs.size(); i++) {
			result = subs.get(i);
			
			if (result.getProductId().equals(sku)) {
				break;
			}
		}
		
		return result;
	}
}
