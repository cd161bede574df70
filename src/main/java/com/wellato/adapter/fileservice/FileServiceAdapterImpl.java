package com.wellato.adapter.fileservice;

public class FileServiceAdapterImpl {
}
