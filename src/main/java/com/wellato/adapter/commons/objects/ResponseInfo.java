package com.wellato.adapter.commons.objects;

public class ResponseInfo {
}
