package com.wellato.adapter.email.engine;

public interface EmailConfigurationProvider {
}
