/*
 * Declares an empty class with no fields or methods.
 */
package com.soltavex.tungsten.cluster.manager;

public class ManagerTraceVectorData
{
}
