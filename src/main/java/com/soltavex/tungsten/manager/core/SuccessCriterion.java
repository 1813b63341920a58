/*
 * Enumerates the values execute takes as successCriterion, which decide when a request returns.
 */
package com.soltavex.tungsten.manager.core;

public enum SuccessCriterion
{
	ALL_MEMBERS,
	ANY_MEMBER,
	NO_MEMBERS;
}
