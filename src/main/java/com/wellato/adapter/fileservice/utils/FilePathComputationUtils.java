package com.wellato.adapter.fileservice.utils;

public class FilePathComputationUtils {
}
