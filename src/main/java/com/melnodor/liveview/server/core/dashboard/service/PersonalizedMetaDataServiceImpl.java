/*
 * Layers per-user personalization over the base metadata service. Each identity has a
 * Personalizations registry that, per resource type, maps an original element id to the id of that
 * user's private copy and records ids the user has hidden as deleted. Read paths load the shared
 * element from the superclass, then under the identity's read lock hide copies and hidden elements
 * and substitute the copy, relabelled with the original's id by addRuntimeAttrs. Save and delete
 * first try the superclass and fall back to writing a copy or a delete mark only when it throws
 * UnauthorizedException and the subject holds the personalize permission. Write paths take the
 * identity's write lock before the element's write lock, and the per-identity locks come from an
 * LRU-bounded provider.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.Personalizations;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ReadWriteLockProvider;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Personalization enabled MetaDataService interface.
 *
 */
public class PersonalizedMetaDataServiceImpl extends MetaDataServiceImpl {

    private final static Logger LOGGER = LoggerFactory.getLogger(PersonalizedMetaDataServiceImpl.class);

    /**
     * Per identity locks guarding the personalizations registry
     */
    private ReadWriteLockProvider<Identity> lockProvider = new ReadWriteLockProvider<Identity>(
            ReadWriteLockProvider.EVICTING_POLICY.LRU, LVWebProperties.RESOURCE_LOCKS_CACHE_SIZE);

    /**
     * Creation has no personalization fallback: the stripped data goes straight to the superclass,
     * whose authorization outcome stands.
     */
    @Override
    public <T extends BaseModel> T create(Subject subject, ResourceType type, T data)
            throws MetaDataException, UnauthorizedException {
        // ensure that data cannot be created with run time attributes
        removeRuntimeAttrs(subject, type, data);
        return super.create(subject, type, data);
    }

    /**
     * Wraps the superclass iterator so each element is resolved as it is visited; unlike load, the
     * personalizable check, lock and registry lookup happen per element rather than once up front.
     */
    @Override
    public <T extends BaseModel> CloseableIterator<T> loadAll(Subject subject, ResourceType type)
            throws MetaDataException {

        CloseableIterator<T> elements = super.loadAll(subject, type);

        return new VisitableCloseableIterator<T>(elements, new VisitableCloseableIterator.Visitor<T>() {
            @Override
            public T visit(final T element) throws IOException {
                if (type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
                    Identity identity = getIdentity(subject);
                    // Only the read lock is taken, so readers of the same identity proceed
                    // together while a save, delete or reset for that identity waits.
                    ReadWriteLock lock = PersonalizedMetaDataServiceImpl.this.lockProvider.getLock(identity);
                    Lock readLock = lock.readLock();
                    readLock.lock();

                    try {
                        // create=false: reading never creates a registry; with none, every check
                        // below returns false and the element passes through unchanged.
                        Personalizations personalizations = getPersonalizations(subject, identity, false);
                        // An id found as an override value is itself a copy; it is hidden because
                        // the same content is already returned under the original's id.
                        if (isAPersonalization(subject, personalizations, type, element.getId())) {
                            return null;

                        } else if (hasBeenMarkedAsDeleted(subject, personalizations, type, element.getId())) {
                            return null;

                        } else if (!hasBeenPersonalized(subject, personalizations, type, element.getId())) {
                            return element;

                        } else {
                            // The copy comes back with the original's id and the original supplies
                            // the shared attributes; for example, copy 42 of element 7 is returned
                            // as id 7 with personalizationId "42".
                            T personalizedElement = PersonalizedMetaDataServiceImpl.this.addRuntimeAttrs(
                                    subject,
                                    type,
                                    (T) getPersonalizedElement(subject, personalizations, type, element.getId()),
                                    element);
                            return personalizedElement;
                        }
                    } catch (MetaDataException e) {
                        // visit may only throw IOException, so a registry failure reaches whoever
                        // iterates as an IOException wrapping the MetaDataException.
                        throw new IOException(e);
                    } finally {
                        // Released in finally, so the lock covers only this one element's
                        // resolution.
                        readLock.unlock();
                    }
                } else {
                    return element;
                }
            }
        });
    }

