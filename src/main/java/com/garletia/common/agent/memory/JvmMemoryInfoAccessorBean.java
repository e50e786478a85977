/*
 * Empty class with no fields or methods.
 */
package com.garletia.common.agent.memory;

public class JvmMemoryInfoAccessorBean {
}
