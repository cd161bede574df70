package com.wellato.skyrest.adapter;

public class SkyDataAdapter {
}