    @Override
    public <T extends BaseModel> T loadById(Subject subject, ResourceType type, long id)
            throws MetaDataException, UnauthorizedException {

        /*
         * return the personalized version of the element...
         * or the generic version if the user does not want to use it or hasn't personalize it or... well that kind of things
         */

        T element = super.loadById(subject, type, id);
        // The shared element is loaded before the lock is taken, so its authorization comes from
        // the superclass; the lock only guards the registry reads.
        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            Identity identity = getIdentity(subject);
            ReadWriteLock lock = this.lockProvider.getLock(identity);
            Lock readLock = lock.readLock();
            readLock.lock();
            try {
                Personalizations personalizations = getPersonalizations(subject, identity, false);

                // do not return personalization and element marked as deleted
                if (isAPersonalization(subject, personalizations, type, id)) {
                    // Asking for a copy by its own id yields null; personalized content is reached
                    // through the original's id.
                    element = null;

                } else if (hasBeenMarkedAsDeleted(subject, personalizations, type, id)) {
                    element = null;

                } else if (hasBeenPersonalized(subject, personalizations, type, id)) {
                    // The shared element is passed in so its sharing, permission and modification
                    // details are copied onto the returned copy.
                    element = addRuntimeAttrs(subject, type, (T) getPersonalizedElement(subject, personalizations, type, id), element);

                }
            } finally {
                readLock.unlock();
            }
        }
        // Null here comes either from the superclass or from the element being hidden for this
        // identity.
        return element;
    }

    /*
     * get an element shell, hiding personalizations and elements marked as deleted
     */
    @Override
    public <T extends BaseModel> T loadShellById(Subject subject, ResourceType type, long id)
            throws MetaDataException, UnauthorizedException {

        T element = super.loadShellById(subject, type, id);

        // Shells get the hiding rules only; a personalized element's shell is never swapped for
        // its copy, so it still describes the shared original.
        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            Identity identity = getIdentity(subject);
            ReadWriteLock lock = this.lockProvider.getLock(identity);
            Lock readLock = lock.readLock();
            readLock.lock();
            try {
                Personalizations personalizations = getPersonalizations(subject, identity, false);

                if (isAPersonalization(subject, personalizations, type, id)) {
                    element = null;

                } else if (hasBeenMarkedAsDeleted(subject, personalizations, type, id)) {
                    element = null;

                }
            } finally {
                readLock.unlock();
            }
        }

        return element;
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> load(Subject subject, ResourceType type,
            SearchQuery query) throws MetaDataException {

        CloseableIterator<T> elements = super.load(subject, type, query);

        // Non-personalizable types skip wrapping entirely and get the superclass iterator
        // unchanged.
        if (!type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            return elements;
        }

        // Each search result is resolved exactly as loadAll resolves its elements.
        return new VisitableCloseableIterator<T>(elements, new VisitableCloseableIterator.Visitor<T>() {
            @Override
            public T visit(final T element) throws IOException {

                Identity identity = getIdentity(subject);
                ReadWriteLock lock = PersonalizedMetaDataServiceImpl.this.lockProvider.getLock(identity);
                Lock readLock = lock.readLock();
                readLock.lock();
                try {
                    Personalizations personalizations = getPersonalizations(subject, identity, false);
                    if (isAPersonalization(subject, personalizations, type, element.getId())) {
                        return null;


                    } else if (hasBeenMarkedAsDeleted(subject, personalizations, type, element.getId())) {
                        return null;

                    } else if (!hasBeenPersonalized(subject, personalizations, type, element.getId())) {
                        return element;

                    } else {
                        T personalizedElement = PersonalizedMetaDataServiceImpl.this.addRuntimeAttrs(
                                subject,
                                type,
                                (T) getPersonalizedElement(subject, personalizations, type, element.getId()),
                                element);


                        return personalizedElement;

                    }
                } catch (MetaDataException e) {
                    // Wrapped because visit can only throw IOException.
                    throw new IOException(e);

                } finally {
                    readLock.unlock();
                }
            }
        });
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> loadShells(Subject subject, ResourceType type,
            SearchQuery query) throws MetaDataException {

        CloseableIterator<T> shells = super.loadShells(subject, type, query);

        // Non-personalizable shells are returned without wrapping.
        if (!type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            return shells;
        }

        return new VisitableCloseableIterator<T>(shells, new VisitableCloseableIterator.Visitor<T>() {
            @Override
            public T visit(final T element) throws IOException {

                Identity identity = getIdentity(subject);
                ReadWriteLock lock = PersonalizedMetaDataServiceImpl.this.lockProvider.getLock(identity);
                Lock readLock = lock.readLock();
                readLock.lock();
                try {
                    Personalizations personalizations = getPersonalizations(subject, identity, false);
                    // Copies and hidden elements are dropped, as in loadShellById; remaining
                    // shells are not substituted.
                    if (isAPersonalization(subject, personalizations, type, element.getId())) {
                        return null;

                    } else if (hasBeenMarkedAsDeleted(subject, personalizations, type, element.getId())) {
                        return null;

                    } else {
                        return element;
                    }

                } catch (MetaDataException e) {
                    throw new IOException(e);

                } finally {
                    readLock.unlock();
                }
            }
        });
    }

    @Override
    public <T extends BaseModel> T save(Subject subject, ResourceType type, T data)
            throws MetaDataException, ElementNotFoundException, UnauthorizedException,
            StaleElementException {
        // ensure that data cannot be saved with run time attributes
        removeRuntimeAttrs(subject, type, data);
        // A successful shared save ends here; the personalization path below runs only when the
        // superclass rejects the subject.
        try {
            T element = super.save(subject, type, data);
            return element;

        } catch (UnauthorizedException ex) {
            // The permission is checked against the id in the submitted data, which is the
            // original's id because reads relabel copies with it.
            boolean userCanPersonalize = type.supports(ResourceType.FEATURE.PERSONALIZABLE) && (
                    subject.isPermitted(new LiveViewWebPermission(
                    type, Permissions.PERSONALIZE, data.getId())));

            if (!userCanPersonalize) {
                // A new exception is thrown, so the superclass's UnauthorizedException is not
                // passed on.
                throw new UnauthorizedException();

            } else {
                // the user has "Personalize" permission for this element
                Identity identity = getIdentity(subject);
                // Identity write lock first, then element write lock: the same order used in
                // delete and resetWithNoAuthCheck, so these paths never take the two in opposite
                // orders.
                Lock writePersonalizationLock = this.lockProvider.getLock(identity).writeLock();
                writePersonalizationLock.lock();

                Lock writeElementLock = getWriteLock(data.getId());
                writeElementLock.lock();
                try {
                    // The shared original is loaded only to feed addRuntimeAttrs with its sharing,
                    // permission and modification details.
                    T element = super.loadById(subject, type, data.getId());

                    // create=true: the first personalized save for an identity creates its
                    // registry.
                    Personalizations personalizations = getPersonalizations(subject, identity, true);
                    // Creates or updates the user's copy; a StaleElementException from it
                    // propagates to the caller.
                    T personalizedElement = override(subject, personalizations, type, data);

                    // The caller gets the copy back under the original's id, matching what a later
                    // loadById returns.
                    personalizedElement = addRuntimeAttrs(subject, type, personalizedElement, element);
                    return personalizedElement;

                } finally {
                    writePersonalizationLock.unlock();
                    writeElementLock.unlock();

                }
            }
        }
    }

    @Override
    public void delete(Subject subject, ResourceType type, long id)
            throws MetaDataException, ElementNotFoundException {
        try {
            super.delete(subject, type, id);
        } catch (UnauthorizedException ex) {
            // Same fallback as save: a refusal from the superclass becomes a per-user delete mark,
            // but only with the personalize permission.
            boolean userCanPersonalize = type.supports(ResourceType.FEATURE.PERSONALIZABLE) && (
                    subject.isPermitted(new LiveViewWebPermission(
                    type, Permissions.PERSONALIZE, id)));

            if (!userCanPersonalize) {
                throw new UnauthorizedException();

            } else {
                // Locks are taken in the same order as in save.
                Identity identity = getIdentity(subject);
                Lock writePersonalizationLock = this.lockProvider.getLock(identity).writeLock();
                writePersonalizationLock.lock();

                Lock writeElementLock = getWriteLock(id);
                writeElementLock.lock();
                try {
                    // create=true so a user without a registry can still hide an element.
                    Personalizations personalizations = getPersonalizations(subject, identity, true);

                    try {
                        // Hiding a personalized element first discards its copy, so a later reset
                        // restores the plain original.
                        markAsDeleted(subject, personalizations, type, id);
                    } catch (StaleElementException e) {
                        // Converted to an unchecked exception because this delete does not declare
                        // StaleElementException; the message carries the registry's id, not the
                        // element's.
                        throw new IllegalStateException(String.format("%s[id=%d] is not up to date",
                                type, personalizations.getId()));
                    }
                } finally {
                    writePersonalizationLock.unlock();
                    writeElementLock.unlock();
                }
            }
        }
    }

    /**
     * Handle deletion of personalized dependents too.
     */
    @Override
    public void delete(Subject subject, ResourceType type, long id, Map<ResourceType, BaseModel[]> others)
            throws MetaDataException, ElementNotFoundException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        // Both write locks are held across the whole cascade; the nested single-element delete
        // calls may take the same locks again in their fallback path.
        Identity identity = IdentityFactory.getIdentity(subject);
        Lock writePersonalizationLock = this.lockProvider.getLock(identity).writeLock();
        writePersonalizationLock.lock();

        Lock writeElementLock = getWriteLock(id);
        writeElementLock.lock();
        try {
            // Existence is checked against shared storage before any dependent is touched, so a
            // missing element deletes nothing.
            BaseModel element = super.loadById(subject, type, id);
            if (element == null) {
                throw new ElementNotFoundException(
                        String.format("%s[id=%d] does not exist", type, id));
            }
            // A null map means no dependents; each dependent goes through the single-element
            // delete, so it is either deleted for real or hidden for this user.
            if (others != null) {
                for (Map.Entry<ResourceType, BaseModel[]> entry : others.entrySet()) {
                    for (BaseModel other : entry.getValue()) {
                        LOGGER.debug("Deleting {}[id={}]...", entry.getKey(), other.getId());
                        try {
                            // Only a missing dependent is skipped; an authorization or metadata
                            // failure on a dependent aborts before the main element is deleted.
                            delete(subject, entry.getKey(), other.getId());
                        } catch (ElementNotFoundException e) {
                            LOGGER.debug("could not find {}[id={}], skipping deleting it",
                                    entry.getKey(), other.getId());
                        }
                    }
                }
            }

            // The main element is deleted only after all its dependents have been handled.
            delete(subject, type, id);

        } finally {
            writePersonalizationLock.unlock();
            writeElementLock.unlock();
        }
    }

    /**
     * This operation replaces definitively the personalized version with the original one.
     * The resourceId is the id of the personalized or original element
     */
    @Override
    public <T extends BaseModel> T reset(Subject subject, ResourceType type, long id)
            throws MetaDataException, ElementNotFoundException, UnauthorizedException {
        if (subject == null) {
            throw new IllegalArgumentException("subject cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        // Unlike save and delete, reset never tries the superclass path; it requires the
        // personalize permission outright.
        boolean userCanPersonalize = type.supports(ResourceType.FEATURE.PERSONALIZABLE) && (
                subject.isPermitted(new LiveViewWebPermission(type, Permissions.PERSONALIZE, id)));

        if (!userCanPersonalize) {
            throw new UnauthorizedException();

        } else {
            return resetWithNoAuthCheck(subject, type, id);
        }
    }

    /**
     * This operation replaces definitely the personalized version with the original one.
     * The resourceId is the id of the personalized or original element
     */
    protected <T extends BaseModel> T resetWithNoAuthCheck(Subject subject, ResourceType type, long id)
            throws MetaDataException, ElementNotFoundException {

        // Locks are taken in the same order as in save and delete.
        Identity identity = getIdentity(subject);
        Lock writePersonalizationLock = this.lockProvider.getLock(identity).writeLock();
        writePersonalizationLock.lock();

        Lock writeElementLock = getWriteLock(id);
        writeElementLock.lock();
        try {
            // The element must still exist in shared storage, otherwise nothing is reset.
            BaseModel element = super.loadById(subject, type, id);
            if (element == null) {
                throw new ElementNotFoundException(
                        String.format("%s[id=%d] does not exist", type, id));
            }

            // create=false: with no registry, only dependents owned by the subject are affected
            // (they are deleted) and the final reset returns null.
            Personalizations personalizations = getPersonalizations(subject, identity, false);

            try {
                // Dependents come from the provider for this type, grouped by their own resource
                // type.
                Map<ResourceType, Collection<? extends BaseModel>> others =
                        dependentsProviderFactory.getDependentProvider(type).getDependents(id);

                for (Map.Entry<ResourceType, Collection<? extends BaseModel>> entry : others.entrySet()) {
                    for (BaseModel dependent : entry.getValue()) {
                        // A dependent the user personalized or hid is restored to its shared
                        // version; otherwise one the subject owns is deleted, and any other
                        // dependent is left alone.
                        if (hasBeenPersonalized(subject, personalizations, entry.getKey(), dependent.getId())
                            || hasBeenMarkedAsDeleted(subject, personalizations, entry.getKey(), dependent.getId())) {
                            resetPersonalization(subject, personalizations, entry.getKey(), dependent.getId());

                        } else if (isOwnedBy(subject, entry.getKey(), dependent)) {
                            // This delete may itself fall back to hiding the dependent for this
                            // user when the superclass refuses.
                            delete(subject, entry.getKey(), dependent.getId());
                        }
                    }
                }

                // Returns the reloaded shared element, or null if it had neither a copy nor a
                // delete mark.
                T personalizedElement = (T) resetPersonalization(subject, personalizations, type, id);
                return personalizedElement;

            } catch (StaleElementException e) {
                // Converted to unchecked, as in delete, with the registry's id in the message.
                throw new IllegalStateException(String.format("%s[id=%d] is not up to date",
                        type, personalizations.getId()));
            }

        } catch (StorageException e) {
            // A StorageException raised in this block is rethrown as MetaDataException.
            throw new MetaDataException(e);

        } finally {
            writePersonalizationLock.unlock();
            writeElementLock.unlock();
        }
    }

    @Override
    public <T extends BaseModel> T loadOriginalById(Subject subject, ResourceType type, long id)
            throws MetaDataException, ElementNotFoundException, UnauthorizedException {
        // Skips every personalization rule: returns the shared element even if this user hid or
        // personalized it.
        return super.loadById(subject, type, id);
    }

    /**
     * This is the place where everything is loaded from a search hit
     * and this is the right place where the personalization has to be
     * handled because the proper metadata are retrieved
     */
    @Override
    protected <T extends BaseModel> T loadSearchHit(Subject subject, ResourceType type,
            Resource resource) throws MetaDataException, UnauthorizedException {
        // Copies are stored as ordinary elements, so a hit can be a copy; unlike loadById, a copy
        // is shown here and the original it overrides is hidden.
        T element = super.loadById(subject, type, resource.getId());
        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            Identity identity = getIdentity(subject);
            ReadWriteLock lock = this.lockProvider.getLock(identity);
            Lock readLock = lock.readLock();
            readLock.lock();
            try {
                Personalizations personalizations = getPersonalizations(subject, identity, false);

                // do not return element marked as deleted
                if (hasBeenMarkedAsDeleted(subject, personalizations, type, resource.getId())) {
                    // The delete mark is checked first, so a hidden element never shows up as a
                    // hit.
                    element = null;

                } else if (isAPersonalization(subject, personalizations, type, resource.getId())) {
                    // The copy is enriched from the original found through its ogElemId and
                    // relabelled with that id.
                    element = addRuntimeAttrs(subject, type, element,
                            super.loadById(subject, type, ((BaseMetaData) element).getOgElemId()));

                } else if (hasBeenPersonalized(subject, personalizations, type, resource.getId())) {
                    // The original's own hit is dropped so that only its copy represents it in the
                    // results.
                    element = null;
                }

            } finally {
                readLock.unlock();
            }
        }
        return element;
    }

    /**
     * Adds runtime attributes to a personalized element, copying the attributes
     * it misses from the original element (sharedOn, sharedBy, permissions),
     * and gives it the id of the original element
     *
     * @param originalElement The original element, or null if it no longer exists
     */
    @SuppressWarnings("unused")
    private <T extends BaseModel> T addRuntimeAttrs(Subject subject, ResourceType type, T element,
            T originalElement) {

        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE)) {
            if (element instanceof BaseMetaData) {
                BaseMetaData personalizedElement = (BaseMetaData) element;
                // A null or -1 ogElemId marks an element that is not a copy; it is returned
                // untouched.
                if (personalizedElement.getOgElemId() == null || personalizedElement.getOgElemId() == -1) {
                    return element;
                }

                // Records the copy's own id before it is overwritten below, so the client can
                // still tell the element is a personalization.
                LVWebRuntimeAttributeHelper.add(personalizedElement, "personalizationId", String.valueOf(personalizedElement.getId()));
                // orphan is "true" when the original no longer exists; the copy is still returned.
                LVWebRuntimeAttributeHelper.add(personalizedElement, "orphan", Boolean.toString(originalElement == null));

                if (originalElement != null) {
                    // A positive diff means the original changed after the copy was based on it;
                    // for example, original modified at 2000 and copy based on 1500 gives 500, so
                    // the newer date and its author are attached.
                    long diff = originalElement.getModifiedDate() -
                            personalizedElement.getOgElemModifiedDate();
                    if (diff > 0) {
                        LVWebRuntimeAttributeHelper.add(personalizedElement, "ogElemModifiedDate",
                                originalElement.getModifiedDate().toString());
                        LVWebRuntimeAttributeHelper.add(personalizedElement, "ogElemModifiedBy",
                                originalElement.getAuthor());
                    }

                    String value;

                    // sharedBy and sharedOn are copied even when null; permissions only when
                    // present.
                    value = LVWebRuntimeAttributeHelper.get(originalElement, "sharedBy");
                    LVWebRuntimeAttributeHelper.add(personalizedElement, "sharedBy", value);

                    value = LVWebRuntimeAttributeHelper.get(originalElement, "sharedOn");
                    LVWebRuntimeAttributeHelper.add(personalizedElement, "sharedOn", value);

                    value = LVWebRuntimeAttributeHelper.get(originalElement, "permissions");
                    if (value != null) {
                        LVWebRuntimeAttributeHelper.add(personalizedElement, "permissions", value);
                    }
                }

                // swap the personalized id for the original one
                personalizedElement.setId(personalizedElement.getOgElemId());
                // With the link fields cleared, a second addRuntimeAttrs call on this object stops
                // at the ogElemId check and returns it unchanged.
                personalizedElement.setOgElemId(null);
                personalizedElement.setOgElemModifiedDate(null);
            }
        }
        return element;
    }

    private <T extends BaseModel> void removeRuntimeAttrs(Subject subject, ResourceType type, T element) {
        // Removes the same seven keys addRuntimeAttrs can add, so an element sent back after a
        // personalized read is stored without them.
        if (type.supports(ResourceType.FEATURE.PERSONALIZABLE) && element instanceof BaseMetaData) {
            LVWebRuntimeAttributeHelper.remove(element, "personalizationId");
            LVWebRuntimeAttributeHelper.remove(element, "orphan");
            LVWebRuntimeAttributeHelper.remove(element, "ogElemModifiedDate");
            LVWebRuntimeAttributeHelper.remove(element, "ogElemModifiedBy");
            LVWebRuntimeAttributeHelper.remove(element, "sharedBy");
            LVWebRuntimeAttributeHelper.remove(element, "sharedOn");
            LVWebRuntimeAttributeHelper.remove(element, "permissions");
        }
    }

    /**
     * Get the Personalizations registry for an identity
     * An optional create flag allows creating it if not found
     */
    private Personalizations getPersonalizations(Subject subject, Identity identity, boolean create) throws MetaDataException {
        try {
            SearchQuery query = new SearchQuery();
            // The registry is located through the permission store: a permission on a
            // PERSONALIZATIONS resource for this principal, with value Permissions.ANY.allow(0),
            // carries the registry's id as its resource id.
            query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
            query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.PERSONALIZATIONS);
            query.addCondition("value", SearchCondition.OPERATOR.EQUAL_TO, Integer.valueOf(Permissions.ANY.allow(0)));

            try (CloseableIterator<Permission> permissions =
                         storeFactory.getPersistentStore(ResourceType.PERMISSION).load(query)) {
                // Exactly one match is expected; a second one raises an error rather than picking
                // either.
                if (permissions.hasNext()) {
                    Permission permission = permissions.next();
                    if (permissions.hasNext()) {
                        // should not occur
                        throw new IllegalStateException(
                                String.format("Too many personalizations registry found for %s", identity.getId()));
                    }

                    // we found it!
                    return super.loadById(subject, ResourceType.PERSONALIZATIONS, permission.getResourceId());
                }

                // Creation skips the authorization check, so an identity gets a registry even
                // without create rights on that type.
                if (create) {
                    // not found but required
                    return super.createWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, new Personalizations());
                } else {
                    // nothing found
                    return null;
                }
            }
        } catch (StorageException|IOException e) {
            // Storage failures and failures while closing the permission iterator both surface as
            // MetaDataException.
            throw new MetaDataException(e);
        }
    }

    private boolean hasBeenMarkedAsDeleted(Subject subject, Personalizations personalizations, ResourceType type,
                                           Long id) {
        // Null-safe: no registry, or no delete set for the type, means not hidden.
        if (personalizations != null) {
            Set<Long> deletedIds = personalizations.getDeletes().get(type);
            if (deletedIds != null) {
                return deletedIds.contains(id);
            }
        }
        return false;
    }

    private void markAsDeleted(Subject subject, Personalizations personalizations, ResourceType type,
                               Long id) throws ElementNotFoundException, UnauthorizedException, MetaDataException, StaleElementException {

        // Any copy is deleted first, so an element is not left both personalized and hidden.
        if (hasBeenPersonalized(subject, personalizations, type, id)) {
            // first let's reset the personalization if any!
            resetOverride(subject, personalizations, type, id);
        }

        // Needs a non-null registry, which is why delete fetches it with create=true.
        personalizations.addDelete(type, id);
        // Only the registry is saved; the element itself stays in shared storage.
        super.saveWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalizations);
    }

    private boolean hasBeenPersonalized(Subject subject, Personalizations personalizations, ResourceType type,
                                        Long id) {
        if (personalizations != null) {
            // Overrides for a type map original id to copy id; a key match means the user has a
            // copy of this original.
            Map<Long, Long> overrides = personalizations.getOverrides().get(type);
            if (overrides != null) {
                return overrides.containsKey(id);
            }
        }
        return false;
    }

    private boolean isAPersonalization(Subject subject, Personalizations personalizations, ResourceType type,
                                       Long id) {
        if (personalizations != null) {
            Map<Long, Long> overrides = personalizations.getOverrides().get(type);
            if (overrides != null) {
                // A value match means this id is itself a copy; containsValue scans every entry
                // for the type.
                return overrides.containsValue(id);
            }
        }
        return false;
    }

    private <T extends BaseModel> T override(Subject subject, Personalizations personalizations, ResourceType type,
                                             T data) throws ElementNotFoundException, StaleElementException, MetaDataException {
        try {
            BaseMetaData personalizedElement;
            personalizedElement = getPersonalizedElement(subject, personalizations, type, data.getId());
            // The first personalized save of this element creates its copy.
            if (personalizedElement == null) {
                // no personalized version of this element so let's make one
                personalizedElement = (BaseMetaData) ModelCloner.clone(data);
                // remove run time attributes
                LVWebRuntimeAttributeHelper.removeAll(personalizedElement);
                // Clearing the id lets createWithNoAuthCheck assign a new one, so the original is
                // not overwritten.
                personalizedElement.setId(null);
                personalizedElement.setOgElemId(data.getId());
                // Records which version of the original the copy is based on; addRuntimeAttrs
                // compares the original's modified date against it.
                personalizedElement.setOgElemModifiedDate(data.getModifiedDate());
                personalizedElement = super.createWithNoAuthCheck(subject, type, personalizedElement);

                // The registry entry is added only after the copy has its id, then the registry is
                // saved.
                personalizations.addOverride(type, data.getId(), personalizedElement.getId());
                super.saveWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalizations);

            } else {
                // do not update the original element because of its authors: an
                // administrator wouldn't like when a user modify an element
                // instead a copy should be made and updated

                if (personalizedElement.getModifiedDate() > data.getModifiedDate()) {
                    // Rejects data older than the stored copy; for example, a copy modified at
                    // 2000 and submitted data at 1500 throws, while equal dates pass.
                    throw new StaleElementException(String.format("%s[id=%d] is not up to date",
                            type, data.getId()), data);
                }

                // we are going to update the personalized version with new attributes
                BaseMetaData personalizedModifiedElement = (BaseMetaData) ModelCloner.clone(data);

                // but keep the personalized version creation related attributes
                personalizedModifiedElement.setId(personalizedElement.getId());
                // Creation date and author stay those of the copy, not of the submitted data.
                personalizedModifiedElement.setCreatedDate(personalizedElement.getCreatedDate());
                personalizedModifiedElement.setAuthor(personalizedElement.getAuthor());

                // keep information about the original element
                personalizedModifiedElement.setOgElemId(personalizedElement.getOgElemId());
                // ogElemModifiedDate is kept, not refreshed, so the copy keeps reporting the
                // original's version it was first based on.
                personalizedModifiedElement.setOgElemModifiedDate(personalizedElement.getOgElemModifiedDate());
                personalizedElement = super.saveWithNoAuthCheck(subject, type, personalizedModifiedElement);
            }
            return (T) personalizedElement;

        } catch (ModelCloningException e) {
            // The message names the subject's identity along with the data.
            throw new MetaDataException(String.format("could not create personalized version of %s for %s",
                    String.valueOf(data), getIdentity(subject)), e);
        }
    }

    private <T extends BaseMetaData> T getPersonalizedElement(Subject subject,
                                                              Personalizations personalizations, ResourceType type, Long id) throws UnauthorizedException, MetaDataException {
        if (personalizations != null) {
            Map<Long, Long> overrides = personalizations.getOverrides().get(type);
            // Null when there is no registry, no map for the type, or no entry for this original.
            Long personalizationElementId = overrides != null ? overrides.get(id) : null;
            if (personalizationElementId != null) {
                // Loaded through the superclass because this class's loadById returns null for a
                // copy's id.
                return (T) super.loadById(subject, type, personalizationElementId);
            }
        }
        return null;
    }

    private <T extends BaseMetaData> T resetPersonalization(Subject subject, Personalizations personalizations,
                                                            ResourceType type, long id) throws ElementNotFoundException, UnauthorizedException, MetaDataException, StaleElementException {
        if (personalizations != null) {
            // A copy is checked before a delete mark; markAsDeleted drops the copy before marking,
            // so normally only one of the two is set.
            if (resetOverride(subject, personalizations, type, id)) {
                super.saveWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalizations);
                // The registry is saved before the shared version is reloaded and returned.
                return (T) super.loadById(subject, type, id);

            } else if (this.resetDelete(subject, personalizations, type, id)) {
                super.saveWithNoAuthCheck(subject, ResourceType.PERSONALIZATIONS, personalizations);
                return (T) super.loadById(subject, type, id);
            }
        }
        return null;
    }

    private boolean resetOverride(Subject subject, Personalizations personalizations, ResourceType resourceType,
                                  long id) throws ElementNotFoundException, MetaDataException {
        if (hasBeenPersonalized(subject, personalizations, resourceType, id)) {
            // Deletes the stored copy itself, then unlinks it; saving the registry is left to the
            // caller.
            super.deleteWithNoAuthCheck(subject, resourceType,
                    personalizations.getOverrides().get(resourceType).get(id), false);

            personalizations.removeOverride(resourceType, id);
            return true;
        }
        return false;
    }

    private boolean resetDelete(Subject subject, Personalizations personalizations, ResourceType resourceType,
                                long id) {
        if (hasBeenMarkedAsDeleted(subject, personalizations, resourceType, id)) {
            // Changes only the in-memory set; the caller saves the registry.
            personalizations.getDeletes().get(resourceType).remove(id);
            return true;
        }
        return false;
    }

}
