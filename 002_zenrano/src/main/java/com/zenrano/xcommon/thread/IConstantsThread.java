/*
 * Declares no constants or methods; implementing it adds only the type.
 */
package com.zenrano.xcommon.thread;

public interface IConstantsThread
{
}
