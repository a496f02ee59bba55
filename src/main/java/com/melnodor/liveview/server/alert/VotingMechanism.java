package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.server.dtmmarket.AlertServiceMgr;

import java.util.Random;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Voting mechanism for use in AlertService to decide who is active/standby.
 * <p>
 * The groupName is an optional way to allow multiple AlertServices to
 * coordinate to determine a master. Ignored if not relevant to implementation.
 */
public abstract class VotingMechanism {
	/**
	 * AlertServices that determine mastership among themselves share the same
	 * groupName.
	 */
	protected final String groupName;
	protected final AlertService parent;
	protected static final Logger logger = LoggerFactory.getLogger(VotingMechanism.class);
	/**
	 * Receives each change in vote validity. It must be non-null whenever voteValidityChanged is
	 * called.
	 */
	private Consumer<Boolean> isVoteValid;

	public String getGroupName() {
		return this.groupName;
	}

	protected void voteValidityChanged(boolean nowValid) {
		this.isVoteValid.accept(nowValid);
	}

	/**
	 * Initialize the VotingMechanism for use. Called before doWork().
	 */
	public abstract void setup();

	/**
	 * Returns true if this node/parent is to be considered master.
	 * 
	 * @return as described
	 */
	public abstract boolean areWeMaster();

	/**
	 * Does the recurring work of this VotingMechanism. Should be called in its
	 * own thread by the parent.
	 */
	public abstract void doWork() throws InterruptedException;

	/**
	 * Prematurely ends <code>doWork()</code> and restarts the voting mechanism.
	 */
	public abstract void forceRevote();

	/**
	 * Complete the initialization of the VotingMechanism.
	 */
	protected abstract void finishInit();

	/**
	 * Does nothing by default. Subclasses may override it to react when shutdown starts.
	 */
	public void shutdownBegan() {
	}

	/**
	 * Holds the vote state of a DTM voter. The perceived state starts as NORMAL, and each instance
	 * has its own Random.
	 */
	public static class DTMVoteState {
		AlertServiceMgr.RevoteReason reason;

		AlertServiceMgr.PerceivedState state = AlertServiceMgr.PerceivedState.NORMAL;

		double ourVote;

		Random rand = new Random();
	}

	public VotingMechanism(AlertService us, String groupname, Consumer<Boolean> isVoteValid) {
		this.parent = us;
		// A null group name is stored as "", so getGroupName never returns null.
		this.groupName = groupname == null ? "" : groupname;
		this.isVoteValid = isVoteValid;
	}

	/**
	 * Returns who this voting mechanism thinks is master, or null if no one is
	 * master or it doesn't want to say.
	 */
	public String getMaster() {
		// By default no master is reported.
		return null;
	}
}
