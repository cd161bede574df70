package com.wellato.web;

public class WEBConstants {
}
