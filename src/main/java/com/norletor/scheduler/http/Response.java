package com.norletor.scheduler.http;

/**
 * The response that a Resource reads.
 */
public class Response {
}
