/*
 * Empty interface; it declares nothing to implement.
 */
package com.xyz.yintibao.tools;

public interface OperationEnum {
}
