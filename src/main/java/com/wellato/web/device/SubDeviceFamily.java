package com.wellato.web.device;

public class SubDeviceFamily {
}
