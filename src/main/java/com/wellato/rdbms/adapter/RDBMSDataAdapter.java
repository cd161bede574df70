package com.wellato.rdbms.adapter;

public class RDBMSDataAdapter {
}
