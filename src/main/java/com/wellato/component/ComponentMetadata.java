package com.wellato.component;

public class ComponentMetadata {
}
