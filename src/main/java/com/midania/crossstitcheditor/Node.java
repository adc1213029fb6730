package com.midania.crossstitcheditor;

/**
 * Empty base type extended by StitchSegment, StitchPlan and the undo records (ColorChange,
 * DocumentState, PatternPages, CompletenessCommand); it declares no members.
 */
public class Node
{
}
