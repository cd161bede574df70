package com.wellato.component.common;

public class ConcurrentMWMapNodeImpl {
}
