package com.wellato.mobilefabric.rest;

public class ResourceTracerImpl {
}
