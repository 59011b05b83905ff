package com.norletor.scheduler.http;

/**
 * The request that an Authentication acts on.
 */
public class Request {
}
