package com.wellato.mobilefabric.cloudqueue;

public interface CloudQueue {
}
