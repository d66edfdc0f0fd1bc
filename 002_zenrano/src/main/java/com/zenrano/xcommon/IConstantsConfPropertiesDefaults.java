/*
 * Declares an empty interface; implementing it adds no constants or methods.
 */
package com.zenrano.xcommon;

public interface IConstantsConfPropertiesDefaults
{
}
