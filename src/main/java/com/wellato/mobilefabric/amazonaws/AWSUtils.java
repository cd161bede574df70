package com.wellato.mobilefabric.amazonaws;

public class AWSUtils {
}
