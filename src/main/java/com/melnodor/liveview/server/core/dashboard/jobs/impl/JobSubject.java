/*
 * Implements an authenticated Shiro Subject around one user name, with no session or login behind
 * it. Every permission query answers true and every permission or role check returns without
 * throwing, while role queries answer false or null. Session, run-as and execution methods do
 * nothing or return null or false.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;

class JobSubject implements Subject {
	private String user;
	private PrincipalCollection principals;

	JobSubject(String user) {
		this.user = user;
		// The user name is the only principal, and therefore the primary one, under the realm name
		// tooling.
		this.principals = new SimplePrincipalCollection(Arrays.asList(this.user), "tooling");
	}

	public Object getPrincipal() {
		return getPrincipals().getPrimaryPrincipal();
	}

	public PrincipalCollection getPrincipals() {
		return principals;
	}

	/**
	 * All isPermitted and isPermittedAll forms return true for any input; the array forms give one
	 * true per requested permission, so three strings give three trues.
	 */
	public boolean isPermitted(String permission) {
		return true;
	}

	@Override
	public boolean isPermitted(Permission permission) {
		return true;
	}

	public boolean[] isPermitted(String... permissions) {
		boolean[] permits = new boolean[permissions.length];
		Arrays.fill(permits, true);
		return permits;
	}

	public boolean[] isPermitted(List<Permission> permissions) {
		boolean[] permits = new boolean[permissions.size()];
		Arrays.fill(permits, true);
		return permits;
	}

	public boolean isPermittedAll(String... permissions) {
		return true;
	}

	public boolean isPermittedAll(Collection<Permission> permissions) {
		return true;
	}

	/**
	 * All check methods, for permissions and roles alike, are empty and therefore never throw
	 * AuthorizationException.
	 */
	public void checkPermission(String permission) throws AuthorizationException {
	}

	public void checkPermission(Permission permission) throws AuthorizationException {
	}

	public void checkPermissions(String... permissions) throws AuthorizationException {
	}

	public void checkPermissions(Collection<Permission> permissions) throws AuthorizationException {
	}

	public boolean hasRole(String roleIdentifier) {
		return false;
	}

	/**
	 * Returns null rather than an array, whatever the list holds.
	 */
	public boolean[] hasRoles(List<String> roleIdentifiers) {
		return null;
	}

	public boolean hasAllRoles(Collection<String> roleIdentifiers) {
		return false;
	}

	public void checkRole(String roleIdentifier) throws AuthorizationException {
	}

	public void checkRoles(Collection<String> roleIdentifiers) throws AuthorizationException {
	}

	public void checkRoles(String... roleIdentifiers) throws AuthorizationException {
	}

	public void login(AuthenticationToken token) throws AuthenticationException {
	}

	/**
	 * Reports authenticated even though login does nothing, and never reports remembered.
	 */
	public boolean isAuthenticated() {
		return true;
	}

	public boolean isRemembered() {
		return false;
	}

	/**
	 * No session is ever created; both getters return null, even when create is true.
	 */
	public Session getSession() {
		return null;
	}

	public Session getSession(boolean create) {
		return null;
	}

	public void logout() {
	}

	/**
	 * Neither execute form runs its argument; the Callable form returns null.
	 */
	public <V> V execute(Callable<V> callable) throws ExecutionException {
		return null;
	}

	public void execute(Runnable runnable) {
	}

	/**
	 * Both associateWith forms return null instead of a wrapped task.
	 */
	public <V> Callable<V> associateWith(Callable<V> callable) {
		return null;
	}

	public Runnable associateWith(Runnable runnable) {
		return null;
	}

	/**
	 * runAs ignores its principals, so isRunAs stays false and there are no previous principals to
	 * return or release.
	 */
	public void runAs(PrincipalCollection principals) throws NullPointerException, IllegalStateException {
	}

	public boolean isRunAs() {
		return false;
	}

	public PrincipalCollection getPreviousPrincipals() {
		return null;
	}

	public PrincipalCollection releaseRunAs() {
		return null;
	}

}
