package com.wellato.adapter.sapjco.core;

public class SapJcoDestinationProviderManager {
}
