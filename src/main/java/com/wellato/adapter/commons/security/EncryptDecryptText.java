package com.wellato.adapter.commons.security;

public class EncryptDecryptText {
}
