package com.wellato.adapter.email.engine;

public class EmailConfiguration {
}
