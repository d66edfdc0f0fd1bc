/*
 * An interface with no members; implementing it adds no methods.
 */
package com.zenrano.xagent.launcher.runner;

public interface IRunner
{
}
