package com.wellato.adapter.admin.engine;

public class AdminConfiguration {
}
