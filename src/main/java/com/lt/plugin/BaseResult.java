package com.lt.plugin;

/**
 * Base of the parameter and result objects passed between the host and a plug-in.
 */
public class BaseResult {
}
