package com.miviria.ionsport.frgs.utils;

/**
 * How a request to the server ended.
 */
public enum TaskResult {
    OK,
    FAIL
}
