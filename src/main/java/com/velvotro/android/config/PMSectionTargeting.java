/*
 * Looks up the ad site id to use for a section or screen id. Two static tables, one for dashboard
 * sections and one for other screens, are filled when the single instance is first created. The
 * public maps therefore stay empty until instance() has been called, and the getters then read
 * them by key.
 */
package com.velvotro.android.config;

import java.util.Hashtable;

/**
 * Maps section ids to DART ad site ids.
 */
public class PMSectionTargeting {

	/**
	 * Several ids share the same string, e.g. homeingameID equals homeID, so they become the same
	 * key in any table that holds both.
	 */
	static final class sectionIDs{
		public static final String homeID = "14801";
		public static final String scoresID = "14802";
		public static final String statsID = "14803";
		public static final String standingsID = "14804";
		
		public static final String headlines = "14811";
		public static final String columns = "14812";
		public static final String blogs = "14813";
		public static final String features = "14814";
		public static final String playernews = "14815";
		public static final String transactions = "14816";
		public static final String playerinjuries = "14817";
		
		// special site IDs for named activity dependent ads,
		// not from sections..
		public static final String homeingameID = "14801";
		public static final String scoresingameID = "14802";
		
		// special ID for ads on splash
		public static final String splash = "99";		
	}

	// dashboard ad site IDs
	static final class DashboardAdSiteIDs {
		public static final String dartID1 = "tc.mobile.thn/home";
		public static final String dartID4 = "tc.mobile.thn/scores";
		public static final String dartID6 = "tc.mobile.thn/stats";
		public static final String dartID7 = "tc.mobile.thn/standings";
	}

	// defined ad for activities that are not a part of dashboard
	static final class NonDashboardAdSiteIds {
		public static final String dartID2 = "tc.mobile.thn/articleview";		
		public static final String dartID3 = "tc.mobile.thn/homeingame";
		public static final String dartID5 = "tc.mobile.thn/scoresingame";

		public static final String dartID8 = "tc.mobile.thn/splash";
	}

	// section targeting map.. IDs to DART site ids
	public static final Hashtable<String, String> dashboardSectionSiteIDMap = new Hashtable<String,String>();
	/**
	 * Because homeingameID and scoresingameID repeat the home and scores ids, looking up the home
	 * id here returns the in-game home site. The dashboard table returns the plain home site for
	 * the same id.
	 */
	public static final Hashtable<String, String> activitySectionSiteIDMap = new Hashtable<String,String>();

	private static PMSectionTargeting _instance = null;

	public static PMSectionTargeting instance() {
		if (_instance == null) {
			_instance = new PMSectionTargeting();
		}
		return _instance;
	}

	private PMSectionTargeting() {
		// dashboard mapping..
		dashboardSectionSiteIDMap.put(sectionIDs.homeID, DashboardAdSiteIDs.dartID1);
		dashboardSectionSiteIDMap.put(sectionIDs.scoresID, DashboardAdSiteIDs.dartID4);
		dashboardSectionSiteIDMap.put(sectionIDs.standingsID, DashboardAdSiteIDs.dartID7);
		dashboardSectionSiteIDMap.put(sectionIDs.statsID, DashboardAdSiteIDs.dartID6);

		// activity to DART..
		activitySectionSiteIDMap.put(sectionIDs.headlines, NonDashboardAdSiteIds.dartID2);
		activitySectionSiteIDMap.put(sectionIDs.playerinjuries, NonDashboardAdSiteIds.dartID2);
		activitySectionSiteIDMap.put(sectionIDs.blogs, NonDashboardAdSiteIds.dartID2);
		activitySectionSiteIDMap.put(sectionIDs.playernews, NonDashboardAdSiteIds.dartID2);
		activitySectionSiteIDMap.put(sectionIDs.transactions, NonDashboardAdSiteIds.dartID2);
		activitySectionSiteIDMap.put(sectionIDs.columns, NonDashboardAdSiteIds.dartID2);
		activitySectionSiteIDMap.put(sectionIDs.features, NonDashboardAdSiteIds.dartID2);
		 
		activitySectionSiteIDMap.put(sectionIDs.homeingameID, NonDashboardAdSiteIds.dartID3);
		activitySectionSiteIDMap.put(sectionIDs.scoresingameID, NonDashboardAdSiteIds.dartID5);

		activitySectionSiteIDMap.put(sectionIDs.splash, NonDashboardAdSiteIds.dartID8);
	}


	public String getSiteIDForDashboardSection(String pSectionID) {
		// Unknown section ids give null; a null id throws, since Hashtable rejects null keys.
		return dashboardSectionSiteIDMap.get(pSectionID);
	}

	public String getSiteIDForActivitySection(String pActivityID) {
		// Same lookup against the activity table, e.g. the headlines id returns the article view
		// site and an id not put above returns null.
		return activitySectionSiteIDMap.get(pActivityID);
	}
}
