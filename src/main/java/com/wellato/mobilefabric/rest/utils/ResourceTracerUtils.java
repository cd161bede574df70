package com.wellato.mobilefabric.rest.utils;

public class ResourceTracerUtils {
}
