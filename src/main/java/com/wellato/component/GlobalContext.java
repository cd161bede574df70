package com.wellato.component;

public class GlobalContext {
}
