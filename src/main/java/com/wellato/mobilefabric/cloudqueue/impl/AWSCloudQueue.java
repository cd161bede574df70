package com.wellato.mobilefabric.cloudqueue.impl;

public class AWSCloudQueue {
}
