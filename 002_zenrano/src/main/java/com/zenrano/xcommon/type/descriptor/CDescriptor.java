package com.zenrano.xcommon.type.descriptor;

/** Base of the value records passed between the trees, the services and the launchers. */
public class CDescriptor
{
}
