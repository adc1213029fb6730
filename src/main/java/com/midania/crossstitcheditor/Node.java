package com.midania.crossstitcheditor;

/**
 * Empty base type extended by StitchSegment and StitchPlan; it declares no members.
 */
public class Node
{
}
