/*
 * Bundles device analytics with per-account analytics and serializes them to JSON.
 */
package com.quadaza.mowbly.analytics;

public interface AnalyticsData {

	public ClientAnalytics getClientAnalytics();

	public AccountAnalytics[] getAllAccountsAnalytics();

	public String toJsonString();

}
