package com.wellato.component.service.common;

public class ServiceInfo {
}
