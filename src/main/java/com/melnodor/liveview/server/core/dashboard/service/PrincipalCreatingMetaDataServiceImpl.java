/*
 * Before each of the five load methods, makes sure the calling subject's identity already has
 * permission records, copying them from the template principal when none exist, and then delegates
 * to the personalized service. Search, save and delete are not overridden and skip this step.
 * createIfNeeded checks existence with a query on the PERMISSION store, then checks again under
 * userLock so that concurrent first loads copy only once. The copy runs through a
 * CopyPrincipalJob, given its own PersonalizedMetaDataServiceImpl that shares this instance's
 * store factory. Until start runs, templatePrincipal is null and every load skips the check.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.jobs.impl.CopyPrincipalJob;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * Extends PersonalizedMetaDataServiceImpl and, if the argument subject's principal
 * doesn't exist yet, creates it by copying the template principal before loading.
 */
public class PrincipalCreatingMetaDataServiceImpl extends
		PersonalizedMetaDataServiceImpl {

	/**
	 * Source principal for new users. While it is null, createIfNeeded does nothing.
	 */
	private String templatePrincipal;
	
	/**
	 * A single lock for all users, so one user's creation waits for any other creation in
	 * progress.
	 */
	private Lock userLock;
	
	@Override
	public void start() throws MetaDataException {
		super.start();
		templatePrincipal = LVWebProperties.TEMPLATE_PRINCIPAL;
		this.userLock = new ReentrantLock();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public <T extends BaseModel> CloseableIterator<T> loadAll(Subject subject,
			ResourceType resourceType) throws MetaDataException {

		// Creating the records before delegating means even a new user's first load sees the
		// copied records.
		createIfNeeded(subject);

		return super.loadAll(subject, resourceType);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public <T extends BaseModel> T loadById(Subject subject,
			ResourceType resourceType, long resourceId)
			throws MetaDataException, UnauthorizedException {

		createIfNeeded(subject);

		return super.loadById(subject, resourceType, resourceId);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public <T extends BaseModel> T loadShellById(Subject subject,
			ResourceType resourceType, long resourceId)
			throws MetaDataException, UnauthorizedException {

		createIfNeeded(subject);

		return super.loadShellById(subject, resourceType, resourceId);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public <T extends BaseModel> CloseableIterator<T> load(Subject subject,
			ResourceType resourceType, SearchQuery query)
			throws MetaDataException {

		createIfNeeded(subject);

		return super.load(subject, resourceType, query);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public <T extends BaseModel> CloseableIterator<T> loadShells(
			Subject subject, ResourceType resourceType, SearchQuery query)
			throws MetaDataException {

		createIfNeeded(subject);

		return super.loadShells(subject, resourceType, query);

	}

	/**
	 * Given a user, create (only if necessary) a set of resources for that user.
	 * 
	 * @throws MetaDataException
	 */
	private void createIfNeeded(Subject subject) throws MetaDataException {
		if(templatePrincipal != null) {
			Identity identity = getIdentity(subject);

			// The unlocked first check keeps the common case, a user that already exists, free of
			// locking. The second check inside the lock covers another thread that finished
			// creating the same user in between.
			boolean exist = doesPrincipalsExist(Arrays.asList(identity.getId()));
			if (!exist) {
			    try {
			        this.userLock.lock();
			        if(!doesPrincipalsExist(Arrays.asList(identity.getId()))){
			            createPrincipal(templatePrincipal, identity.getId());
			        }
			    }finally{
			        this.userLock.unlock();
			    }
			}
		}
	}

	/**
	 * Adds one EQUAL_TO condition on principal per entry and reports existence if the PERMISSION
	 * store returns at least one record. A user therefore counts as existing once any permission
	 * record names it. Storage and close failures become MetaDataException.
	 */
	private boolean doesPrincipalsExist(Collection<?> principals)
			throws MetaDataException {
		try {
			SearchQuery searchQuery = new SearchQuery();
			for (Object principal : principals) {
				searchQuery.addCondition("principal",
						SearchCondition.OPERATOR.EQUAL_TO, principal);
			}
			try (CloseableIterator<Permission> permissions = this.storeFactory
					.getPersistentStore(ResourceType.PERMISSION).load(
							searchQuery)) {
				return permissions.hasNext();
			}

		} catch (StorageException | IOException e) {
			throw new MetaDataException(String.format(
					"could not determine if %s exists", principals), e);
		}

	}

	private void createPrincipal(String sourcePrincipal,
			String destinationPrincipal) throws MetaDataException {
		// A separate superclass instance, so the job's own loads and saves bypass this class's
		// overrides and cannot recurse into createIfNeeded.
		MetaDataService metaDataService = new PersonalizedMetaDataServiceImpl();
		((PersonalizedMetaDataServiceImpl) metaDataService).setPersistentStoreFactory(this.storeFactory);
		
		try {
			CopyPrincipalJob job = new CopyPrincipalJob(sourcePrincipal,destinationPrincipal);
			job.setPersistentStoreFactory(this.storeFactory);
			// The copy runs as the system: a subject that has not signed in.
			job.setSubject(new Subject.Builder().buildSubject());
			// Started inside the try, so the finally stops it even when start itself throws.
			metaDataService.start();
			job.setMetaDataService(metaDataService);
			// Runs synchronously on the caller's thread while userLock is held.
			job.call();
		} catch (JobException | MissingJobParameterException e) {
			// Job failures are wrapped, so callers of the load methods only see MetaDataException.
			throw new MetaDataException(e);
		}finally{
			metaDataService.stop();
		}
	}
	

}
