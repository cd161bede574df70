package com.wellato.component.service.common;

public class ServiceInvocationUtil {
}
