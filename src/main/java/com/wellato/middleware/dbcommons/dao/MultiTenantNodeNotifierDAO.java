package com.wellato.middleware.dbcommons.dao;

/**
 * Notifications of a multi-tenant server: one table in the admin database for all tenants, each
 * row naming its tenant; the timer groups them by tenant.
 */
public class MultiTenantNodeNotifierDAO extends NodeNotifierDAO {
}
