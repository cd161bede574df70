package com.wellato.adapter.admin.engine;

public interface AdminConfigurationProvider {
}
