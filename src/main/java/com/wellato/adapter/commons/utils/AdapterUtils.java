package com.wellato.adapter.commons.utils;

public class AdapterUtils {
}
