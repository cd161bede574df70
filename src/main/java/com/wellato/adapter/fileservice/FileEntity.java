package com.wellato.adapter.fileservice;

public class FileEntity {
}
