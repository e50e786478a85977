/*
 * Single-method contract that supplies a base directory path as a string.
 */
package com.garletia.common.agent.file;

public interface BaseDirectoryResolver {

    String getBaseDirectory();

}
