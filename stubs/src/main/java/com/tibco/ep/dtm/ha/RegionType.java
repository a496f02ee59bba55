/*
 * Stand-in for the region types of a data distribution policy.
 */
package com.tibco.ep.dtm.ha;

public enum RegionType { PRIMARY }
