/*
 * Stand-in for the scope of a transactional memory query. This node is alone, so the cluster is
 * this node and both scopes see the same objects.
 */
package com.kabira.platform;

public enum QueryScope { QUERY_LOCAL, QUERY_CLUSTER }
