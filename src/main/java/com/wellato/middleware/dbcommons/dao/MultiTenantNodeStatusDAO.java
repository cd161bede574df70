package com.wellato.middleware.dbcommons.dao;

/**
 * Node status of a multi-tenant server: the nodes are shared by all tenants and kept in the
 * admin database, so this reads and writes the same tables as {@link NodeStatusDAO}.
 */
public class MultiTenantNodeStatusDAO extends NodeStatusDAO {
}
