package com.wellato.log.adapter;

public class Logger {
}
