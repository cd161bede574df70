package com.wellato.metrics;

public class MessageProcessing {
}
