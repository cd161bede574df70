package com.wellato.adapter.commons.utils;

public class ZipHelper {
}
