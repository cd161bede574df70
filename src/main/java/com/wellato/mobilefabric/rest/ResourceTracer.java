package com.wellato.mobilefabric.rest;

public interface ResourceTracer {
}
