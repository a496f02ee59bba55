package com.melnodor.liveview.engine.modulebuilder;

import java.util.List;

/**
 * base Interface for query server module
 * 
 *
 */
public interface QueryServerModule
{
	/**
	 * Redeclared so that the text form is part of every module's contract.
	 */
	public String toString();

	public void setPrimaryIndices(List<String> primaryIndices);
	public void setSecondaryIndices(List<String> secondaryIndices);
}
