package com.wellato.rdbms.controller;

public class TableController {
}
