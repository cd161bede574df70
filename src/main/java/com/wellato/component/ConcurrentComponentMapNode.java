package com.wellato.component;

public class ConcurrentComponentMapNode {
}
